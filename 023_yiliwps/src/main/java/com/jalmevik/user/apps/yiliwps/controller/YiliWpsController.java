package com.jalmevik.user.apps.yiliwps.controller;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.jalmevik.user.apps.yiliwps.web.WpsWeb;

/**
* @description wps 相关controller
*/
@Controller
public class YiliWpsController {


    public static final LogAPI logAPI = SDK.getLogAPI();

    /**
     * 方法描述: 获取WPS预览地址
     * @param UserContext me
     * @param String  palId, 文件id
     * @return String
     */
    @Mapping(value = "com.jalmevik.user.apps.yiliwps.previewUrl")
    public String getWPSOnlineFilePreviewUrl(UserContext me,String palId,String fileName) throws Exception {
        // Each request builds a new WpsWeb bound to the caller's context; nothing is shared
        // between requests.
        WpsWeb wpsWeb = new WpsWeb(me);
        return wpsWeb.getWPSOnlineFilePreviewUrl(palId,fileName);
    }

    /**
     * 方法描述: 获取WPS只读地址
     * @param me
     * @param palId
     * @return
     * @throws Exception
     */
    @Mapping(value = "com.jalmevik.user.apps.yiliwps.readOnlyUrl")
    public String getWPSOnlineFileReadOnlyUrl(UserContext me,String palId,String fileName) throws Exception {
        WpsWeb wpsWeb = new WpsWeb(me);
        return wpsWeb.getWPSOnlineFileReadOnlyUrl(palId,fileName);
    }

    /**
     * 方法描述: 通过palId 查询文件属性
     * @param UserContext me
     * @param String palId
     * @return String
     */
    @Mapping(value = "com.jalmevik.user.apps.yiliwps.getCoeDefinition")
    public String getCoeDefinition(UserContext me,String palId){
        // Returns WpsWeb's result unchanged, as the response body.
        WpsWeb wpsWeb = new WpsWeb(me);
       return  wpsWeb.getCoeDefinition(palId);
    }

    /**
     * 方法描述: 检查文件大小
     * @param UserContext me
     * @param String  palId
     * @return String
     */
    @Mapping(value = "com.jalmevik.user.apps.yiliwps.checkFileSize")
    public String checkFileSize(UserContext me,String palId){
        WpsWeb wpsWeb = new WpsWeb(me);
        return wpsWeb.checkFileSize(palId);
    }
}
