/*
 * Publishes released process files to downstream services for one process instance. ProcessData
 * takes an execution context and runs every stage. These are a document-viewer push, ASLP
 * knowledge cards for new and changed files, a dashboard sync, concurrent SOAP read notices with a
 * receipt log, and optional EHSQ pushes. Each card is created, granted, filled and published, with
 * its id kept in the repository row's EXT4; cards of stopped or superseded files are withdrawn.
 * execute(processid, taskid) does only the notices and stopped-file withdrawals. Recipients come
 * from getSendList and its org, post and level helpers; three string fields switch ProcessData's
 * KMS, OA and EHSQ stages.
 */
package com.jalmevik.user.apps.integration.job;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.util.AesUtil;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.util.DownloadUtil;
import com.jalmevik.user.apps.app20250109170254.utils.HttpUtil;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * The only instance state is the three stage switches below, which nothing in this class
 * reassigns; every other collaborator is reached through static SDK and DBSql calls, so the
 * methods share data only through their arguments and the database.
 */
public class sendReadByDataid {

    /**
     * Stage switches are tested with "true".equals(...), so any other value, including null, turns
     * a stage off; as set, EHSQ pushing is off while the OA read notices and the KMS
     * knowledge-card steps are on.
     */
    private String isSendEHSQ = "false";
    private String isSendOA = "true";
    private String isSendKMS = "true";

