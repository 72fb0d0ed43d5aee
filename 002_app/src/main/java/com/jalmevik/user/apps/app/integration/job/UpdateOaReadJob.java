/*
 * Closes one OA read notice. The job parameter is a dataid, and the job looks up the process id
 * stored for it in BO_ACT_DATAID. It posts a status "1" read action for that dataid as JSON in a
 * SOAP envelope to the readurl property. It then adds one to READNUM in BO_EU_PAL_READ_LOG for
 * that process.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UpdateOaReadJob implements IJob {

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        String dataid = SDK.getJobAPI().getJobParameter(jobExecutionContext);
        String sql = "SELECT PROCESSID FROM BO_ACT_DATAID WHERE DATAID = ?";
        // The process id is used only to find the read-log row below; the SOAP call identifies the
        // notice by dataid alone.
        String processInstId = DBSql.getString(sql, new Object[]{dataid});

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", "1");
        jsonObject.put("action", "read");
        jsonObject.put("dataid", dataid);


        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " + "xmlns:web=\"webservices.yili.weaver.com.cn\">\n" + "   <soapenv:Header/>" + "   <soapenv:Body>" + "      <web:service>" + "         <web:in0><![CDATA[" + jsonObject + "]]>" + "         </web:in0>" + "      </web:service>" + "   </soapenv:Body>" + "</soapenv:Envelope>";
        int timeout = 10000;
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        // The reply is printed but not parsed, so the read count below is incremented whether or
        // not the service accepted the update.
        String s = UtilUrl.doPostSoap(readurl, xmlStr, "");
        System.err.println(dataid + "_手动更新OA待阅=======>" + s);

        // READNUM is stored as text, so it is parsed, incremented and written back as text: "4"
        // becomes "5". When no row or value exists, nothing is updated or inserted.
        String nums = DBSql.getString("select READNUM from BO_EU_PAL_READ_LOG where PROCESSID = ?", new Object[]{processInstId});
        if(UtilString.isNotEmpty(nums)){
            Integer read_num = Integer.valueOf(nums);
            read_num = read_num +1;
            DBSql.update("update BO_EU_PAL_READ_LOG set READNUM = ? where PROCESSID = ?", new Object[]{String.valueOf(read_num), processInstId});
        }
    }
}
