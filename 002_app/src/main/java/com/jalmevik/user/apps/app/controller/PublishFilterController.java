/*
 * Answers a publish-filter query for one file name: "yes" when BO_EU_BATCH_PUBLIS_NL has no row
 * for the trimmed name with ISPUBLISH = '否', and "no" when it has one. A blank or missing name
 * returns an object with no "result" key.
 */
package com.jalmevik.user.apps.app.controller;

import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

@Controller
public class PublishFilterController {
    @Mapping("com.evvalio.apps.coe.pal.publisher_publish_pubfilter")
    public JSONObject CheckUser(String sid, String fileName){
        JSONObject result = new JSONObject();
        if(UtilString.isNotEmpty(fileName)){
            String sql = "SELECT ID FROM BO_EU_BATCH_PUBLIS_NL WHERE PLNAME = ? AND ISPUBLISH = '否'";
            String Id = DBSql.getString(sql, new Object[] { fileName.trim() });
            if(UtilString.isEmpty(Id)){
                result.put("result","yes");
            }else {
                System.err.println("发布过滤文件=======>"+fileName.trim());
                result.put("result","no");
            }
        }
        return result;
    }

}