    /**
     * Sends read notices for the given instance and task one user at a time and withdraws the
     * cards of stopped files; unlike ProcessData it creates no cards, runs no dashboard sync and
     * pushes nothing to EHSQ. Exceptions raised inside the try block are printed, not rethrown,
     * despite the declared JobExecutionException.
     */
    public void execute(String processid, String taskid) throws JobExecutionException {

        // Both lookups and the portal URL read happen before the try block, so a failure here
        // propagates to the caller instead of being printed.
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processid);
        TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskid);

        String wsId = "";
        JSONArray filed = new JSONArray(new LinkedList<>());

        String portalUrl = SDK.getPortalAPI().getPortalUrl();

        try {
            // The desktop link appends the instance and task ids as processInstId and taskInstId
            // to the portal URL, so the receiving system opens this exact task through the
            // oauthLogin entry.
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" +
                    instanceById.getId() + "&taskInstId=" + taskInstance.getId();
            // The mobile link uses a fixed host rather than portalUrl, so changing the portal
            // address does not change it; only the instance and task ids vary between notices.
            String mobileurl = "https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" +
                    instanceById.getId() + "&taskInstId=" + taskInstance.getId();
            // Only the day of the process start time is sent, formatted as yyyy-MM-dd in the
            // server's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Timestamp processStartTime = instanceById.getStartTime();
            //send read
            BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                    .addQuery("BINDID=", instanceById.getId())
                    .addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            String not_url = "/w?cmd=com.yili_process_page&processInstId=" + instanceById.getId()
                    + "&taskInstId=" + taskInstance.getId();
            // LinkedHashMap keeps insertion order, so the JSON embedded in the SOAP body lists
            // action, title, dept, user, date, remark, status, dataid and the two links in that
            // order; SendOARead appends userList last.
            JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
            jsonObject.put("action", "read");
            // The title gets a leading space before the process title, while remark carries the
            // bare title.
            jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
            // dept is the department number of the task's target user and user is that same
            // target, not the recipient; each recipient is added per call as userList by
            // SendOARead.
            jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
            String target = taskInstance.getTarget();
            target = taskInstance.getTarget();
            jsonObject.put("user", target);
            jsonObject.put("date", sdf.format(processStartTime));
            jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
            // status is always sent as "0" and dataid is the process instance id; SendOARead later
            // stores whatever dataid the response returns for each user.
            jsonObject.put("status", "0");
            jsonObject.put("dataid", instanceById.getId());
            jsonObject.put("pcurl", url);
            jsonObject.put("mobileurl", mobileurl);

            //先判断一个流程是否存在
            BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                    .addQuery("BINDID=", processid)
                    .addQuery("OPTIONTYPE IS NOT NULL", null).detail();

            // The header is queried again with the same conditions; notices go out only when that
            // header row and the instance are both present.
            if (bo_act_coe_publish1 != null && instanceById != null) {
                // getSendList turns the header's SEND_SCOP and scope columns into the list of
                // recipient user ids.
                ArrayList<String> userList = getSendList(instanceById, bo_act_coe_publish1, jsonObject);
                System.err.println(instanceById.getTitle() + "待发送人员列表====>" + userList);
                // Each recipient gets a BO_EU_PAL_SEND_LOG row before its notice is sent, so the
                // log records attempts even when sending then fails; an exception for one user
                // ends the loop, skipping the remaining users, because it is caught only at method
                // level.
                for (String uid : userList) {
                    createLog(instanceById, uid);
                    long startTime = System.currentTimeMillis();
                    // Sequential calls can share one jsonObject because SendOARead overwrites its
                    // userList key on every call.
                    SendOARead(jsonObject, instanceById, uid);
                }
            }

            List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
                    .addQuery("BINDID=", instanceById.getId())
                    .list();
            List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true)
                    .addQuery("BINDID=", instanceById.getId())
                    .list();
            List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true)
                    .addQuery("BINDID=", instanceById.getId())
                    .list();
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray jsonArray_EHSQ = new JSONArray();

            int m = 0;

            //流程失效或失败
            for (BO bo : bo_act_coe_publish_s) {
                // Each stopped row names a repository row through STOPFILEID; when that row has a
                // card id in EXT4, the card is withdrawn under the process creator's session and
                // EXT4 is emptied, so a second run finds nothing to withdraw.
                String publishfileid_stop = bo.getString("STOPFILEID");
                filed.add(publishfileid_stop);
                String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                RowMap map1 = DBSql.getMap(sql_s, publishfileid_stop);
                if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
                    CancelPublishKnwl(instanceById, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map1.getString("EXT4"));
                    // CancelPublishKnwl's boolean result is not checked, so EXT4 is emptied
                    // whatever the service answered.
                    DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the full publish pipeline for the current process. The steps are a push to the document
     * viewer, knowledge-card creation and withdrawal, a dashboard sync, concurrent OA read notices
     * with a receipt log, and optionally EHSQ pushes. Most stages have their own try/catch, so a
     * failure in one is printed or dropped and later stages still run. An exception before the KMS
     * stage, such as a missing header row, jumps to the outer catch and skips everything after it.
     */
    public void ProcessData(ProcessExecutionContext processExecutionContext) throws Exception {

        System.err.println(processExecutionContext.getTaskInstance().getTitle() + "_推送文件开始========>");

        //创建数据库连接
        Connection open = DBSql.open();
        // A process whose control state is "terminate" is skipped entirely; only the connection is
        // opened and closed.
        if (!"terminate".equals(processExecutionContext.getProcessInstance().getControlState())) {
            //创建文件下载工具类
            DownloadUtil downloadUtil = new DownloadUtil();
            String wsId = "";
            JSONArray filed = new JSONArray(new LinkedList<>());

            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            System.out.println("portal======>>>>" + portalUrl);

            try {
                String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" +
                        processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
                String mobileurl = "https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" +
                        processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Timestamp processStartTime = processExecutionContext.getProcessInstance().getStartTime();
                //send read
                BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                        .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                        .addQuery("OPTIONTYPE IS NOT NULL", null).detail();
                String not_url = "/w?cmd=com.yili_process_page&processInstId=" + processExecutionContext.getProcessInstance().getId()
                        + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
                // The header is pushed to the document viewer through PushFileToXpage before any
                // other stage, with the relative not_url as file URL and the fixed file id "1";
                // the boolean result is not checked.
                execute(processExecutionContext, boActCoePublish.getString("APPLYUSERNAME"), boActCoePublish.getString("PROCESS_TITLE"), not_url,
                        boActCoePublish.getString("SEND_SCOPE_ORG"), boActCoePublish.getString("SEND_SCOP"), boActCoePublish.getString("APPLYDATE"), processExecutionContext.getProcessInstance().getId(), boActCoePublish.getString("SEND_SCOPE_POST"), boActCoePublish.getString("SEND_SCOPE_LEVEL"), "1");

                // Same read-notice payload as in execute(String, String); if a field changes, both
                // builders need the same change to keep the two entry points consistent.
                JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
                jsonObject.put("action", "read");
                jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
                jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
                String target = processExecutionContext.getTaskInstance().getTarget();
                target = processExecutionContext.getTaskInstance().getTarget();
                jsonObject.put("user", target);
                jsonObject.put("date", sdf.format(processStartTime));
                jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
                jsonObject.put("status", "0");
                jsonObject.put("dataid", processExecutionContext.getProcessInstance().getId());
                jsonObject.put("pcurl", url);
                jsonObject.put("mobileurl", mobileurl);

                //先判断一个流程是否存在
                BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                        .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                        .addQuery("OPTIONTYPE IS NOT NULL", null).detail();


                // crateUserId defaults to the task target. A restricted scope (SEND_SCOP "0") that
                // resolves to at least one user replaces it with the comma-joined recipient list.
                // createKmsByNew and CreateKmsByupdate split it back on commas for per-user
                // grants.
                String crateUserId = target;
                String new_uid = "";

                // This copy of the header drives the KMS and EHSQ stages, while
                // bo_act_coe_publish1 drives the OA stage; all three queries use the same
                // conditions.
                BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                        .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                        .addQuery("OPTIONTYPE IS NOT NULL", null)
                        .detail();
                // _N rows carry PUBLISHFILEID, _C rows an old CHANGEFILEID and a new
                // CHANGEDFILEIDNEW, _S rows a STOPFILEID; below they are processed in that order:
                // new, then changed, then stopped.
                List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
                        .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                        .list();
                List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true)
                        .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                        .list();
                List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true)
                        .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                        .list();
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                JSONArray jsonArray_EHSQ = new JSONArray();

                // All card operations share one try block, so an exception for any row skips the
                // remaining rows of all three lists, but the dashboard sync and OA stage still
                // run.
                if ("true".equals(isSendKMS)) {
                    try {
                        int m = 0;
                        // Resolved recipients are needed only for a restricted scope; for any
                        // other SEND_SCOP the card methods grant every department and ignore
                        // crateUserId.
                        if ("0".equals(bo_act_coe_publish.getString("SEND_SCOP"))) {
                            ArrayList<String> scopeUsers = getSendList(processExecutionContext.getProcessInstance(), bo_act_coe_publish, jsonObject);
                            if (!scopeUsers.isEmpty()) {
                                crateUserId = String.join(",", scopeUsers);
                            }
                        }
                        // Each card method appends its file id to filed, the shared array that
                        // AttrSynAslp receives later; wsId is passed by value, so it stays the
                        // empty string here whatever the callees assign.
                        for (BO bo : bo_act_coe_publish_n) {
                            createKmsByNew(bo, wsId, filed, processExecutionContext, bo_act_coe_publish, crateUserId);
                        }
                        for (BO bo : bo_act_coe_publish_c) {
                            CreateKmsByupdate(bo, wsId, filed, processExecutionContext, bo_act_coe_publish, crateUserId);
                        }
                        // Stopped files get the same withdraw-and-clear treatment as in
                        // execute(String, String), but under the current user's session instead of
                        // the process creator's.
                        for (BO bo : bo_act_coe_publish_s) {
                            String publishfileid_stop = bo.getString("STOPFILEID");
                            filed.add(publishfileid_stop);
                            String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                            RowMap map1 = DBSql.getMap(sql_s, publishfileid_stop);
                            if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
                                CancelPublishKnwl(processExecutionContext.getProcessInstance(), processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
                                DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The dashboard sync runs whether or not the KMS stage succeeded; its boolean
                // result is ignored and any exception is dropped without output.
                try {
                    //同步数据看板底表
                    AttrSynAslp(processExecutionContext, wsId, filed);
                } catch (Exception e) {

                }
                if ("true".equals(isSendOA)) {
                    ProcessInstance instanceById1 = processExecutionContext.getProcessInstance();
                    // OA notices need both the header with a non-null OPTIONTYPE and the instance;
                    // otherwise no notices and no receipt log are produced.
                    if (bo_act_coe_publish1 != null && instanceById1 != null) {
                        System.err.println(instanceById1.getTitle() + "推送OA待阅执行开始====>");
                        long startTime = System.currentTimeMillis();
                        ArrayList<String> userList = getSendList(instanceById1, bo_act_coe_publish1, jsonObject);
                        System.err.println(instanceById1.getTitle() + "待发送人员数量====>" + userList.size());
                        // Five pool threads send notices concurrently. Each task gets its own
                        // shallow copy of the payload because SendOARead writes the recipient into
                        // the userList key; a shared map would let one thread's recipient replace
                        // another's before the request is built.
                        ExecutorService service = Executors.newFixedThreadPool(5);
                        for (String uid : userList) {
                            // A submission rejected by the pool is swallowed, so that user is
                            // skipped without trace.
                            try {
                                JSONObject readJson = new JSONObject(new LinkedHashMap<>(jsonObject));
                                service.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Exceptions inside a task are printed and do not
                                            // affect other tasks or the later log.
                                            SendOARead(readJson, instanceById1, uid);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                            }
                        }
                        // shutdown accepts no new tasks and awaitTermination with Long.MAX_VALUE
                        // waits for every queued notice, so the time and log below cover all
                        // sends; an interrupt here ends in the outer catch and no log is written.
                        service.shutdown();
                        service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                        long endTimes = System.currentTimeMillis();
                        //生成日志
                        createReadLog(processExecutionContext, jsonObject, userList, startTime, endTimes);
                        // Elapsed minutes use integer division, so 150000 ms prints as 2 and
                        // anything under 60000 ms as 0.
                        System.err.println(instanceById1.getTitle() + "推送OA待阅执行完毕====>用时：" + ((endTimes - startTime) / 1000 / 60) + "分钟");
                    }
                }
                //推送数据到EHSQ
                if ("true".equals(isSendEHSQ)) {
                    try {
                        //  新流程创建数据给EHSQ
                        sendEHSQ(processExecutionContext, bo_act_coe_publish_n);
                        // 修订数据给EHSQ
                        updateEHSQ(processExecutionContext, bo_act_coe_publish_c);
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                open.close();
            }
        } else {
            open.close();
        }
    }

    /**
     * Uploads files into knowledge card cardId through the CreateFile ASLP service: the generated
     * manual of the publish row, then the repository row's non-XML attachments, then publishes via
     * PublishKnow. fileid must be a column name plus an equals sign, such as "PUBLISHFILEID = ",
     * because it is spliced directly before the "?" placeholder. bo_name chooses the child table
     * and the version and name columns; only BO_ACT_COE_PUBLISH_N and BO_ACT_COE_PUBLISH_C are
     * handled. An empty cardId does nothing.
     */
    public void creadteFile(ProcessExecutionContext processExecutionContext, String bo_name, UserContext userContext, String cardId, String fileid) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        if (StringUtils.isNotEmpty(cardId)) {
            //生成手册
            String sql_ext4 = "select * from " + "APP_ACT_COE_PAL_REPOSITORY" + " where EXT4 = ?";
            RowMap map = DBSql.getMap(sql_ext4, cardId);
            if (map == null) {
                return;
            }
            System.out.println("maps======>>>>>>>" + map);
            System.out.println("fileid==》》》》" + fileid);
            System.out.println("id==》》》》" + map.getString("ID"));
            // Example: BO_ACT_COE_PUBLISH_N with fileid "PUBLISHFILEID = " gives SELECT * FROM
            // BO_ACT_COE_PUBLISH_N where PUBLISHFILEID = ? bound to the repository id; the query
            // is not limited to the current process instance.
            RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where " + fileid + " ?", map.getString("ID"));
            // Without a TASKID the manual is skipped but attachments are still uploaded and the
            // card is still published.
            if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {
                OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
                if (model != null) {


                    //                获取模型名称  版本号
                    System.out.println("，pdel============" + model);
                    System.out.println("123313123123123==========" + model.getProfileId());
                    // A missing output profile or DC profile throws AWSException, ending the
                    // method before attachments and publishing; inside ProcessData this lands in
                    // the KMS stage's catch.
                    OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                    System.out.println("dajadfas======" + appProfile);
                    if (appProfile == null) {
                        throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                    }
                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                    if (dcProfile == null) {
                        throw new AWSException("Not Find DCProfile! repositoryName=output");
                    }
                    String sql_lever = "";
                    String leverFileId = null;
                    // The version id comes from PUBLISHFILEID for new-file rows and from
                    // CHANGEDFILEIDNEW for changed-file rows.
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                        leverFileId = rowMap.getString("PUBLISHFILEID");
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                        leverFileId = rowMap.getString("CHANGEDFILEIDNEW");

                    }
                    RowMap leverMap = DBSql.getMap(sql_lever, leverFileId);
                    String lever = leverMap == null ? null : leverMap.getString("PLVER");
                    System.out.println("版本号：：：：：：：：：：：：" + lever);
                    // Version suffix: a five-character PLVER ending in 0 keeps its first three
                    // characters, e.g. "1.200" becomes "1.2"; a one-character PLVER gains ".0",
                    // e.g. "3" becomes "3.0"; other values are used unchanged.
                    if (lever.length() == 5) {
                        if (lever.substring(4).equals("0")) {
                            //截取到 前3位
                            lever = lever.substring(0, 3);
                        }
                    } else if (lever.length() == 1) {
                        lever = lever + ".0";
                    }

                    String filename = "";
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        filename = rowMap.getString("PUBLISHFILENAME");
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        filename = rowMap.getString("CHANGEDFILENAMENEW");
                    }
                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                    Map params = new HashMap<>();
                    params.put("cardId", cardId);
                    params.put("sid", userContext.getSessionId());
                    params.put("dc", dcContext);

                    AppAPI appAPI = SDK.getAppAPI();
                    // The call runs in the context of the current process's app; its response is
                    // only printed.
                    ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                    System.out.println("流程手册的存入=================" + ro);
                }
            }

            //查询相关流程的附件
            String sql_A = "SELECT PLNAME FROM " + "APP_ACT_COE_PAL_REPOSITORY" + "  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  " + "APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(sql_A, map.getString("ID"));
            for (RowMap bo : rows
            ) {
                // paramss is shared by all attachments of the row; its dc entry is replaced before
                // each call.
                Map paramss = new HashMap<>();
                paramss.put("cardId", cardId);
                paramss.put("sid", userContext.getSessionId());

                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from " + "APP_ACT_COE_PAL_REPOSITORY" + "  where PLMETHODID != 'process.framework' AND  ID= ?)";
                List<RowMap> maps = DBSql.getMaps(sql_upfile, map.getString("ID"));
                for (RowMap row : maps) {
                    System.out.println("附件名称>>>>>>" + row.getString("FILENAME"));
                    // Files whose name contains .xml anywhere are skipped, so a name like
                    // report.xml.pdf is skipped as well.
                    if (!row.getString("FILENAME").contains(".xml")) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        // The storage context for each attachment is built by UpfileWeb from its
                        // type, file name, repository id and shape id.
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        paramss.put("dc", dcContexts);
                        AppAPI appAPIs = SDK.getAppAPI();
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                        System.out.println("流程模型附件的生成=============" + ros);

                    }
                }
            }

            // Publishing is attempted even when an upload returned a failed response, and its own
            // exceptions are printed, not propagated.
            try {
                //发布知识
                PublishKnow(processExecutionContext, userContext, cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Publishes knowledge card id under its parent's dimension: it finds the repository row whose
     * EXT4 is id, takes that row's PLPARENTID, and reads the parent's EXT4 as the dimension id.
     * Both lists are sent to the PublishKnwl ASLP service as JSON array text.
     */
    public void PublishKnow(ProcessExecutionContext processExecutionContext, UserContext userContext, String id) {
//            查询分类的知识id
        String sql = "select EXT4 from " + "APP_ACT_COE_PAL_REPOSITORY" + " where id in (select PLPARENTID from " + "APP_ACT_COE_PAL_REPOSITORY" + " where EXT4 = ?)";
        List<RowMap> maps = DBSql.getMaps(sql, id);
        // Ids are joined with a trailing comma, e.g. "k1,k2,", then split; String.split drops
        // trailing empty strings, so this gives [k1, k2], while an empty string still splits into
        // one empty element.
        String ids = "";
        for (RowMap rowmap : maps
        ) {
            ids += rowmap.getString("EXT4") + ",";
        }
        //处理  分类的知识ID
        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id
        ) {
            jsonArray.add(id_names);
        }
        //处理  流程知识ID
        id = id + ",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das
        ) {
            jsonArray_das.add(das);
        }
        if (!jsonArray_das.isEmpty() && !jsonArray.isEmpty()) {
            String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
            Map params = new HashMap();
            // Both arrays are passed as their JSON text via toString, not as JSONArray objects.
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());
            AppAPI appAPI = SDK.getAppAPI();
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            System.out.println("知识发布============" + ro);
        }
    }

    /**
     * Withdraws the publication of card knwlId through the CancelPublishKnwl ASLP service, in the
     * context of the instance's app and under session sid; returns the service's ok flag.
     */
    public boolean CancelPublishKnwl(ProcessInstance processInstance, String sid, String knwlId) {
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
        Map params = new HashMap();
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("取消发布的ro=====>>>>" + ro);
        return ro.isOk();
    }

    /**
     * 向PC端传送下载链接信息  此功能进行发布
     *
     * @param processExecutionContext
     * @param fileCreateName          发布文件创建人
     * @param fileName
     * @param fileurl
     * @param readingScope_org        组织发布范围
     * @param isFullCompany           是否全公司发布
     * @param fileCreateDate          创建时间
     * @param relationProcessinstId   流程实例id
     * @param readingScope_post       岗位发布范围
     * @param readingScope_level      职级发布范围
     * @param fileid                  附件id
     * @return
     */
    public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany, String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {
        // Forwards the publish metadata unchanged as a flat parameter map to the PushFileToXpage
        // service, called in the context of the current process's app, and returns the service's
        // ok flag.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";
        Map params = new HashMap();
        params.put("fileCreateName", fileCreateName);
        params.put("fileName", fileName);
        params.put("readingScope_org", readingScope_org);
        params.put("isFullCompany", isFullCompany);
        params.put("fileurl", fileurl);
        params.put("fileCreateDate", fileCreateDate);
        params.put("relationProcessinstId", relationProcessinstId);
        params.put("readingScope_post", readingScope_post);
        params.put("readingScope_level", readingScope_level);
        params.put("fileid", fileid);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ros++++++++=====待阅》》》》》》》》》》" + ro);
        return ro.isOk();
    }

    /**
     * 赋予知识发布范围
     *
     * @param processExecutionContext
     * @param jsonArray               JSONArray对象，JSON格式可如下定义：
     *                                JSONArray[{" assignmentType": "user", "assignmentId":"admin" }, {" assignmentType": "department", "assignmentId":"8dhdjhawd" }]
     * @param sid                     用户会话
     * @param knwlId
     * @return
     */
    public boolean AddKnwlAC(ProcessExecutionContext processExecutionContext, JSONArray jsonArray, String sid, String knwlId) {
        // Grants access to card knwlId; acList is passed as the JSONArray object itself, each
        // element an assignmentType of user or department with its assignmentId, as built by the
        // card methods.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
        Map params = new HashMap();
        params.put("acList", jsonArray);
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }


    /**
     * 同步数据看板底表需要用到的信息
     *
     * @param processExecutionContext
     * @param wsId                    工作区id
     * @param fileId                  数组 文件Id
     * @return
     */
    public boolean AttrSynAslp(ProcessExecutionContext processExecutionContext, String wsId, JSONArray fileId) {
        System.out.println("");
        // fileId is handed over as the live JSONArray holding every file id the card stage
        // appended; the result is printed and returned, but ProcessData ignores it.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map params = new HashMap();
        params.put("wsId", wsId);
        params.put("fileId", fileId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("同步数据看板底表结果>>>>>>>>>>>>>" + ro);
        return ro.isOk();
    }


    /**
     * Sends one read notice for userId to the OA web service and records the outcome. It sets
     * userList in jsonObject to userId, wraps the JSON in a SOAP envelope, and posts it to the
     * integration app's readurl property. The JSON answer is read from Body/serviceResponse/out.
     * An empty or blank user id returns before any request.
     */
    public void SendOARead(JSONObject jsonObject, ProcessInstance processInstance, String userId) throws DocumentException {
        // Returning here happens before jsonObject is modified, so an empty recipient leaves the
        // payload unchanged.
        if ("".equals(userId) || UtilString.isEmpty(userId)) {
            return;
        }
        jsonObject.put("userList", userId);
        // CDATA lets the JSON's quotes and braces travel inside the XML element without escaping.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa.example\">\n" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <web:service>" +
                "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                "         </web:in0>" +
                "      </web:service>" +
                "   </soapenv:Body>" +
                "</soapenv:Envelope>";

        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        SAXReader reader = new SAXReader();
        try {
            // 禁止 DOCTYPE，防止外部实体注入
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // The feature setter's SAXException is rethrown as DocumentException so the method
            // keeps its single declared exception type.
            throw new DocumentException(e);
        }
        Document document = reader.read(new StringReader(postSoap));
        Element rootElement = document.getRootElement();

        // dom4j's element(name) returns null when no child matches, so a response missing any of
        // these three elements throws NullPointerException here, propagating to the caller.
        Element result = rootElement.element("Body")
                .element("serviceResponse")
                .element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");
        String status = jsonObject1.getString("status");
        // Only the exact status "false" counts as failure; any other status takes the success
        // branch and its data array is parsed.
        if ("false".equals(status)) {
            System.out.println(processInstance.getTitle() + "待阅推送失败：" + userId);
            try {
                // A failure writes a BO_EU_READ_COUNT row with title, user and the user's
                // department id, bound to the instance and its creator; any exception while
                // writing is swallowed.
                BO bo = new BO();
                bo.set("TITLE", processInstance.getTitle());
                bo.set("NAME", userId);
                bo.set("DEPNAME", SDK.getORGAPI().getUser(userId).getDepartmentId());
                SDK.getBOAPI().create("BO_EU_READ_COUNT", bo, processInstance.getId(), processInstance.getCreateUser());
            } catch (Exception e) {
            }

        } else {
            System.out.println(processInstance.getTitle() + "待阅推送成功：" + userId);
            // On success the data array holds objects with user and dataid; each becomes a
            // BO_ACT_DATAID row with RESULT set to the status string, so one notice yields as many
            // rows as the service returns.
            JSONArray resultArray = JSONObject.parseArray(datas);
            for (int j = 0; j < resultArray.size(); j++) {
                JSONObject jsonObject2 = resultArray.getJSONObject(j);
                String user = jsonObject2.get("user").toString();
                String dataid = jsonObject2.get("dataid").toString();

                BO bo = new BO();
                bo.set("TITLE", processInstance.getTitle());
                bo.set("PROCESSID", processInstance.getId());
                bo.set("USER_ID", user);
                bo.set("DATAID", dataid);
                bo.set("RESULT", status);
                SDK.getBOAPI().create("BO_ACT_DATAID", bo, processInstance.getId(), processInstance.getCreateUser());
            }
        }
    }

    /**
     * 发送到EHSQ 文件
     *
     * @param jsonArray
     * @return
     * @throws Exception
     */
    public String SendEHSQFile(JSONArray jsonArray) throws Exception {
        // Posts jsonArray to EHSQ as {system, token, infos}. token is system##timestamp encrypted
        // by AesUtil under the key from the AES property. System name, key and URL all come from
        // the integration app's properties, and the raw response text is returned.
        System.out.println("===jsonArray===" + jsonArray);
        AesUtil aesUtil = new AesUtil();
        String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
        String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
        String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());

        // Removing dashes, the space and colons turns yyyy-MM-dd HH:mm:ss into fourteen digits
        // yyyyMMddHHmmss, so each token is bound to the second it was made, in the server's
        // default time zone.
        String s1 = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
        System.out.println("时间>>>>>>>>>>>>" + s1);
        String data = system + "##" + s1;

        String encrypt = AesUtil.encrypt(data, AES);

        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        jsonObject.put("system", system);
        jsonObject.put("token", encrypt);
        jsonObject.put("infos", jsonArray);
        HttpUtil httpUtil = new HttpUtil();
        System.out.println("jsonobject>>>>>>>>>>>>>>>>>>>" + jsonObject);
        String s = httpUtil.sendPost(jsonObject, EHSQUrl);
        System.out.println("发送到EHSQ是否是正确的>>>>>>>>>" + s);
        return s;
    }


    /**
     * 流程发起时的过滤条件
     *
     * @param instanceById         当前流程
     * @param bo_act_coe_publish1
     * @param jsonObject
     * @return
     */
    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject
    ) {

        // Resolves recipients from SEND_SCOP and the comma-separated SEND_SCOPE_ORG,
        // SEND_SCOPE_POST and SEND_SCOPE_LEVEL columns. SEND_SCOP "1" takes every open user of the
        // whole company tree. Otherwise exactly one of the seven non-empty combinations of org,
        // post and level applies. If all three are empty, the result is an empty list. Org and
        // post results are merged as a union, and a level combined with either filters the merged
        // list.
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP");
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
        ArrayList<String> userList = new ArrayList<>();
        if ("1".equals(sendType)) {
            System.err.println("发送全集团=====>" + instanceById.getTitle());
            userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);


        } else {
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送组织/岗位/职级=====>" + instanceById.getTitle());
                // Example: org yields [u1,u2], post adds u3 giving [u1,u2,u3] with u2 not
                // repeated, and level ranks matching u3 and u4 leave [u3], because sendLevel keeps
                // only users already listed. sendPost appends to sendOrgList in place.
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                ArrayList<String> sendPostList = sendPost(post, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendLevel(level, sendPostList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                System.err.println("发送组织/岗位=====>" + instanceById.getTitle());
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = sendPost(post, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送组织/职级=====>" + instanceById.getTitle());
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            // With no org the post step starts from the empty list, so post users form the base
            // that the level then filters.
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送岗位/职级=====>" + instanceById.getTitle());
                ArrayList<String> sendPostList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendLevel(level, sendPostList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)) {
                System.err.println("发送组织=====>" + instanceById.getTitle());
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
            }
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                System.err.println("发送岗位=====>" + instanceById.getTitle());
                userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            // Level alone uses sendLevel2, which returns every user of the given ranks; sendLevel
            // would return nothing here because the starting list is empty.
            if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送职级=====>" + instanceById.getTitle());
                userList = sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
        }
        return userList;
    }

    /**
     * 添加组织下的信息
     *
     * @param org1
     * @param userList
     * @param instanceById
     * @param bo_act_coe_publish1
     * @param jsonObject
     * @param sendType
     * @return
     */
    public ArrayList<String> sendOrg(String org1, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject, String sendType
    ) {
//        判空
        String processid = instanceById.getId();
        // When an org list is given or the scope is the whole company, userList is replaced by a
        // fresh list from getUser, its old contents discarded rather than merged; otherwise the
        // incoming list is returned unchanged.
        if (StringUtils.isNotEmpty(org1) || "1".equals(sendType)) {
            long startTime = System.currentTimeMillis();
            userList = getUser(jsonObject, org1, sendType, processid);
            long startTime1 = System.currentTimeMillis();
        }
        return userList;
    }

    /**
     * 添加岗位下的信息
     *
     * @param post
     * @param userList
     * @param instanceById
     * @param bo_act_coe_publish1
     * @param jsonObject
     * @return
     */
    public ArrayList<String> sendPost(String post, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1,
                                      JSONObject jsonObject
    ) {

        String processid = instanceById.getId();
        // Appends to userList, in place and without duplicates, every ORGUSER user whose
        // POSITION_NO matches one of the comma-separated post ids and whose userno is set, then
        // returns the same list object.
        if (StringUtils.isNotEmpty(post)) {
            String postss = "";
            // One placeholder per post id keeps the ids as bound parameters: "p1,p2,p3" gives IN
            // (?,?,?) and a single id gives IN (?).
            String[] posts = post.split(",");
            if (posts.length == 1) {
                postss = "?";
            } else {
                postss = StringUtils.repeat("?,", posts.length - 1) + "?";
            }
            //            通过岗位id获取用户列表
            String sql = "select * from ORGUSER where POSITION_NO in (" + postss + ") and userno is not null";
            List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
            for (RowMap bo : maps1
            ) {
                String userId = bo.getString("USERID");
//                判断是否有这个人
                if (!userList.contains(userId)) {
                    userList.add(userId);
                }
            }
        }
        return userList;
    }

    /**
     * 添加职级下的信息
     *
     * @param level
     * @param userList
     * @param instanceById
     * @param bo_act_coe_publish1
     * @param jsonObject
     * @return
     */
    public ArrayList<String> sendLevel(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject
    ) {
        String processid = instanceById.getId();
        // Returns a new list of users whose ORGUSER.EXT2 matches one of the comma-separated level
        // values and who are already in userList. The result follows the query's row order, not
        // userList's. An empty level gives an empty list.
        ArrayList<String> userList_level = new ArrayList<>();
        if (StringUtils.isNotEmpty(level)) {
            String rankss = "";
            String[] ranks = level.split(",");
            if (ranks.length == 1) {
                rankss = "?";
            } else {
                rankss = StringUtils.repeat("?,", ranks.length - 1) + "?";
            }

            String sql2 = "select * from ORGUSER where EXT2 in (" + rankss + ") and userno is not null";
            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
            for (RowMap bo : maps2
            ) {
                String userId = bo.getString("USERID");
                if (userList.contains(userId)) {
                    userList_level.add(userId);
                }
            }
        }
        return userList_level;
    }

    public ArrayList<String> sendLevel2(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject
    ) {
        String processid = instanceById.getId();
        // Same rank query as sendLevel without the membership test, so every matching user is
        // returned.
        ArrayList<String> userList_level = new ArrayList<>();
        if (StringUtils.isNotEmpty(level)) {
            String rankss = "";
            String[] ranks = level.split(",");
            if (ranks.length == 1) {
                rankss = "?";
            } else {
                rankss = StringUtils.repeat("?,", ranks.length - 1) + "?";
            }

            String sql2 = "select * from ORGUSER where EXT2 in (" + rankss + ") and userno is not null";
            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
            for (RowMap bo : maps2
            ) {
                String userId = bo.getString("USERID");
                userList_level.add(userId);

            }
        }
        return userList_level;
    }

    /**
     * 判断重复
     *
     * @param jsonObject 需传递的数据
     * @param depIds     部门的ID
     * @param sendType   发送范围
     * @param processid  流程的ID
     * @return
     */
    public ArrayList<String> getUser(JSONObject jsonObject, String depIds, String sendType, String processid) {
        // Collects open users of the selected departments and all open sub-departments, in visit
        // order without duplicates. The whole-company scope walks the departments the org API
        // returns for a fixed company id, skipping closed ones and one fixed department id.
        // Otherwise it walks each comma-separated id in depIds. arr_test receives the same ids as
        // arr; only arr is returned.
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<String> arr_test = new ArrayList<>();
        if ("1".equals(sendType)) {
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");
            for (DepartmentModel departmentModel : departmentsByCompanyId
            ) {
                String id = departmentModel.getId();
                //如果部门关闭则跳过
                if (departmentModel.isClosed() || "e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id)) {
                    continue;
                }
                getUserList(jsonObject, arr_test, arr, id, processid);
            }
        } else {
            // Explicit department ids are not tested for isClosed here; a closed one still
            // contributes its open direct users, but getSubDepartments skips its subtree.
            if (UtilString.isNotEmpty(depIds)) {
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(jsonObject, arr_test, arr, depId, processid);
                }

            }
        }
        return arr;
    }

    /**
     * 获取本级部门下的人员
     *
     * @param jsonObject   需传递的数据
     * @param arr          存放数据的容器
     * @param departmentId 部门ID
     * @param processid    流程ID
     */
    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, String departmentId, String processid) {
        //单层查询人员
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
        // Direct users of departmentId come first; a uid already in arr is skipped, so a user in
        // several departments is listed once, at the first department visited.
        for (UserModel userModel : userModelList
        ) {
            if (!userModel.isClosed()) {
                //判断是否重复
                String uid = userModel.getUID();
                if (!arr.contains(uid)) {
                    arr_test.add(uid);
                    arr.add(userModel.getUID());
                }
            }
        }
        //判断是有子部门
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        // At this level the model's cached flag decides whether to descend; deeper levels ask
        // isExistSubDepartment instead.
        if (departmentById.isExistSubModelOfCache()) {
            getSubDepartments(jsonObject, arr_test, arr, departmentById, processid);
        }
    }

    /**
     * 递归获取自部门的人员信息
     *
     * @param jsonObject         需传递的数据
     * @param arr                存放数据的容器
     * @param departmentByIdTest 部门的model 便于判断是否有子部门
     * @param processid          流程的ID
     */
    public void getSubDepartments(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, DepartmentModel departmentByIdTest, String processid) {
        // Depth-first walk below departmentByIdTest: each open child's open users are appended to
        // arr and arr_test unless already present, then the walk descends into that child when it
        // has sub-departments. A closed department is not entered, so its whole subtree is
        // skipped.
        if (!departmentByIdTest.isClosed()) {
            //获取子部门
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentByIdTest.getId());
            for (DepartmentModel departmentModel : subDepartments
            ) {
                if (!departmentModel.isClosed()) {
                    //获取子部门的ID
                    String id = departmentModel.getId();
                    //子部门下的人员

                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
                    for (UserModel userModel : userModelList
                    ) {
                        if (!userModel.isClosed()) {
                            String uid = userModel.getUID();
                            if (!arr.contains(uid)) {
                                arr_test.add(uid);
                                arr.add(uid);
                            }
                        }
                    }
                    //递归
                    boolean existSubDepartment = SDK.getORGAPI().isExistSubDepartment(id);
                    if (existSubDepartment) {
                        getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id), processid);
                    }

                }
            }
        }
    }

    /**
     * 记录发送时日志
     *
     * @param processExecutionContext
     * @param jsonObject
     * @param arr
     */
    public void createReadLog
    (ProcessExecutionContext processExecutionContext, JSONObject
            jsonObject, ArrayList<String> arr, long startTime, long endTimes) {
        // Writes a receipt for one OA send run: the triggering user, title, recipient count, the
        // number of org, post and level entries in the scope, and start, end and elapsed minutes.
        // The record is bound to a new instance of a fixed process definition owned by admin,
        // which is started and its first active task completed at once.
        BO bo_Read_log = new BO();
        bo_Read_log.set("USREID", processExecutionContext.getUserContext().getUID());
        bo_Read_log.set("DEPID", processExecutionContext.getUserContext().getDepartmentModel().getId());
        bo_Read_log.set("BUNAME", processExecutionContext.getUserContext().getUserModel().getExt4());
        bo_Read_log.set("TITLE", jsonObject.get("title"));
        bo_Read_log.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
        bo_Read_log.set("SENDNUM", arr.size());
        BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                .addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())
                .addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");

        // Scope counts are the number of comma-separated entries, e.g. "d1,d2,d3" gives 3; an
        // empty column leaves that count field unset.
        if (UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
            String[] resulr = SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
        }
        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if (UtilString.isNotEmpty(SEND_SCOPE_POST)) {
            String[] resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
        }
        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if (UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
            String[] resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
        }
        bo_Read_log.set("STARTTIMES", startTime);
        bo_Read_log.set("ENDTIMES", endTimes);
        // Integer division truncates to whole minutes, e.g. 150000 ms gives 2 followed by the
        // minute label.
        bo_Read_log.set("TIMECOUNT", ((endTimes - startTime) / 1000 / 60) + "分钟");

        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", jsonObject.get("title") + "成功发布回执单");
        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS", bo_Read_log, processInst, UserContext.fromUID("admin"));
        // Requires the started instance to have at least one active task; get(0) throws otherwise
        // and the exception reaches ProcessData's outer catch.
        TaskInstance taskInst = SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");
    }


    /**
     * Creates and publishes a knowledge card for a new-file row unless its repository row already
     * has one in EXT4. It creates the card via CreateKnwl, grants access, stores the id in EXT4
     * under the filters below, and uploads files through creadteFile. PUBLISHFILEID is appended to
     * filed whether or not a card is created; uid is a comma-separated user list for per-user
     * grants.
     */
    public void createKmsByNew(BO bo, String wsId, JSONArray filed, ProcessExecutionContext processExecutionContext, BO bo_act_coe_publish, String uid) {
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();
        String publishfileid = bo.getString("PUBLISHFILEID");
        filed.add(publishfileid);
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, publishfileid);
        // A non-empty EXT4 means the file already has a card, so nothing more is done and repeated
        // runs do not create duplicates.
        if (StringUtils.isEmpty(map.getString("EXT4"))) {


            //创建知识卡片
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);
            String level = "";
            // A PLVER containing .00 loses every zero after the dot, with 0 as fallback, e.g.
            // "2.00" becomes "2.0"; other values pass through, so "2.10" stays "2.10". The card
            // name is PLNAME, "V", then this label.
            if (map.getString("PLVER").contains(".00")) {
                String[] plvers = map.getString("PLVER").split("\\.");
                plvers[1] = plvers[1].replaceAll("0", "");
                if (plvers[1].isEmpty()) plvers[1] = "0";
                level = plvers[0] + "." + plvers[1];
            } else {
                level = map.getString("PLVER");
            }

            params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            // Cards get security level 0, comments and ratings on, online level 1, admin as
            // creator and a fixed far-future valid date; the call runs under the current user's
            // session.
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", processExecutionContext.getUserContext().getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);

            System.out.println("ro_create================" + ro_create);
            // The card id is read from the response data as a LinkedHashMap entry; if the call
            // returns no such map, the cast or the get throws, EXT4 stays empty and a later run
            // would try to create the card again.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            //发布范围
            JSONArray jsonArray1 = new JSONArray();
            // For SEND_SCOP "0", per-user grants come from uid when the org is empty or a post or
            // level is set. Per-department grants come from SEND_SCOPE_ORG only when the org is
            // the sole criterion. Any other scope grants every ORGDEPARTMENT row. Example: org
            // d1,d2 with no post or level gives two department entries.
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                if (!StringUtils.isNotEmpty(departId) || !StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) || !StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    // Duplicates in uid are removed through a HashSet, which also discards the
                    // original order; "u1,u2,u1" yields two user grants.
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    HashSet h = new HashSet(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
                    String[] strs = departId.split(",");
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            } else {
                // The whole-company grant adds every ORGDEPARTMENT row, closed or not, as a
                // department entry.
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
                for (RowMap depaid : select_id_from_orgdepartment
                ) {
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", id);
                    jsonArray1.add(jsonObjecta);
                }

            }

            // The grant result is not checked before EXT4 is written.
            AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
