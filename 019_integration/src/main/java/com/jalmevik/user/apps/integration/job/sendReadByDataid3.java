/*
 * Sends read notices for a finished publish process and keeps knowledge-base links in step with
 * the published files. execute(processid, taskid) reads the publish form row and fills a JSON
 * payload. getSendList works out the recipients by joining sendOrg, sendPost and sendLevel over
 * the organisation tree. Each recipient is logged by createLog and posted by SendOARead as a SOAP
 * call, and every stopped file then has its linked knowledge cancelled and its EXT4 link cleared.
 * CreateKmsBynew and CreateKmsByUpdate chain the ASLP wrappers in a fixed order: create the
 * knowledge, grant access, write the card id into EXT4, then creadteFile, which ends with
 * PublishKnow. The BO_ACT_DATAID rows that SendOARead writes after a successful send are the
 * shared state here, and each recipient resolver skips users who already have a row for the
 * process, so a rerun does not notify them again.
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
import com.jalmevik.user.apps.app20250109170254.utils.HttpUtil;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.StringReader;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * Holds no fields, so each method works only from its arguments, the platform SDK and the
 * database.
 */
public class sendReadByDataid3 {

    /**
     * 发送流程待阅消息至OA，并清空停用文件在资产库中的扩展4字段
     *
     * @throws JobExecutionException
     */
    public void execute(String processid, String taskid) throws JobExecutionException {
        // Both instances are loaded before the try block, so an exception here reaches the caller
        // instead of being printed by the catch at the end.
        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processid);
        TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskid);
        String wsId = "";
        // Collects the repository ids of the stopped files in the loop below; the LinkedList
        // backing keeps them in the order they are added.
        JSONArray filed = new JSONArray(new LinkedList());
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // Everything from here on is inside one catch-all, so a failure in building the payload or
        // in the stop-file cleanup is printed and the method returns normally.
        try {
            // 电子文件查看地址
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
            // 文件查看地址（移动）
            String mobileurl = "https://bpm.corp.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
            // Formats the process start time to day precision for the payload's date field.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Timestamp processStartTime = instanceById.getStartTime();
            // Reads the single publish form row bound to this instance whose OPTIONTYPE is set;
            // its PROCESS_TITLE fills both title and remark.
            BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            String not_url = "/w?cmd=com.yili_process_page&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
            // Backed by a LinkedHashMap so that the serialized JSON placed in the SOAP body keeps
            // the keys in the order they are put below.
            JSONObject jsonObject = new JSONObject(new LinkedHashMap());
            jsonObject.put("action", "read");
            jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
            // The dept value is the number of the department that holds the task's target user,
            // not the number of a recipient's department.
            jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
            String target = taskInstance.getTarget();
            target = taskInstance.getTarget();
            jsonObject.put("user", target);
            jsonObject.put("date", sdf.format(processStartTime));
            jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
            jsonObject.put("status", "0");
            // dataid is the process instance id, and the service echoes it back per user in
            // SendOARead's response handling.
            jsonObject.put("dataid", instanceById.getId());
            jsonObject.put("pcurl", url);
            jsonObject.put("mobileurl", mobileurl);

            // Reads the same form row again, this time keyed by the processid argument; recipients
            // are worked out only when both the row and the instance exist.
            BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processid).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            if (bo_act_coe_publish1 != null && instanceById != null) {
                // getSendList returns only users who have no BO_ACT_DATAID row for this process
                // yet, so users notified by an earlier run are left out.
                ArrayList<String> sendList = getSendList(instanceById, bo_act_coe_publish1, jsonObject);
                System.err.println(instanceById.getTitle() + "待发送人员列表====>" + sendList);
                // Each recipient gets its own try block, so one failed log or send is printed and
                // the loop goes on with the next user.
                for (String uid : sendList) {
                    try {
                        // The send-log row is written before the SOAP call, so a user who fails to
                        // send still has a log row.
                        createLog(instanceById, uid);
                        long startTime = System.currentTimeMillis();
                        // SendOARead writes this user's id into the shared jsonObject, so the
                        // payload is changed on every pass of the loop.
                        SendOARead(jsonObject, instanceById, uid);
                    } catch (Exception e) {
                        System.err.println(instanceById.getTitle() + "待阅发送异常:" + uid);
                        e.printStackTrace();
                    }
                }
            }
            // Loads the detail rows of the three child tables bound to this instance; only the
            // rows of the S table are acted on below.
            List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", instanceById.getId()).list();
            List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", instanceById.getId()).list();
            List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", instanceById.getId()).list();
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray jsonArray = new JSONArray();
            int m = 0;

            for (BO bo : bo_act_coe_publish_n) {
            }
            for (BO bo : bo_act_coe_publish_c) {
            }
            // Each S row names a stopped file through STOPFILEID.
            for (BO bo : bo_act_coe_publish_s) {
                String publishfileid_stop = bo.getString("STOPFILEID");
                //添加停用文件id
                filed.add(publishfileid_stop);
                String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                // Loads the repository row of the stopped file; its EXT4 holds the knowledge card
                // id that CreateKmsBynew or CreateKmsByUpdate stored there.
                RowMap map1 = DBSql.getMap(sql_s, new Object[]{publishfileid_stop});
                // Publication is cancelled while the card id can still be read, and only then is
                // EXT4 cleared, so the file no longer points at withdrawn knowledge.
                if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
                    // The cancel call runs under the session of the process creator.
                    CancelPublishKnwl(instanceById, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map1.getString("EXT4"));
                    // 更新资产库中手册的扩展4字段
                    DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                }

            }
        } catch (Exception e) {
            // Only prints the stack trace; nothing is reported back to the caller.
            e.printStackTrace();
        }
    }


    /**
     * Attaches files to an existing knowledge card. It finds the repository row linked to cardId,
     * attaches the generated output document if the publish row has one, then attaches each
     * non-XML model attachment through the CreateFile ASLP, and finally publishes the card through
     * PublishKnow. With an empty cardId it does nothing.
     */
    public void creadteFile(ProcessInstance processInstance, String bo_name, UserContext userContext, String cardId,String fileid) {
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        // 如果知识id为空则直接跳过不走这样的逻辑

        if (StringUtils.isNotEmpty(cardId)) {
            // Reverse lookup from the card id to the repository row; this works only after the
            // caller has written cardId into EXT4.
            String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
            // The next query adds the fileid fragment in front of the placeholder, so
            // "PUBLISHFILEID = " gives "where PUBLISHFILEID =  ?" bound to this repository row's
            // ID, which finds the publish row of that file.
            RowMap  map = DBSql.getMap(sql_ext4, new Object[]{cardId});
            System.out.println("maps======>>>>>>>" + map);
            System.out.println("fileid==》》》》" + fileid);
            System.out.println("id==》》》》" + map.getString("ID"));
            // fileid 为 "字段名=" 形式的条件片段
            RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where " + fileid + " ?", new Object[]{map.getString("ID")});
            //有电子文件再去存入流程手册，没有电子文件则跳过
            if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {

                // 获取电子文件信息
                OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
                // With no output task report for TASKID, the document step is skipped and the
                // method moves on to the model attachments.
                if (model != null) {

                    System.out.println("pdel============" + model);
                    OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                    System.out.println("dajadfas======" + appProfile);
                    if (appProfile == null) {
                        // A missing output profile throws out of the method, so the
                        // model-attachment step and PublishKnow are not reached.
                        throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                    }

                    // 获取分类插件信息
                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                    // The document context needs the "output" repository profile of the output
                    // app; without it the method also throws.
                    if (dcProfile == null) {
                        throw new AWSException("Not Find DCProfile! repositoryName=" + "output");
                    }
                    String sql_lever = "";
                    // The version is read from the new file's id for the N table and from the
                    // changed file's new id for the C table; for any other table name the SQL
                    // stays empty.
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("PUBLISHFILEID") + "'";
                    } else if(bo_name.equals("BO_ACT_COE_PUBLISH_C")){
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("CHANGEDFILEIDNEW") + "'";
                    }
                    String lever = DBSql.getString(sql_lever);
                    System.out.println("版本号：：：：：：：：：：：：" + lever);
                    // Normalises the version used in the file name: a one-character value such as
                    // "3" becomes "3.0", and every other value, including a five-character one
                    // ending in 0, is kept as read.
                    if (lever.length()==5 && lever.substring(4).equals("0")){
                        String substring = lever.substring(0, 3);
                    }else if (lever.length()==1){
                        lever = lever + ".0";
                    }
                    // 创建文件数据库记录
                    String filename = "";
                    // The file name comes from the new-file name column for N rows and from the
                    // changed-file name column for C rows.
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        filename = rowMap.getString("PUBLISHFILENAME");
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        filename = rowMap.getString("CHANGEDFILENAMENEW");
                    }
                    // Points the document context at the output task's workspace and TASKID, with
                    // a name like "Name_3.0.doc" built from the name, an underscore, the version
                    // and the .doc suffix.
                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename+"_"+lever+".doc");
                    Map params = new HashMap();
                    params.put("cardId", cardId);
                    params.put("sid", userContext.getSessionId());
                    params.put("dc", dcContext);
                    AppAPI appAPI = SDK.getAppAPI();
                    // CreateFile runs in the app context of the process's app, with the card id,
                    // the caller's session id and the document context.
                    ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                    System.out.println("流程手册的存入=================" + ro);
                }
            }
            // 创建流程模型文件
            String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            // Picks the repository row with this ID unless its method is process.framework; the
            // attachment query inside the loop uses the same ID, so the loop body does not depend
            // on the row it iterates.
            List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});
            for (RowMap bo : rows) {
                // One parameter map is shared by all attachments, and only its dc entry is
                // replaced for each file.
                Map paramss = new HashMap();
                paramss.put("cardId", cardId);
                paramss.put("sid", userContext.getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= ?)";
                List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});
                // 在获取流程模型的附件信息
                for (RowMap row : maps) {
                    System.out.println("附件名称>>>>>>" + row.getString("FILENAME"));
                    // Attachments whose file name contains ".xml" are skipped; every other
                    // attachment is sent to CreateFile.
                    if (!row.getString("FILENAME").contains(".xml")) {
                        // 开始针对每个附件创建
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        // UpfileWeb builds the document context from the type, file name,
                        // repository id and shape id copied from the attachment row.
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        paramss.put("dc", dcContexts);
                        AppAPI appAPIs = SDK.getAppAPI();
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                        System.out.println("流程模型附件的生成=============" + ros);
                    }
                }
            }
            // Publishing failures are printed and swallowed, so the files already created stay in
            // place and the caller goes on.
            try {
                PublishKnow(processInstance, userContext, cardId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Publishes knowledge id under the directory knowledge of its parent. It finds the EXT4 card
     * ids of the parent rows of every repository row linked to id, turns them into a dimension
     * array and calls the PublishKnwl ASLP with that array and a one-item knowledge array.
     */
    public void PublishKnow(ProcessInstance processInstance, UserContext userContext, String id) {
        //查询该知识的目录分类知识
        String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
        // The subquery finds the rows linked to this card id, and the outer query returns the EXT4
        // of their parent rows.
        List<RowMap> maps = DBSql.getMaps(sql, new Object[]{id});
        String ids = "";
        // Builds a comma list with a trailing comma, e.g. parents k1 and k2 give "k1,k2,", and
        // split drops the trailing empty part and yields [k1, k2].
        for (RowMap rowmap : maps) {
            ids = ids + rowmap.getString("EXT4") + ",";
        }
        // 发布这些知识
        String deptSplit_id = ids;
        // With no parent rows ids is empty, and splitting "" gives one empty string, so the
        // dimension array then holds [""] rather than being empty.
        String[] deptSplit_id2 = deptSplit_id.split(",");
        JSONArray jsonArray = new JSONArray();

        for (String id_names : deptSplit_id2) {
            jsonArray.add(id_names);
        }
        // Appending a comma and splitting gives the single element [id], unless id itself holds
        // commas, in which case each part becomes an entry.
        String deptsplit_das = id + ",";
        String[] deptSplit_das = deptsplit_das.split(",");
        JSONArray jsonArray_das = new JSONArray();

        for (String das : deptSplit_das) {
            jsonArray_das.add(das);
        }
        if (!jsonArray_das.isEmpty() && !jsonArray.isEmpty()) {
            String sourceAppId = processInstance.getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
            Map params = new HashMap();
            // Both arrays are passed as JSON text, whereas AddKnwlAC passes its JSONArray object
            // as it is.
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());

            AppAPI appAPI = SDK.getAppAPI();
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            System.out.println("知识发布============" + ro);

        }

    }


    //取消知识发布
    public boolean CancelPublishKnwl(ProcessInstance processInstance, String sid, String knwlId) {
        // The ASLP runs in the app context of the process's app; the return value is the ok flag
        // of the response.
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


    // 调用ASLP推送文件至待阅
    public boolean execute(ProcessExecutionContext ctx, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany,
                           String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {
        // Forwards the file attributes unchanged to the PushFileToXpage ASLP in the context of the
        // process's app and returns whether the response is ok.
        String sourceAppId = ctx.getProcessInstance().getAppId();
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

    // 给知识添加权限
    public boolean AddKnwlAC(ProcessInstance processInstance, JSONArray jsonArray, String sid, String knwlId) {
        // Grants access on knowledge knwlId; each acList entry carries assignmentType
        // ("department" or "user") and assignmentId, as CreateKmsBynew and CreateKmsByUpdate build
        // it.
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
        Map params = new HashMap();

        params.put("acList", jsonArray);
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);

        return ro.isOk();
    }

    // 调用ASLP同步文件属性
    public boolean AttrSynAslp(ProcessInstance processInstance, String wsId, JSONArray fileId) {
        System.out.println("");
        // Passes the workspace id and the file id array to the AttrSynAslp ASLP and returns the ok
        // flag of the response.
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map params = new HashMap();

        params.put("wsId", wsId);
        params.put("fileId", fileId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ro>>>>>>>>>>>>>" + ro);
        return ro.isOk();
    }

    //OA 待阅云平台接口
    public void SendOARead(JSONObject jsonObject, ProcessInstance processInstance, String userId) throws DocumentException {
        // Posts one user's read notice as a SOAP envelope to the endpoint in the readurl app
        // property. A reply with status "false" records the user in BO_EU_READ_COUNT; any other
        // reply stores one BO_ACT_DATAID row per returned user, and those rows are what stops
        // later runs from notifying the same user again.
        System.err.println(processInstance.getTitle() + "开始发送:" + userId);
        // A blank user id returns without a call and without writing anything.
        if ("".equals(userId) || UtilString.isEmpty(userId)) {
            return;
        }
        // Overwrites userList on the payload shared by the calling loop, so each envelope names
        // only the current user.
        jsonObject.put("userList", userId);
        // The whole JSON payload is placed as text inside a CDATA section of the in0 element, so
        // the service receives it unescaped.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa.example\">\n" + "   <soapenv:Header/>" + "   <soapenv:Body>" + "      <web:service>" + "         <web:in0><![CDATA[" + jsonObject + "]]>" + "         </web:in0>" + "      </web:service>" + "   </soapenv:Body>" + "</soapenv:Envelope>";
        System.out.println("xmlStr>>>>>>>>" + xmlStr);
        // The endpoint is read from the integration app's properties on every call.
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");

        // 禁止DOCTYPE，防止外部实体注入
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // A parser that rejects the feature is reported as a DocumentException, the same
            // checked type the parse below throws.
            throw new DocumentException(e);
        }
        // A reply that is not well-formed XML makes read throw, and execute's per-user catch
        // prints it.
        Document document = reader.read(new StringReader(postSoap));
        Element rootElement = document.getRootElement();
        System.out.println("rootElement>>>>>>" + rootElement);
        // Walks Envelope > Body > serviceResponse > out by element name; if any step is missing,
        // element returns null and the next call throws.
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        // The text of out is itself JSON with a status field and a data field.
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");

        String status = jsonObject1.getString("status");
        System.out.println("状态是什么》》》》》》》》》》》" + status);
        // Only the exact string "false" counts as a failure; any other status, including a missing
        // one, takes the success branch.
        if ("false".equals(status)) {
            System.out.println(processInstance.getTitle() + "待阅推送失败：" + userId);
            try {
                // The failure row holds the title, the user id and the user's department id, and
                // any error while writing it is swallowed.
                BO bo = new BO();
                bo.set("TITLE", processInstance.getTitle());
                bo.set("NAME", userId);
                bo.set("DEPNAME", SDK.getORGAPI().getUser(userId).getDepartmentId());
                SDK.getBOAPI().create("BO_EU_READ_COUNT", bo, processInstance.getId(), processInstance.getCreateUser());
            } catch (Exception e) {

            }

        } else {
            System.out.println(processInstance.getTitle() + "待阅推送成功：" + userId);

            // data is expected to be a JSON array of objects that each carry user and dataid.
            JSONArray resultArray = JSONObject.parseArray(datas);

            for (int j = 0; j < resultArray.size(); j++) {
                JSONObject jsonObject2 = resultArray.getJSONObject(j);
                // A missing user or dataid key makes toString throw, which ends the method part
                // way through the array.
                String user = jsonObject2.get("user").toString(); // 获取key的值
                String dataid = jsonObject2.get("dataid").toString(); // 获取key的值
                BO bo = new BO();
                bo.set("TITLE", processInstance.getTitle());
                bo.set("PROCESSID", processInstance.getId());
                bo.set("USER_ID", user);
                bo.set("DATAID", dataid);
                bo.set("RESULT", status);
                // Each row ties the process id to a notified user, and getUserList,
                // getSubDepartments, sendPost and sendLevel all check these rows before adding a
                // user.
                SDK.getBOAPI().create("BO_ACT_DATAID", bo, processInstance.getId(), processInstance.getCreateUser());
            }
        }
    }

    /**
     * Sends the given array to the endpoint in the EHSQUrl property, with an AES token made from
     * the system name and the current time, and returns the raw response text.
     */
    public String SendEHSQFile (JSONArray jsonArray) throws Exception {
        System.out.println("===jsonArray===" + jsonArray);
        //创建秘钥工具类
        AesUtil aesUtil = new AesUtil();
        // The system name, AES key and endpoint are all read from the integration app's
        // properties.
        String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
        String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
        String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        // Removing "-", " " and ":" from the "yyyy-MM-dd HH:mm:ss" text leaves a 14-digit
        // yyyyMMddHHmmss string.
        String s1 = date.replaceAll("-", "");
        String s2 = s1.replaceAll(" ", "");
        String times = s2.replaceAll(":", "");
        System.out.println("时间>>>>>>>>>>>>" + times);
        // The plain token text is the system name, then "##", then the compact time, and it is
        // encrypted with the configured key.
        String data = system + "##" + times;
        //加密
        String encrypt = AesUtil.encrypt(data, AES);
        //发送前数据拼接
        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
        jsonObject.put("system", system);
        jsonObject.put("token", encrypt);
        // The caller's array is sent as infos without change.
        jsonObject.put("infos", jsonArray);
        //发送请求
        HttpUtil httpUtil = new HttpUtil();
        // 日志中不输出token
        System.out.println("jsonobject>>>>>>>>>>>>>>>>>>>" + jsonArray);
        // The response is only printed and returned; the method does not check it.
        String s = httpUtil.sendPost(jsonObject, EHSQUrl);
        System.out.println("发送到EHSQ是否是正确的>>>>>>>>>" + s);
        return s;
    }

    /**
     * Chooses the recipients from the publish row's scope fields. SEND_SCOP "1" means every user
     * of the company tree. Otherwise org, post and level combine so that org and post add users
     * and level filters them down. Users who already have a BO_ACT_DATAID row for the process are
     * always excluded.
     */
    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP");
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");

        ArrayList<String> userList = new ArrayList<>();

        // Whole-company mode ignores post and level and collects users only through the department
        // tree.
        if ("1".equals(sendType)) {
            System.err.println("发送全集团=====>" + instanceById.getTitle());
            //根据部门获取人员
            userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
        } else if (!UtilString.isNotEmpty(org) || !UtilString.isNotEmpty(post) || !UtilString.isNotEmpty(level)) {
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)) {
                System.err.println("发送组织=====>" + instanceById.getTitle());
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
            }
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                System.err.println("发送岗位=====>" + instanceById.getTitle());
                userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送职级=====>" + instanceById.getTitle());
                //先获取全集团人员，再根据职级筛选
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, "1");
                userList = sendLevel(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                System.err.println("发送组织/岗位=====>" + instanceById.getTitle());
                //根据部门获取人员
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                // sendPost appends post holders who are not in the list yet, so the result is the
                // union of the org users and the post users.
                userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);

            }
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送组织/职级=====>" + instanceById.getTitle());
                //根据部门获取到人员之后根据职级去获取人员
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                // sendLevel returns only users who are already in the list and hold one of the
                // ranks, so the result is the intersection.
                userList = sendLevel(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                System.err.println("发送岗位/职级=====>" + instanceById.getTitle());
                //根据岗位获取到人员之后,根据职级去获取人员,获取岗位的人员
                userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
                //根据岗位人员判断职级
                userList = sendLevel(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
        } else {
            // Reached only when org, post and level are all non-empty: the union of the org and
            // post users, then narrowed by rank.
            System.err.println("发送组织/岗位/职级=====>" + instanceById.getTitle());
            //先根据部门获取人员
            userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
            //追加岗位下的人员
            userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
            //再去获取职级获取人员与组织和岗位的人员取交集
            userList = sendLevel(level, userList, instanceById, bo_act_coe_publish1, jsonObject);

        }
        return userList;
    }

    /**
     * Replaces the given list with getUser's result instead of merging into it; each caller calls
     * it first, on the empty list, so nothing is lost. With an empty org and a type other than
     * "1", the list comes back unchanged.
     */
    public ArrayList<String> sendOrg(String org1, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject, String sendType) {
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(org1) || "1".equals(sendType)) {
            // 获取部门下的所有人员
            long startTime = System.currentTimeMillis();
            userList = getUser(jsonObject, org1, sendType, processid);
            long endTimes = System.currentTimeMillis();
            // Logs the elapsed time in whole seconds by integer division, e.g. 2500 ms logs as 2.
            System.out.println(instanceById.getTitle() + "_根据部门获取人员用时===>" + (endTimes - startTime) / 1000);
        }
        return userList;
    }

    /**
     * Appends the users whose POSITION_NO is in the comma list post, skipping users already listed
     * or already notified for this process; an empty post leaves the list unchanged.
     */
    public ArrayList<String> sendPost(String post, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(post)) {
            String[] posts = post.split(",");
            String postss = "";
            // Builds one placeholder per post, e.g. three posts give repeat("?,", 2) + "?" =
            // "?,?,?"; one post gives "?", the same thing the formula would give.
            if (posts.length == 1) {
                postss = "?";
            } else {
                postss = StringUtils.repeat("?,", posts.length - 1) + "?";
            }
            String sql = "select * from ORGUSER where POSITION_NO in (" + postss + ") and userno is not null";
            // The cast passes the split strings as the bind values, one for each placeholder.
            List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
            for (RowMap rowMap : maps1) {
                String userId = rowMap.getString("USERID");
                RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, userId});
                if (!userList.contains(userId) && map == null) {
                    userList.add(userId);
                }
            }
        }

        return userList;
    }

    /**
     * Returns a new list holding only users whose EXT2 rank is in level, who are in the given list
     * and who are not notified yet. An empty level returns an empty list, and every caller passes
     * a non-empty level.
     */
    public ArrayList<String> sendLevel(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        ArrayList<String> userList_level = new ArrayList<>();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");
            String rankss = "";
            if (ranks.length == 1) {
                rankss = "?";
            } else {
                rankss = StringUtils.repeat("?,", ranks.length - 1) + "?";
            }
            // Placeholders are built the same way as in sendPost, one per rank value.
            String sql2 = "select * from ORGUSER where EXT2 in (" + rankss + ") and userno is not null";
            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
            for (RowMap rowMap : maps2) {
                String userId = rowMap.getString("USERID");
                RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, userId});
                if (userList.contains(userId) && map == null) {
                    userList_level.add(userId);
                }
            }
        }
        return userList_level;
    }

    /**
     * Collects the users to notify into arr and every open user it meets that was not yet in arr
     * into arr_test, which serves only for the count in the logs. Type "1" walks every department
     * returned for the fixed company id, leaving out closed ones and two fixed ids; otherwise it
     * walks each id in the comma list depIds.
     */
    public ArrayList<String> getUser(JSONObject jsonObject, String depIds, String sendType, String processid) {

        ArrayList<String> arr = new ArrayList<>();

        // 全集团可用部门逻辑，排除法

        ArrayList<String> arr_test = new ArrayList<>();

        // 逻辑判断
        if ("1".equals(sendType)) {
            // 先获取部门的id
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");

            // Each department's subtree is walked by getUserList, so a user who appears in more
            // than one department is still added to arr only once.
            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                String id = departmentModel.getId();

                if (!departmentModel.isClosed() && !"e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id) && !"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id)) {

                    // 获取本组织下的所有人员
                    getUserList(jsonObject, arr_test, arr, id, processid);

                }
            }
        } else {
            // 循环部门数据
            if (UtilString.isNotEmpty(depIds)) {
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(jsonObject, arr_test, arr, depId, processid);
                }
            }
        }

        // The instance is looked up again only to label these log lines.
        System.err.println(SDK.getProcessAPI().getInstanceById(processid) + "_得到的总人数为：" + arr_test.size());
        System.err.println(SDK.getProcessAPI().getInstanceById(processid) + "_得到的过滤后的人数为：" + arr.size());
        return arr;
    }

    /**
     * Adds the open users of one department and then walks its subdepartments; arr is shared
     * across all calls, so its contains check keeps the result free of duplicates.
     */
    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, String departmentId, String processid) {
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);

        for (UserModel userModel : userModelList) {
            if (!userModel.isClosed()) {
                String uid = userModel.getUID();
                // A user left out because of an existing BO_ACT_DATAID row never enters arr, so
                // that user is added to arr_test again in every department where they appear.
                if (!arr.contains(uid)) {
                    arr_test.add(uid);
                    RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, uid});
                    if (map == null) {
                        System.err.println("发送人员======>" + uid);
                        arr.add(userModel.getUID());
                    }
                }

            }
        }

        // 递归
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);

        // Subdepartments are walked only when the department model reports a cached submodel.
        if (departmentById.isExistSubModelOfCache()) {
            getSubDepartments(jsonObject, arr_test, arr, departmentById, processid);

        }
    }

    /**
     * Walks the subdepartments of an open department depth first, adding their open users in the
     * same way as getUserList. A closed department stops the walk of its whole subtree, and the
     * recursion depth equals the depth of the tree.
     */
    public void getSubDepartments(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, DepartmentModel departmentById, String processid) {
        if (!departmentById.isClosed()) {
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());

            for (DepartmentModel departmentModel : subDepartments) {
                if (!departmentModel.isClosed()) {
                    String id = departmentModel.getId();
                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);

                    for (UserModel userModel : userModelList) {
                        if (!userModel.isClosed()) {
                            String uid = userModel.getUID();
                            if (!arr.contains(uid)) {
                                arr_test.add(uid);
                                RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, uid});
                                if (map == null) {
                                    arr.add(uid);
                                    System.err.println(SDK.getProcessAPI().getInstanceById(processid) + "_发送人员======>" + uid);
                                }
                            }
                        }
                    }
                    // 递归
                    if (SDK.getORGAPI().isExistSubDepartment(id)) {
                        // The department is loaded again by id so that the recursive call can
                        // check whether it is closed.
                        getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id), processid);
                    }
                }
            }
        }
    }

    /**
     * Publishes a changed file as new knowledge: it creates a knowledge card for the new version,
     * grants access by send scope, links the card through EXT4 and creates its files. It then
     * cancels the old version's knowledge and clears the old EXT4. The wsId argument is reassigned
     * only locally, while filed is the caller's array and gets the new file id.
     */
    public void CreateKmsByUpdate(BO bo, String wsId, JSONArray filed, ProcessInstance instanceById, BO bo_act_coe_publish, String uid) {
        // 创建知识
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        // The output task report must exist, because its workspace id is read here.
        wsId = model.getWsId();

        String publishfileid = bo.getString("CHANGEDFILEIDNEW");
        //添加发布文件id
        filed.add(publishfileid);
        //将该文件的扩展4字段置空
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
        // 查询发布知识
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});

        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);

            //PLVER含有.00时去掉版本号中的点和零，否则保持原样
            String level = "";
            // A version containing ".00" loses its zeros, e.g. "2.00" splits into ["2","00"] and
            // becomes "2", so the name ends in "V2"; "1.10" stays as it is and gives "V1.10".
            if (map != null) {
                if (map.getString("PLVER").contains(".00")) {
                    String[] plvers = map.getString("PLVER").split("\\.");
                    plvers[1] = plvers[1].replaceAll("0", "");
                    level = plvers[0] + plvers[1];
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
            // The knowledge is created under the session of the process creator.
            params_create.put("sid", UserContext.fromUID(instanceById.getCreateUser()).getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(instanceById.getAppId()), aslps_create, params_create);
            System.out.println("ro_create================" + ro_create);
            // The response data is read as a map and its cardId is the new knowledge id used in
            // every later step.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            JSONArray jsonArray1 = new JSONArray();

            // 查询发布范围宣读的人
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
                // 非全集团发送的话，那么就把人员添加至宣读人知识权限array，判断是不是根据部门发的
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                // With scope "0", an org-only scope grants access per department, one entry for
                // each comma-separated department id.
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    // 宣读范围是根据部门发的，直接给部门的知识就好了
                    String[] strs = departId.split(",");
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
                    // Any other non-whole-company scope grants access per user id taken from the
                    // comma list uid.
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    // Passing through a HashSet removes duplicate user ids, so the grant entries
                    // do not keep the order of uid.
                    HashSet h=new HashSet<String>(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            } else {
                // 全集团给部门的id给知识的权限
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
                // The whole-company scope grants access to every row of ORGDEPARTMENT.
                for (RowMap depaid : select_id_from_orgdepartment) {
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", id);
                    jsonArray1.add(jsonObjecta);
                }
            }
            AddKnwlAC(instanceById, jsonArray1, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), cardId);

            // 更新资产库中手册的扩展4字段
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'" +
                    "and PLMETHODID !='process.framework'                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                    "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                    "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c'," +
                    "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            // The card id is stored only if the file row passes the category, method, name and
            // parent filters; otherwise no row is updated and the printed count is 0. creadteFile
            // finds the row through this EXT4 value, so this update has to come before it.
            int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update1);
            // 给流程生成对应的电子文件
            creadteFile(instanceById, "BO_ACT_COE_PUBLISH_C", UserContext.fromUID(instanceById.getCreateUser()), cardId," CHANGEDFILEIDNEW=");
        }
        // The old version's row is loaded by CHANGEFILEID; when it is linked to knowledge, that
        // knowledge is cancelled and its link cleared, as execute does for stopped files.
        String publishfileid_old = bo.getString("CHANGEFILEID");
        String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map1 = DBSql.getMap(sql_c, new Object[]{publishfileid_old});
        if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
            // 先取消知识的发布
            CancelPublishKnwl(instanceById, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map1.getString("EXT4"));
            // 更新资产库中手册的扩展4字段
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
        }
    }

    /**
     * Same flow as CreateKmsByUpdate for a new file, except that EXT4 is not cleared first. A file
     * that already has a card id is therefore skipped, so repeating the call does not create a
     * second knowledge entry.
     */
    public void CreateKmsBynew(BO bo, String wsId, JSONArray filed, ProcessInstance instanceById, BO bo_act_coe_publish, String uid) {

        // 创建知识
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();

        String publishfileid = bo.getString("PUBLISHFILEID");
        //添加发布文件id
        filed.add(publishfileid);
        // 查询发布知识
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);
            //PLVER含有.00时去掉版本号中的点和零，否则保持原样
            String level = "";
            // Same version shortening as in CreateKmsByUpdate, e.g. "3.00" gives "V3" while "3.5"
            // stays "V3.5".
            if (map.getString("PLVER").contains(".00")) {
                String[] plvers = map.getString("PLVER").split("\\.");
                plvers[1] = plvers[1].replaceAll("0", "");
                level = plvers[0] + plvers[1];
            } else {
                level = map.getString("PLVER");
            }
            params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", UserContext.fromUID(instanceById.getCreateUser()).getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(instanceById.getAppId()), aslps_create, params_create);
            System.out.println("ro_create================" + ro_create);
            // The card id from the response is the key for the access grant, the EXT4 link and the
            // file creation below.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();

            JSONArray jsonArray1 = new JSONArray();

            // 查询发布范围宣读的人
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
                // 非全集团发送的话，那么就把人员添加至宣读人知识权限array
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                // The scope rules match CreateKmsByUpdate: per department for an org-only scope,
                // per distinct user otherwise, and every department for the whole company.
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    // 宣读范围是根据部门发的，直接给部门的知识就好了
                    String[] strs = departId.split(",");
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    HashSet h=new HashSet<String>(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            } else {
                // 全集团给部门的id给知识的权限
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
                for (RowMap depaid : select_id_from_orgdepartment) {
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", id);
                    jsonArray1.add(jsonObjecta);
                }
            }
            AddKnwlAC(instanceById, jsonArray1, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), cardId);

            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'" +
                    "and PLMETHODID !='process.framework'                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                    "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                    "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c'," +
                    "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";

            // Links the file to the new card under the same filters as in CreateKmsByUpdate; the
            // creadteFile call after it depends on this link.
            int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update);
            // 给流程生成对应的电子文件
            creadteFile(instanceById, "BO_ACT_COE_PUBLISH_N", UserContext.fromUID(instanceById.getCreateUser()), cardId,"PUBLISHFILEID = ");
        }
    }

    /**
     * Starts one task on a two-thread pool that walks the list and, at the last element, stores
     * the end time and elapsed whole hours on this process's read-log row. The sum uses integer
     * division, e.g. 5,400,000 ms gives 1. An empty list writes nothing.
     */
    public void corse_bak(List<String[]> list, long startTime, JSONObject jsonObject, ProcessInstance instanceById) {
        ExecutorService service = Executors.newFixedThreadPool(2);
        service.execute(new Runnable() {
            public void run() {
                int i = 0;
                for (String[] batch : list) {
                    if (list.size() - 1 == i) {
                        // 获取所有发布结束后的时间
                        long endTime = System.currentTimeMillis();
                        long time = endTime - startTime;
                        long hours = time / 1000 / 60 / 60;
                        // Expects the BO_EU_PAL_READ_LOG row that CreateReadLog created for this
                        // process.
                        BO bo_eu_pal_read_log = SDK.getBOAPI().query("BO_EU_PAL_READ_LOG", true).addQuery("PROCESSID = ", instanceById.getId()).detail();
                        bo_eu_pal_read_log.set("ENDTIMES", endTime);
                        bo_eu_pal_read_log.set("TIMECOUNT", hours);
                        SDK.getBOAPI().update("BO_EU_PAL_READ_LOG", bo_eu_pal_read_log);

                    }
                    i++;
                }
            }
        });
    }

    /**
     * Writes one read-log row per process with the creator, the department, the title from the
     * payload, the number of recipients and the start time in milliseconds.
     */
    public void CreateReadLog(ProcessInstance instanceById, JSONObject jsonObject, String[] users, long startTime) {
        BO bo_Read_log = new BO();
        bo_Read_log.set("USREID", instanceById.getCreateUser());
        bo_Read_log.set("DEPID", UserContext.fromUID(instanceById.getCreateUser()).getDepartmentModel().getId());
        bo_Read_log.set("BUNAME", UserContext.fromUID(instanceById.getCreateUser()).getUserModel().getExt4());
        bo_Read_log.set("TITLE", jsonObject.get("title"));
        bo_Read_log.set("PROCESSID", instanceById.getId());
        bo_Read_log.set("SENDNUM", users.length);
        //读取发布表单
        BO bo_act_coe_publishs = SDK.getBOAPI()
                .query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId())
                .addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        // The scope type is copied from the same publish form row that execute reads.
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        if (UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
            // Each scope count is the number of comma-separated entries, e.g. "a,b,c" gives 3; an
            // empty field leaves its count unset.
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
        // The row is created in the context of the process creator.
        SDK.getBOAPI().createDataBO("BO_EU_PAL_READ_LOG", bo_Read_log, UserContext.fromUID(instanceById.getCreateUser()));
    }

    /**
     * Writes one send-log row per recipient before the notice is posted. The row holds the
     * creator, title, process id, the recipient's id, department, position name and EXT2, and
     * SENDTIME is taken from the instance end time.
     */
    public void createLog(ProcessInstance instanceById, String uids) {
        //创建日志表
        BO bo = new BO();
        //发起人
        bo.set("USREID", instanceById.getCreateUser());
        //流程标题
        bo.set("TITLE", instanceById.getTitle());
        //发送时间
        bo.set("SENDTIME", instanceById.getEndTime());
        //流程实例id
        bo.set("PROCESSID", instanceById.getId());
        //发送至用户id
        bo.set("USERNAMES", uids);
        //根据uid来获取部门id
        bo.set("DEPID", UserContext.fromUID(uids).getDepartmentModel().getId());
        //根据uids来获取岗位信息
        bo.set("POSTNAME", UserContext.fromUID(uids).getUserModel().getPositionName());
        //事业部名称
        bo.set("BUNAME", UserContext.fromUID(uids).getUserModel().getExt2());
        // The log row is created in the admin user's context, not the recipient's.
        SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));
    }
}
