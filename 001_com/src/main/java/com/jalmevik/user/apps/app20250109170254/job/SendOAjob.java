/*
 * Creates and starts a fixed process instance on a schedule, then pushes a to-do item for its
 * first task to an external service as XML and records the outcome. execute() builds the instance,
 * binds a data row to it, starts it and hands the start task to sendOaDataPending(). That method
 * fills an XmlDatasUtil from the task, the process, a login-id lookup table and an ASLP call, and
 * posts it through HttpClientUtils. It then logs the sent fields and the raw reply as a new row,
 * and parses the nested XML reply. When the reply lacks "success", it starts a separate admin
 * process once per task to record the failure.
 */
package com.jalmevik.user.apps.app20250109170254.job;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app20250109170254.utils.HttpClientUtils;
import com.jalmevik.user.apps.app20250109170254.utils.XmlDatasUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Scheduled job whose only entry point is execute(); it keeps no state between runs, so each run
 * creates a new process instance.
 */
public class SendOAjob implements IJob {
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Definition id, starting user and title are fixed, so every run creates an identical
        // instance.
        String processDefId = "obj_d57df7db3e6845b3b30e7ff3cdd591c9";
        String userId = "10000001";
        String processTitle = "流程标题名称为111总裁数据代办异常";

        ProcessInstance processInst_1 = SDK.getProcessAPI().createProcessInstance(processDefId, userId, processTitle);
        BO bo_faid = new BO();
        bo_faid.set("TASKID", "1111");
        bo_faid.set("APPLYUSER",  "111");
        bo_faid.set("PROCESS_TITLE", "111");
        bo_faid.set("PROCESSID", "111");
        // The data row is bound to the instance id before start(), so it already exists when the
        // process begins running.
        SDK.getBOAPI().create("BO_ACT_DATA_CEO_MIGRATION", bo_faid, processInst_1.getId(), "admin");
        SDK.getProcessAPI().start(processInst_1);
        // The start task only exists after start(), which is why this lookup follows it.
        TaskInstance taskInstance1 = SDK.getTaskAPI().getInstanceById(processInst_1.getStartTaskInstId());
        try {
            // The task is sent on behalf of the same fixed user; failures are only printed, so the
            // scheduler never sees an exception from this call.
            sendOaDataPending(taskInstance1, processInst_1, "10000001");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DocumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送OA待办
     *
     * @param taskInstance    taskInstance任务实例
     * @param processInstance processInstance 流程实例
     * @param userno          用户工号
     */
    public void sendOaDataPending(TaskInstance taskInstance, ProcessInstance processInstance, String userno) throws IOException, DocumentException {
        // Tasks whose target is "admin" return below before anything is sent, stored or logged as
        // a failure.
        System.out.println("taskInstance.getTarget()==" + taskInstance.getTarget());
        /**
         * 判断是否办理人是admin的情况  不进行对外输出
         */
        if ("admin".equals(taskInstance.getTarget())) {
            return;
        }
        // 对象赋值
        XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
        xmlDatasUtil.setExternal_system_ID("LCZD");
        // The task id doubles as the external to-do id and is later used as the key for the
        // one-time failure record.
        xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());
        BO bo_act_data_ceo_migration = SDK.getBOAPI().query("BO_ACT_DATA_CEO_MIGRATION", true).addQuery("BINDID=", processInstance.getId()).detail();
        xmlDatasUtil.setProcess_title(" 您有一条草稿流程保存成功【" + processInstance.getTitle() + "】");
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // When the portal reports one fixed internal address, an externally reachable address is
        // used instead for both links.
        if(portalUrl.equals("http://10.114.11.135:8088/portal")){
            portalUrl="https://bpm.company.example:8088/portal/";
        }
        // Query separators are written as &amp; because the URL is placed into an XML payload.
        xmlDatasUtil.setPcurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;" + "processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());
        xmlDatasUtil.setMobileurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount=" + taskInstance.getTarget() + "&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());
        String target = taskInstance.getTarget();
        // Maps the task target, treated as a work code, to a LOGINID; with no matching row the raw
        // target is used as the login account here and as the creator code below.
        BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));
        } else {
            xmlDatasUtil.setTo_do_login_account(target);

        }
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = df.format(taskInstance.getBeginTime());
        // For formatted text of the form "yyyy-MM-dd HH:mm:ss", this keeps " HH:mm:ss" including
        // its leading space, while the date part before the space goes to the date fields.
        String substring = str.substring(str.indexOf(" "), str.length());
        xmlDatasUtil.setTo_do_creation_time(substring);
        // Creation and completion time, like the three dates below, all come from the task's begin
        // time.
        xmlDatasUtil.setTo_do_completion_time(substring);
        xmlDatasUtil.setTo_do_status("0");
        xmlDatasUtil.setTo_do_official_type("0");
        xmlDatasUtil.setViewtype("0");
        xmlDatasUtil.setCreatedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setDonedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setReceivedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setReceivetime(substring);
        xmlDatasUtil.setCurrentnodetype("0");
        xmlDatasUtil.setRequestcode(processInstance.getId());
        xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(processInstance.getProcessDefId(), taskInstance.getActivityDefId()).getName());
        // 调用ASLP
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("processInstId", processInstance.getId());
        // A session is registered for userno without a password so the ASLP call can run as that
        // user through the "sid" parameter.
        String sessionId = new SSOUtil().registerClientSessionNoPassword(userno, "cn", "localhost", "pc");
        params.put("sid", sessionId);
        AppAPI appAPI = SDK.getAppAPI();
        // The ASLP is called in the context of the app that owns the process instance.
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        String username = "";
        String userid = "";
        if (ro.isOk()) {
            List<Map<String, Object>> array1 = new ArrayList<>();
            Object processBudgetModelList = ro.get("processBudgetModelList");
            JSONArray array = JSON.parseArray(String.valueOf(processBudgetModelList));
            if (!array.isEmpty()) {
                // Each entry must have "executor" and "userid2" keys; username collects every
                // executor followed by a space (executors A and B give "A B "), while userid keeps
                // only the last entry's value.
                for (int i = 0; i < array.size(); i++) {
                    JSONObject jsonObject = JSONObject.parseObject(array.get(i).toString());
                    String executor = jsonObject.get("executor").toString();
                    userid = jsonObject.get("userid2").toString();
                    username += executor + " ";  //办理人
                }
            }
        }

        // Nooperator is only set when the login-id lookup found a row.
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setNooperator(bo_eu_oa_reson.getString("LOGINID"));
        }

        xmlDatasUtil.setWorkcode("");
        String title = processInstance.getTitle();
        // An "&" would be special inside the XML payload, so each one becomes "-", e.g. "A&B" is
        // sent as "A-B".
        if (title.contains("&")) {
            xmlDatasUtil.setWorkflowname(title.replaceAll("&", "-"));
        } else {
            xmlDatasUtil.setWorkflowname(title);
        }
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));
        } else {
            xmlDatasUtil.setCreaterhrcode(target);
        }
        xmlDatasUtil.setCreaterworkcode("");
        HttpClientUtils httpClientUtil = new HttpClientUtils();
        // defaultIfEmpty returns the fallback endpoint when the app property is null or empty.
        String taskurl = org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "todoUrl"), "http://10.105.1.59/services/todo");
        // Returns the raw reply body, which is both stored and parsed below.
        String s = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
        // The log row copies the sent field values back out of xmlDatasUtil, so it matches what
        // was posted, plus the reply and a send timestamp.
        BO bo = new BO();
        bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
        bo.set("TODOID", xmlDatasUtil.getOther_system_to_do_ID());
        bo.set("CONTENT", xmlDatasUtil.getProcess_title());
        bo.set("PCURL", xmlDatasUtil.getPcurl());
        bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());
        bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
        bo.set("STATUS", xmlDatasUtil.getTo_do_status());
        bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
        bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
        bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
        bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
        bo.set("DONEDATE", xmlDatasUtil.getDonedate());
        bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_completion_time());
        bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
        bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
        bo.set("CURRENTNODETYPE", xmlDatasUtil.getCurrentnodetype());
        bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
        bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
        bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());
        bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());
        bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
        bo.set("OA_RESULT", s);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        bo.set("OA_DATE", sdf.format(new Date()));
        // The log row is created under the task target's user context rather than admin.
        SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
        System.out.println("发送待办===>" + processInstance.getTitle() + "===>状态码============》》》》》》》》》》》" + s);
        Document document = null;
        try {
            document = DocumentHelper.parseText(s);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        // If the reply is not XML, the parse error is only printed and the parsing below is
        // skipped; a missing Body, InsertTodoCominfoResponse, out, result or message element
        // throws NullPointerException.
        if (document != null) {
            Element rootElement = document.getRootElement();
            // 返回报文 Body/InsertTodoCominfoResponse/out 中嵌套了一段XML
            Element bodyElement = rootElement.element("Body");
            Element responseElement = bodyElement.element("InsertTodoCominfoResponse");
            Element outElement = responseElement.element("out");
            String text = outElement.getText();
            // The text of the out element is itself an XML document and is parsed a second time; a
            // failure here is not caught and leaves the method as a DocumentException.
            document = DocumentHelper.parseText(text);
            rootElement = document.getRootElement();

            Element statusElement = rootElement.element("result");
            Element messageElement = rootElement.element("message");
            // getData() is converted to a string for the status compare and the printed message;
            // only the exact value "success" counts as success.
            String status = statusElement.getData().toString();
            String message = messageElement.getData().toString();
            if ("success".equals(status)) {
                System.out.println("发送待办成功===>" + processInstance.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
            }else {
                System.out.println("发送待办失败===>" + processInstance.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
            }
        }
        // Failure is judged on the raw reply, independently of the parsed status: any reply text
        // without the substring "success" counts as failed.
        if (!s.contains("success")) {
            //发送待办失败，存储日志信息
            BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA", true).addQuery("TASK_ID=", taskInstance.getId()).detail();
            //同一任务只记录一次失败
            if (bo_eu_faid_data == null) {
                // The failure process is owned by admin, and its title is built from userno's user
                // name.
                ProcessInstance processInstanceadmin = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", UserContext.fromUID(userno).getUserName() + "失败更新待办");
                BO bo_faid = new BO();
                bo_faid.set("CHANGED", "1");
                bo_faid.set("TASK_ID", taskInstance.getId());
                bo_faid.set("PROCESS_ID", processInstance.getId());
                UserContext userContext = UserContext.fromUID("admin");
                // The failure row is bound to the admin instance before it is started, mirroring
                // the order used in execute().
                SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstanceadmin, userContext);
                SDK.getProcessAPI().start(processInstanceadmin);
            }
        }
    }
}
