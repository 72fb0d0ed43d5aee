/*
 * Scheduled job that re-sends read notices for users who hold more than one BO_ACT_DATAID row
 * under one fixed PROCESSID. For each such row it marks that user's rows as read through
 * setUserLog. It then posts a SOAP envelope carrying a read action for the row's DATAID to the
 * readurl configured for the integration app, and bumps READNUM in BO_EU_PAL_READ_LOG. HTTP and IO
 * errors end the run and are only printed.
 */
package com.jalmevik.user.apps.app.integration.job;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendReadBycontract implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            // The loop runs inside readOAtask, so an exception in one row's request stops all
            // remaining rows, while rows already handled keep their updates.
            readOAtask();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
    重复待阅处理
     */
    public void readOAtask() throws HttpException, IOException {
        // The subquery keeps users with at least two rows, and the outer query returns every one
        // of their rows, so a user with two rows is handled twice.
        String slq = "select * from BO_ACT_DATAID where PROCESSID = 'b2c8c0c7-6104-46e4-a82f-f8bec084bc52' AND USER_ID in (select  USER_ID  from  BO_ACT_DATAID where PROCESSID = 'b2c8c0c7-6104-46e4-a82f-f8bec084bc52' group by  USER_ID having count (USER_ID) > 1)";
        List<RowMap> maps = DBSql.getMaps(slq, new Object[0]);
        System.err.println("开始处理重复待阅==============>"+maps.size());
        for (RowMap rowMap : maps) {
            String dataId = rowMap.getString("DATAID");
            String processInstId = rowMap.getString("PROCESSID");
            String usercode = rowMap.getString("USER_ID");
            //记录用户阅读
            setUserLog(processInstId, usercode,"3");
            //推送OA待阅
            JSONObject jsonObject = new JSONObject();
            // The request body is the JSON {action: read, dataid, status: "1"}, wrapped in CDATA
            // inside the SOAP in0 element.
            jsonObject.put("action", "read");
            jsonObject.put("dataid", dataId);
            jsonObject.put("status", "1");
            String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa-service.example\">\n" +
                    "   <soapenv:Header/>" +
                    "   <soapenv:Body>" +
                    "      <web:service>" +
                    "         <web:in0><![CDATA["+ jsonObject +"]]>" +
                    "         </web:in0>" +
                    "      </web:service>" +
                    "   </soapenv:Body>" +
                    "</soapenv:Envelope>";
            HttpClient client = new HttpClient();
            // 10 000 ms is used as both the connection timeout and the socket timeout.
            final int timeout = 10*1000;
            String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","readurl");
            PostMethod postMethod = new PostMethod(readurl);
            client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
            client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
            RequestEntity requestEntity = new StringRequestEntity(xmlStr, "text/xml", "UTF-8");
            postMethod.setRequestEntity(requestEntity);
            client.executeMethod(postMethod);
            postMethod.getResponseBodyAsStream();
            //阅读次数加1
            RowMap readLog = DBSql.getMap("select READNUM from BO_EU_PAL_READ_LOG where PROCESSID = ?", new Object[]{processInstId});
            String nums = readLog == null ? null : readLog.getString("READNUM");
            if(UtilString.isNotEmpty(nums)){
                Integer read_num = Integer.valueOf(nums);
                read_num+=1;
                DBSql.update("update BO_EU_PAL_READ_LOG set READNUM = ? where PROCESSID = ?", new Object[]{String.valueOf(read_num), processInstId});
            }
        }
        System.err.println("重复待阅处理结束==============>"+maps.size());

    }

    /**
     * Only log type "3" does anything, and only for a non-empty user id. The update touches every
     * row of that process and user. For a user with two rows, the first call sets READCOUNT to 1
     * on both, and the second, finding a row already read, sets both to 2.
     */
    public void setUserLog(String processInstId,String userid,String logType){
        System.err.println("用户登录记录存入日志========>"+userid+"_类型:"+logType);
        if(UtilString.isNotEmpty(userid)){
            //阅读
            if("3".equals(logType)){
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                RowMap map = DBSql.getMap("SELECT READCOUNT FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ? AND READSTATE = '已读'", new Object[]{processInstId, userid});
                if(null!=map){
                    int readCount = map.getInt("READCOUNT") + 1;
                    DBSql.update("UPDATE BO_ACT_DATAID SET READSTATE = '已读',READTIMES = ?,READCOUNT = ? WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{dateTime, readCount, processInstId, userid});
                }else{
                    DBSql.update("UPDATE BO_ACT_DATAID SET READSTATE = '已读',READTIMES = ?,READCOUNT = 1 WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{dateTime, processInstId, userid});
                }
            }
        }
    }
}
