/*
 * Hands a document to the data-migration app for conversion. The stream is first written into that
 * app's policyFile file group under the groupValue key. Only then is its TranslateDoc ASLP service
 * called, so the service can find the file. The service response is returned as its string form.
 */
package com.jalmevik.user.apps.yiliwps.utils;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class CallASLPUtil {
    //将文件写入数据迁移应用的文件目录后, 调用其文档转换服务
    public String callTranslateDocASLP(UserContext me,String groupValue,String fileName,FileInputStream fileInputStream){
        Map<String, Object> params = new HashMap();
        DCPluginProfile dcProfilepdf = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
        DCContext dcContextpdf = new DCContext(me, dcProfilepdf, "com.evvalio.apps.coe.pal.datamigration","policyFile",groupValue,fileName);
        System.out.println(">>>>>>>>>>>>开始写入 ");
        boolean write = SDK.getDCAPI().write(fileInputStream, dcContextpdf);
        System.out.println(">>>>>>>>>>>>结束写入 "+write);
        params.put("sid",me.getSessionId());
        // The service's groupValue is the fixed group name; the caller's groupValue travels as
        // ruuid, the same key used for the write.
        params.put("groupValue","policyFile");
        params.put("ruuid",groupValue);
        params.put("fileNames",fileName);
        // 设置 aslp 的发布者
        String sourceAppId = "com.jalmevik.user.apps.yiliwps";
        // 设置 aslp 的服务id
        String aslp = "aslp://com.evvalio.apps.coe.pal.datamigration/TranslateDoc";
        AppAPI appAPI = SDK.getAppAPI();
        // 调用 aslp
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ro = " + ro);
        return ro.toString();
    }


}