//        创建完成之后把知识ID加入到资产库表中
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  " +
                    "PLCATEGORY  = 'process'" +
                    "and PLMETHODID !='process.framework'" +
                    "                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"
                    + "               'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "               '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "               '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"
                    + "               '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"
                    + "               '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});

            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update);
            //文件上传
            creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_N", processExecutionContext.getUserContext(), cardId, "PUBLISHFILEID = ");
        }
    }

    /**
     * Replaces a changed file's card. The new version's EXT4 is cleared and a card is always
     * created for CHANGEDFILEIDNEW, with the same naming, grants, EXT4 update and uploads as
     * createKmsByNew. Then the old version's (CHANGEFILEID) card is withdrawn and its EXT4
     * cleared. Because of the initial clearing, running it twice for one row creates a second card
     * for the new version.
     */
    public void CreateKmsByupdate(BO bo, String wsId, JSONArray filed, ProcessExecutionContext processExecutionContext, BO bo_act_coe_publish, String uid) {
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();
        // The new version id is what goes into filed for the dashboard sync.
        String publishfileid = bo.getString("CHANGEDFILEIDNEW");
        filed.add(publishfileid);

        //清空新版本的知识ID
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});

        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, publishfileid);
        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);
            String level = "";
            if (map != null) {
                if (map.getString("PLVER").contains(".00")) {
                    String[] plvers = map.getString("PLVER").split("\\.");
                    plvers[1] = plvers[1].replaceAll("0", "");
                    if (plvers[1].isEmpty()) plvers[1] = "0";
                    level = plvers[0] + "." + plvers[1];
                } else {
                    level = map.getString("PLVER");
                }
            }

            params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", processExecutionContext.getUserContext().getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
            System.out.println("ro_create================" + ro_create);
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            //发布范围
            JSONArray jsonArray1 = new JSONArray();
            // Grant rules are the same as in createKmsByNew: per-user, per-org-department or every
            // department, depending on SEND_SCOP and which scope columns are filled.
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                if (!StringUtils.isNotEmpty(departId) || !StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) || !StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    HashSet h = new HashSet(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
                    String[] strs = departId.split(",");
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            } else {
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
                for (RowMap depaid : select_id_from_orgdepartment
                ) {
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", id);
                    jsonArray1.add(jsonObjecta);
                }

            }

            AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
//        创建完成之后把知识ID加入到资产库表中

            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  " +
                    "PLCATEGORY  = 'process'" +
                    "and PLMETHODID !='process.framework'" +
                    "                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"
                    + "               'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "               '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "               '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"
                    + "               '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"
                    + "               '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});

            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update1);
            //文件上传
            creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_C", processExecutionContext.getUserContext(), cardId, " CHANGEDFILEIDNEW=");
        }

        // The old version is withdrawn after the new card is in place, and also when the new-card
        // branch was skipped; withdrawal uses the current user's session.
        String publishfileid_old = bo.getString("CHANGEFILEID");
        String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map1 = DBSql.getMap(sql_c, publishfileid_old);
        if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
            CancelPublishKnwl(processExecutionContext.getProcessInstance(), processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
        }
    }

    public void createLog(ProcessInstance instanceById, String uids) {
        // Writes one BO_EU_PAL_SEND_LOG data row for the recipient uids, as passed from execute,
        // with the process creator, title, end time and the recipient's department id, position
        // name and Ext2 value; the row is created as admin.
        BO bo = new BO();
        bo.set("USREID", instanceById.getCreateUser());
        bo.set("TITLE", instanceById.getTitle());
        bo.set("SENDTIME", instanceById.getEndTime());
        bo.set("PROCESSID", instanceById.getId());
        bo.set("USERNAMES", uids);
        bo.set("DEPID", UserContext.fromUID(uids).getDepartmentModel().getId());
        bo.set("POSTNAME", UserContext.fromUID(uids).getUserModel().getPositionName());
        bo.set("BUNAME", UserContext.fromUID(uids).getUserModel().getExt2());
        SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));

    }

    /**
     * Sends each new-file row to EHSQ as its own one-element array. The payload holds task id,
     * name, version, author and author company taken from the task target. It also holds a release
     * scope, the main download URL, and the remaining record files and URLs. A failure inside
     * SendEHSQFile is printed and the next row is still sent; other exceptions leave the loop.
     */
    public void sendEHSQ(ProcessExecutionContext processExecutionContext, List<BO> bo_act_coe_publish_n) {
        for (BO bo : bo_act_coe_publish_n) {
            DownloadUtil downloadUtil = new DownloadUtil();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());
            OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();
            String publishfileid = bo.getString("PUBLISHFILEID");
            // Links are produced under the process creator's context and returned keyed by file
            // name in insertion order; the order matters because the first entry becomes the main
            // document below.
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getProcessInstance().getCreateUser()), bo.getString("TASKID"), publishfileid);

            jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
            jsonObject_ehsq.put("filename", bo.getString("PUBLISHFILENAME"));
            // filecode is a fixed value, and release and effective dates are both today's date in
            // yyyy-MM-dd.
            jsonObject_ehsq.put("filecode", "123456");
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
            RowMap map = DBSql.getMap(sql_n, publishfileid);
            jsonObject_ehsq.put("version", map.getString("PLVER"));
            jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
            jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
            jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());
            jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());
            jsonObject_ehsq.put("companycode", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());
            // Release scope defaults to a fixed department label. When a permission row exists for
            // this file name and PERMTYPE is not "1", the ORGPERM department names replace it,
            // each followed by a semicolon.
            jsonObject_ehsq.put("releasescope", "总部质量管理部");
            BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true)
                    .addQuery("PALNAME=", bo.getString("PUBLISHFILENAME"))
                    .detail();
            if (bo1 != null) {
                //发布部门不是全公司
                if (!bo1.getString("PERMTYPE").equals("1")) {
                    String departname = "";
                    String orgperm = bo1.getString("ORGPERM");
                    String placeholders = "";
                    String[] deptSplit = orgperm.split(",");
                    // The placeholder count follows the ORGPERM entries, e.g. "d1,d2" gives IN
                    // (?,?); a single id also ends as "?" because repeat with count 0 yields the
                    // empty string.
                    if (deptSplit.length == 1) {
                        placeholders = "?";

                    }
                    placeholders = StringUtils.repeat("?,", deptSplit.length - 1) + "?";
                    List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + placeholders + ")", (Object[]) deptSplit);
                    for (RowMap rowmas : maps
                    ) {
                        departname += rowmas.getString("DEPARTMENTNAME") + ";";
                    }
                    jsonObject_ehsq.put("releasescope", departname);
                }
            }
            System.out.println("任务办理者>>>>>>>>>>>" + processExecutionContext.getTaskInstance().getTarget());

            // A session for the task target is registered without a password and passed to
            // getzipURL together with the task id and file name.
            String sessionId = new SSOUtil().registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("PUBLISHFILENAME"));

            String recordfiles = "";
            String recordurls = "";
            Set<String> keys = downloadurl.keySet();
            // Each link is cut at /df and re-rooted under the fixed portal base, replacing its
            // original host and prefix; a link without /df makes indexOf return -1 and substring
            // throw.
            for (String key : keys) {
                recordfiles += key + ";";
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.portal.example:8088/portal/r" + cent_url;
                recordurls += fileDownurl + ";";
            }
            String new_name = "";
            // Example: keys A, B, C give recordfiles "A;B;C;", and skipping index 0 makes new_name
            // "B;C;", so the first file travels only as downloadurl and the rest as record files.
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; i++) {
                    new_name += split[i] + ";";
                }
            }

            String new_url = "";
            String[] urls = recordurls.split(";");
            // Splitting an empty string still gives one element, so this holds even with no links;
            // downloadurl is then the empty string.
            if (urls.length > 0) {
                // The regex removes the sid parameter but keeps the separator before it, e.g.
                // df?sid=S1&f=x becomes df?f=x and df?f=x&sid=S1 becomes df?f=x&.
                String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + urls[0]);
                jsonObject_ehsq.put("downloadurl", loadurl);
                for (int i = 1; i < urls.length; i++) {
                    String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");

                    new_url += data_url + ";";
                }
            }
            jsonObject_ehsq.put("recordfiles", new_name);
            jsonObject_ehsq.put("recordurls", new_url);
            jsonArray_EHSQ.add(jsonObject_ehsq);

            try {
                SendEHSQFile(jsonArray_EHSQ);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same EHSQ push as sendEHSQ for changed-file rows, using CHANGEDFILEIDNEW and
     * CHANGEDFILENAMENEW, with links produced under the task target rather than the process
     * creator. The version key is "verion". releasescope is set only when a permission row exists:
     * a fixed company label for PERMTYPE "1", otherwise the ORGPERM department names.
     */
    public void updateEHSQ(ProcessExecutionContext processExecutionContext, List<BO> bo_act_coe_publish_c) {
        // The download helper and date format are created once and shared by all rows here, unlike
        // in sendEHSQ.
        DownloadUtil downloadUtil = new DownloadUtil();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        for (BO bo : bo_act_coe_publish_c) {
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());
            OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();
            String publishfileid = bo.getString("CHANGEDFILEIDNEW");
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()), bo.getString("TASKID"), publishfileid);
            jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
            jsonObject_ehsq.put("filename", bo.getString("CHANGEDFILENAMENEW"));
            jsonObject_ehsq.put("filecode", "123456");
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
            RowMap map = DBSql.getMap(sql_n, publishfileid);
            jsonObject_ehsq.put("verion", map.getString("PLVER"));
            jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
            jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
            jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());
            jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());
            jsonObject_ehsq.put("companycode", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());

            // The permission row is looked up by this row's PUBLISHFILENAME value; without a match
            // releasescope is left out of the payload.
            BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true)
                    .addQuery("PALNAME=", bo.getString("PUBLISHFILENAME"))
                    .detail();
            if (bo1 != null) {
                //发布部门为全公司
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示范控股");
                } else {
                    String departname = "";
                    String orgperm = bo1.getString("ORGPERM");
                    String placeholders = "";
                    String[] deptSplit = orgperm.split(",");
                    if (deptSplit.length == 1) {
                        placeholders = "?";

                    }
                    placeholders = StringUtils.repeat("?,", deptSplit.length - 1) + "?";
                    List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + placeholders + ")", (Object[]) deptSplit);
                    for (RowMap rowmas : maps
                    ) {
                        departname += rowmas.getString("DEPARTMENTNAME") + ";";
                    }
                    jsonObject_ehsq.put("releasescope", departname);
                }
            }
            // As in sendEHSQ, a session for the task target is registered without a password and
            // passed to getzipURL.
            String sessionId = new SSOUtil().registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));

            // Name, link and sid handling below match sendEHSQ: the first link becomes downloadurl
            // and the rest fill recordfiles and recordurls.
            String recordfiles = "";
            String recordurls = "";
            Set<String> keys = downloadurl.keySet();
            for (String key : keys) {
                recordfiles += key + ";";
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.portal.example:8088/portal/r" + cent_url;
                recordurls += fileDownurl + ";";
            }
            String new_name = "";
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; i++) {
                    new_name += split[i] + ";";
                }
            }

            String new_url = "";
            String[] urls = recordurls.split(";");
            if (urls.length > 0) {
                String loadurl = urls[0].replaceAll("([?&])sid=[^&]*&?", "$1");
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + urls[0]);
                jsonObject_ehsq.put("downloadurl", loadurl);
                for (int i = 1; i < urls.length; i++) {
                    String data_url = urls[i].replaceAll("([?&])sid=[^&]*&?", "$1");

                    new_url += data_url + ";";
                }
            }
            jsonObject_ehsq.put("recordfiles", new_name);
            jsonObject_ehsq.put("recordurls", new_url);
            jsonArray_EHSQ.add(jsonObject_ehsq);

            // Each changed row is sent separately; a failed send is printed and the loop continues
            // with the next row.
            try {
                SendEHSQFile(jsonArray_EHSQ);
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }


}
