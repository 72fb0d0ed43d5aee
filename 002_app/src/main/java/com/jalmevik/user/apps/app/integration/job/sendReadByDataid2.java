/*
 * Publishes a document-release process to readers and keeps related knowledge entries in step.
 * execute(processid, taskid) is the entry point. It builds one read-notice JSON object and
 * collects recipients from the release form's department, post and level scopes. It writes a
 * send-log row per recipient, sends the notices in batches of up to 300 and then writes one
 * read-log row. Last, it withdraws knowledge entries of stopped files. The knowledge helpers call
 * other apps through SDK.getAppAPI().callASLP with a session id and return or print the response.
 * CreateKmsBynew and CreateKmsByUpdate create an entry, grant access, store the new card id in the
 * repository's EXT4 column and then build attachments through creadteFile. Recipients who already
 * have a BO_ACT_DATAID row for the process are skipped, and SendOARead writes those rows from the
 * receiving service's reply.
 */
package com.jalmevik.user.apps.app.integration.job;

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
import com.evvalio.sdk.local.api.BOQueryAPI;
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

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * Holds no fields. Each call carries its own state in parameters and locals, and across calls it
 * relies on the BO_ACT_DATAID, BO_EU_PAL_READ_LOG and APP_ACT_COE_PAL_REPOSITORY tables.
 */
public class sendReadByDataid2 {
    /**
     * Runs the whole release for one process instance and one task, which are looked up by id. The
     * try block is entered after both lookups, so a failure there is not caught by it.
     */
    public void execute(String processid, String taskid) throws JobExecutionException {

        ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processid);
        TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskid);
        String wsId = "";
        // Gathers the STOPFILEID of every stopped-file row handled near the end of the method.
        JSONArray filed = new JSONArray(new LinkedList<>());
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        try {
                // The desktop link opens the process page for this instance and task through the
                // portal's own URL with OAuth login. It goes into the notice as "pcurl".
                String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();                 // 待阅链接
                // The mobile link opens the phone variant of the same page on a fixed base address
                // with a fixed corp and agent id, and carries the same instance and task ids.
                String mobileurl = "https://portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
                //页面路径
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");    //获取时间
                // The "date" field is formatted from the instance start time.
                Timestamp processStartTime = instanceById.getStartTime();

        // Takes the release form row bound to this instance that has OPTIONTYPE set. Its
        // PROCESS_TITLE fills both the notice "title", with a leading space, and the "remark".
        BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        String not_url = "/w?cmd=com.yili_process_page&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInstance.getId();
        // The LinkedHashMap keeps the keys in insertion order when the object is serialized into
        // the SOAP body. The same object is passed to every send in this run, and SendOARead
        // overwrites its "userList" key on each batch.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<String, Object>());
        jsonObject.put("action", "read");
        jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
        // The notice's "dept" is the department number of the task's target user, who is also
        // recorded as "user".
        jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(taskInstance.getTarget()).getNo());
        String target = taskInstance.getTarget();
        target = taskInstance.getTarget();
        jsonObject.put("user", target); //发送人保存为当前进入办理人
        // Only the calendar day of the instance start is sent, in yyyy-MM-dd form.
        jsonObject.put("date", sdf.format(processStartTime));
        jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
        jsonObject.put("status", "0");
        // "dataid" carries the process instance id. The receiving service answers with its own
        // dataid per user, which SendOARead stores.
        jsonObject.put("dataid", instanceById.getId());
        jsonObject.put("pcurl", url);
        jsonObject.put("mobileurl", mobileurl);

                // The release form is read again, this time by the processid argument. When no row
                // matches, recipient gathering is skipped and uid stays empty, so the batching
                // below sees no users.
                BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processid).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
                String uid = "";
                String new_uid = "";
                if (bo_act_coe_publish1 != null){
                    //1通过部门获取
                    //2通过岗位获取
                    //3通过职级获取
                    String sendType = bo_act_coe_publish1.getString("SEND_SCOP");//发文对象 1为全公司/0为指定
                    // userList gathers users found by department and post. userList2 keeps only
                    // those that also match a level.
                    ArrayList<String> userList = new ArrayList<>();
                    ArrayList<String> userList2 = new ArrayList<>();
                    String org =  bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
                    // Users are collected by department when any department ids are given or the
                    // scope is whole company ("1"). getUser walks every department for "1" and the
                    // given department ids otherwise. Notices are pushed while the walk runs, not
                    // after it.
                    if (StringUtils.isNotEmpty(org) || "1".equals(sendType)){
                        // The elapsed time is divided by 1000 with integer division, so it is
                        // printed in whole seconds. For example, 2,700 ms prints as 2.
                        long startTime = System.currentTimeMillis(); //获取开始时间

                        // getUser sends each new recipient's notice itself while it walks the
                        // departments. The returned list holds only the users it sent to, so users
                        // who already have a BO_ACT_DATAID row are not in it.
                        userList = this.getUser(jsonObject,org,sendType,processid);
                        long endTimes = System.currentTimeMillis(); //获取结束时间
                        System.out.println(instanceById.getTitle()+"_根据部门获取人员用时===>"+(endTimes - startTime)/1000); //输出程序运行时间
                    }

                    //接受人员岗位处理
                    String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");

                    // The post scope is a comma-separated list of POSITION_NO values. Matching
                    // users are added to userList and are sent to later, by the batch step.
                    if (StringUtils.isNotEmpty(post)){
                        //根据岗位获取人员

                        String[] posts = post.split(",");
                        String postss = "";
                        //每个岗位对应一个参数占位符
                        if(posts.length == 1){
                            postss = "?";
                        }else{
                            // Builds one placeholder per post. For example, 3 posts give "?,?,"
                            // followed by "?", which is "?,?,?". The one-post case gives "?"
                            // directly.
                            postss = StringUtils.repeat("?,", posts.length - 1) + "?";

                        }
                        String sql = "select * from ORGUSER where POSITION_NO in (" + postss + ") and userno is not null";
                        //获取岗位用户进行筛选
                        List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
                        for (RowMap rowMap : maps1) {
                            String userId = rowMap.getString("USERID");
                            RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, userId});
                            // A user is added only once and only when no BO_ACT_DATAID row exists
                            // for this process, so people who already got the notice are not
                            // queued again.
                            if (!userList.contains(userId) && map == null){
                                userList.add(userId);
                            }
                        }
                    }
                    //人员职级处理
                    String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
                    // The level scope is a comma-separated list matched against ORGUSER.EXT2.
                    if (StringUtils.isNotEmpty(level)){
                        //根据职级获取人员
                        String[] ranks = level.split(",");
                        String rankss = "";
                        //每个职级对应一个参数占位符
                        if(ranks.length == 1){
                            rankss = "?";
                        }else{
                            // Same placeholder building as for posts. For example, 2 levels give
                            // "?,?".
                            rankss = StringUtils.repeat("?,", ranks.length - 1) + "?";

                        }
                        String sql2 = "select * from ORGUSER where EXT2 in (" + rankss + ") and userno is not null";
                        //获取职级用户进行筛选
                        List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
                        for (RowMap rowMap : maps2) {
                            String userId = rowMap.getString("USERID");
                            RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, userId});
                            // Level works as a filter. A level-matched user is kept only if the
                            // department or post step already put them in userList. When no
                            // department or post scope is set, userList is empty and so userList2
                            // stays empty.
                            if ( userList.contains(userId) && map == null){
                                userList2.add(userId);
                            }
                        }
                    }

                    //以人划分  每一个人存储一条
                    if (StringUtils.isEmpty(level)){
                        for (String uids : userList){
                            // uid builds a comma list with a trailing comma. For example, users a
                            // and b give "a,b,", which is trimmed below.
                            uid = uid+uids + ",";
                            BO bo = new BO();
                            bo.set("USREID",instanceById.getCreateUser());
                            bo.set("TITLE",instanceById.getTitle());
                            bo.set("SENDTIME",instanceById.getEndTime());
                            bo.set("PROCESSID",instanceById.getId());
                            bo.set("USERNAMES",uids);
                            // The department id, position name and EXT2 of each recipient are
                            // stored so the send log can be grouped by them.
                            bo.set("DEPID",UserContext.fromUID(uids).getDepartmentModel().getId());
                            bo.set("POSTNAME",UserContext.fromUID(uids).getUserModel().getPositionName());
                            bo.set("BUNAME",UserContext.fromUID(uids).getUserModel().getExt2());
                            // Each send-log row is created under the admin user context, one row
                            // per recipient.
                            SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));

                        }
                    }else{
                        // Same per-user logging as above, over the level-filtered list.
                        for (String uids : userList2){
                            uid = uid+uids + ",";
                            BO bo = new BO();
                            bo.set("USREID",instanceById.getCreateUser());
                            bo.set("TITLE",instanceById.getTitle());
                            bo.set("SENDTIME",instanceById.getEndTime());
                            bo.set("PROCESSID",instanceById.getId());
                            bo.set("USERNAMES",uids);
                            bo.set("DEPID",UserContext.fromUID(uids).getDepartmentModel().getId());
                            bo.set("POSTNAME",UserContext.fromUID(uids).getUserModel().getPositionName());
                            bo.set("BUNAME",UserContext.fromUID(uids).getUserModel().getExt2());
                            SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));
                        }
                    }
                }
                //去重
                if (StringUtils.isNotEmpty(uid)){
                    // Removes the trailing comma and drops duplicates. For example, "a,b,a,"
                    // becomes "a,b,a", then the set {a, b}.
                    uid = uid.substring(0,uid.length() - 1);
                    String[]  split = uid.split(",");
                    List<String> list = new ArrayList<String>(Arrays.asList(split));
                    // A HashSet does not keep order, so the rebuilt new_uid may list users in a
                    // different order than they were gathered.
                    HashSet h  =   new  HashSet(list);
                    list.clear();
                    list.addAll(h);


                    for (String userid : list){
                        // new_uid is rebuilt with a trailing comma, which is stripped before
                        // splitting.
                        new_uid = new_uid + userid + ",";
                    }
                    System.out.println("总推送人数>>>>>>>>>>>>"+list.size());
                }


                //通过信息获取到对应账户的人员
                System.out.println("账户人员信息>>>>>>>>>>>>>"+new_uid);
                long startTime = System.currentTimeMillis(); //获取开始时间
                //去掉拼接的最后一个

                if (StringUtils.isNotEmpty(new_uid)){
                    new_uid = new_uid.substring(0,new_uid.length() - 1);
                }
                // When new_uid is empty, split yields one empty-string element, so users.length is
                // 1. SendOARead later returns early for a blank joined id.
                String[] users = new_uid.split(",");
                //每次推送的人数
                int length = 300;
                //不足一组的剩余人数
                int ys = users.length % length;
                // The exact-multiple branch. For example, 600 users make two batches of 300 and no
                // remainder.
                if (ys == 0){
                    int size = users.length / length;
                    int flag = 0;
                    List<String[]> list = new LinkedList<>();
                    //表示可以整除
                    for (int i = 0;i<size;i++){
                        //截取数组 第一个参数表示数组，第二个参数开始位置，第三个参数结束位置
                        String[] results = Arrays.copyOfRange(users,flag, flag + length);
                        list.add(results);
                        //下次截取开始的位置为上次结束的位置
                        flag = flag + length;
                    }
                    if (list.size() != 0){
                        // dropSent runs just before sending. It removes users who got a
                        // BO_ACT_DATAID row in the meantime, such as those already sent to by
                        // getUser during the department walk.
                        this.corse(this.dropSent(list, instanceById.getId()), startTime, jsonObject, instanceById);
                    }

                }else{
                    //截取数组 第一个参数表示数组，第二个参数开始位置，第三个参数结束位置
                    int size = users.length / length;
                    int flag = 0;
                    List<String[]> list = new LinkedList<>();
                    //表示可以整除部分先先存到集合中
                    for (int i = 0;i<size;i++){
                        String[] results = Arrays.copyOfRange(users, flag, flag + length);
                        list.add(results);
                        //下次截取开始的位置为上次结束的位置
                        flag = flag + length;
                    }
                    //剩余的部分
                    String[] redata = Arrays.copyOfRange(users,flag,flag + ys);
                    list.add(redata);
                    if (list.size() != 0){
                        // Full batches and the remainder batch all go through dropSent and corse,
                        // in order.
                        this.corse(this.dropSent(list, instanceById.getId()), startTime, jsonObject, instanceById);
                    }
                }
                //表数写入
                this.CreateReadLog(instanceById, jsonObject, users, startTime);


        // A third read of the same release form row. The child lists below hold the new-file (_N),
        // changed-file (_C) and stopped-file (_S) rows of this instance.
        BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
                List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", instanceById.getId()).list();//第一次上传的文件信息
                List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", instanceById.getId()).list();
                List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", instanceById.getId()).list();
                SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");    //获取时间
                JSONArray inputList = new JSONArray();
                int m = 0;
                for (BO bo : bo_act_coe_publish_n) {
                }
                for (BO bo : bo_act_coe_publish_c) {
                }
                // For every stopped file, cancels the publication of its knowledge entry and clears
                // EXT4 on the repository row so it no longer points at it. map must exist, or
                // getString throws.
                for (BO bo : bo_act_coe_publish_s) {
                    // Each stopped-file row's STOPFILEID is the id of an
                    // APP_ACT_COE_PAL_REPOSITORY row.
                    String publishfileid_stop = bo.getString("STOPFILEID");
                    filed.add(publishfileid_stop);
                    String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                    RowMap map = DBSql.getMap(sql_s, new Object[]{publishfileid_stop});
                    if (StringUtils.isNotEmpty(map.getString("EXT4"))){
                        // The knowledge entry is withdrawn with the process creator's session, and
                        // the result of the call is not checked.
                        this.CancelPublishKnwl(instanceById, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map.getString("EXT4"));
                        //维护
                        DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                    }
                }
        } catch (Exception e) {
            // Any failure in the steps above is printed and ends the method. Steps that already
            // ran, such as sent batches and written log rows, are not rolled back.
            e.printStackTrace();
        }
    }
    /**
     * Builds the attachments of knowledge card cardId. It turns the process manual into a .doc
     * through the output data center, sends each non-XML model attachment, and then publishes the
     * card. bo_name selects the release child table, and fileid is the start of a WHERE condition
     * on that table.
     */
    public void creadteFile(ProcessInstance processInstance, String bo_name ,UserContext userContext,String cardId,String fileid){
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";

            // With an empty cardId the method does nothing.
            if (StringUtils.isNotEmpty(cardId)){
                String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
                // Finds the repository row whose EXT4 holds this card. This lookup only succeeds
                // after the caller's filtered update has stored cardId; when it matched no row,
                // the method returns here.
                RowMap  map = DBSql.getMap(sql_ext4, new Object[]{cardId});
                System.out.println("maps======>>>>>>>"+ map);
                if (map == null) {
                    return;
                }
                System.out.println("fileid==》》》》"+fileid);
                System.out.println("id==》》》》"+map.getString("ID"));
                // 根据知识库id 获取流程附件
                RowMap rowMap = DBSql.getMap("SELECT * FROM "+bo_name+" where "+fileid+" ?", new Object[]{map.getString("ID")});
                if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))){
                    // The child row's TASKID names an output report task. Its profile and
                    // workspace decide where the manual file is generated.
                    OutputTaskModel model = (new OutputTask()).getTaskReportById(rowMap.getString("TASKID"));
                    if (model != null) {
                        System.out.println("，pdel============" + model);
                        System.out.println("123313123123123==========" + model.getProfileId());
                        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                        System.out.println("dajadfas======" + appProfile);
                        if (appProfile == null) {
                            // These AWSExceptions are outside the try below, so they leave this
                            // method and reach the caller.
                            throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                        } else {
                            DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                            if (dcProfile == null) {
                                throw new AWSException("Not Find DCProfile! repositoryName=" + "output");
                            } else {
                                //生成知识的附件
                                String sql_lever = "";
                                // The version is read from the repository row of the new file
                                // (PUBLISHFILEID) or of the changed file (CHANGEDFILEIDNEW),
                                // depending on the child table.
                                if (bo_name.equals("BO_ACT_COE_PUBLISH_N")){
                                    sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("PUBLISHFILEID")+"'";
                                }else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")){
                                    sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '"+rowMap.getString("CHANGEDFILEIDNEW")+"'";
                                }
                                String lever = DBSql.getString(sql_lever);
                                System.out.println("版本号：：：：：：：：：：：："+ lever);
                                // Shortens or pads the version. For example, "2.100" has length 5
                                // and ends in "0", so it becomes "2.1"; "3" has length 1 and
                                // becomes "3.0"; any other value is left as it is.
                                if (lever.length() == 5 && lever.substring(4).equals("0")){
                                    lever = lever.substring(0, 3);
                                }else if (lever.length() == 1){
                                    lever = lever +".0";
                                }
                                String filename ="";
                                if (bo_name.equals("BO_ACT_COE_PUBLISH_N")){
                                    filename = rowMap.getString("PUBLISHFILENAME");
                                }else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")){
                                    filename = rowMap.getString("CHANGEDFILENAMENEW");
                                }
                                // The generated file is named after the child row's file name plus
                                // the version, for example "Manual_2.1.doc".
                                DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(),rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                                Map params = new HashMap<String,Object>();
                                params.put("cardId",cardId);
                                params.put("sid", userContext.getSessionId());
                                params.put("dc",dcContext);
                                AppAPI appAPI = SDK.getAppAPI();
                                // CreateFile receives the card id, the session and the data center
                                // context pointing at the generated file.
                                ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp,params);
                                System.out.println("流程手册的存入================="+ro);
                            }
                        }
                    }
            }

            //获取知识的子流程id 根据子流程的id 生成父流程对应的附件
            String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});


            for (RowMap bo : rows) {
                //获取子流程id对应的附件
                Map paramss = new HashMap<String,Object>();
                paramss.put("cardId",cardId);
                paramss.put("sid", userContext.getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                // Lists the uploaded files of that same repository row, under the same framework
                // exclusion.
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= ?"+
                ")" ;
                List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});
                for (RowMap row :maps) {
                    System.out.println("附件名称>>>>>>"+row.getString("FILENAME"));
                    // Files whose name contains ".xml" are skipped. Every other file is sent to
                    // the card as its own CreateFile call.
                    if (!row.getString("FILENAME").contains(".xml")){
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // paramss is reused, and its "dc" entry is replaced for each attachment
                        // before the call.
                        paramss.put("dc",dcContexts);
                        AppAPI appAPIs = SDK.getAppAPI();
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp,paramss);
                        System.out.println("流程模型附件的生成============="+ros);
                    }
                }
            }

            try {
                //知识发布接口
                this.PublishKnow(processInstance, userContext,cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //知识发布接口
    public void PublishKnow(ProcessInstance processInstance,UserContext userContext,String id){
    // The directory ids are the EXT4 values of the parent rows (PLPARENTID) of every repository
    // row that points at this entry.
    String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
    List<RowMap> maps = DBSql.getMaps(sql, new Object[]{id});
        //知识目录id
        String ids = "";
        for (RowMap rowmap : maps){
            ids  = ids + rowmap.getString("EXT4")+",";
        }
        // When no parent rows are found, ids is empty and split gives one empty string. jsonArray
        // then holds one element, so the check below still passes.
        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id){
            jsonArray.add( id_names);
        }
        //知识id
        id = id + ",";
        // The appended comma is dropped by split. For example, "k1" becomes "k1," and then ["k1"],
        // so the array holds exactly the one id.
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das){
            jsonArray_das.add( das);
        }
        if (!jsonArray_das.isEmpty() && !jsonArray.isEmpty()){
            String sourceAppId = processInstance.getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
            Map params = new HashMap<String,Object>();
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());
            AppAPI appAPI = SDK.getAppAPI();
            // The call gets both arrays as JSON strings plus the caller's session id, and its
            // response is only printed.
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp,params);
            System.out.println("知识发布============"+ro);
        }
    }
    //取消发布知识的
    public boolean CancelPublishKnwl(ProcessInstance processInstance,String sid,String knwlId){
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
        Map params = new HashMap<String,Object>();
        params.put("sid",sid);
        params.put("knwlId",knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp,params);
        System.out.println("取消发布的ro=====>>>>"+ro);
        return ro.isOk();
    }
    /**
     * Overload of execute that pushes one file to another app's PushFileToXpage service with the
     * given reading scopes and creation details. Returns the call's success flag.
     */
    public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany,
                            String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid){
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";

        Map params = new HashMap<String,Object>();
        params.put("fileCreateName", fileCreateName);
        params.put("fileName", fileName);
        params.put("readingScope_org", readingScope_org);
        params.put("isFullCompany", isFullCompany);
        params.put("fileurl", fileurl);
        params.put("fileCreateDate", fileCreateDate);
        //关联流程实例id
        params.put("relationProcessinstId", relationProcessinstId);
        params.put("readingScope_post", readingScope_post);
        params.put("readingScope_level", readingScope_level);
        params.put("fileid", fileid);

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ros++++++++====="+"待阅》》》》》》》》》》"+ro);
        return ro.isOk();
    }
    //为知识添加发布单元
    public boolean AddKnwlAC(ProcessInstance processInstance,JSONArray jsonArray,String sid,String knwlId) {
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
        Map params = new HashMap<String,Object>();
        params.put("acList", jsonArray);
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro =appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }
    /**
     * Asks another app to sync attributes for the given file ids in workspace wsId, and returns
     * whether that call succeeded.
     */
    public boolean AttrSynAslp(ProcessInstance processInstance,String wsId,JSONArray fileId){
        //属性同步
        System.out.println("");

        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map params = new HashMap<String,Object>();
        params.put("wsId", wsId);
        params.put("fileId", fileId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ro>>>>>>>>>>>>>"+ro);
        return ro.isOk();

    }
    /**
     * Sends one batch of read notices over SOAP and records the reply. Each user the service
     * returns gets a BO_ACT_DATAID row, and those rows are what every duplicate check in this
     * class looks for.
     */
    public void SendOARead( JSONObject jsonObject, ProcessInstance processInstance,String[] results) throws DocumentException {
        System.err.println("===推送人员====>" + results);
        String userId = "";
        // A null or empty batch joins to an empty string, and the method returns without sending
        // anything.
        userId = StringUtils.join(results, ",");
        if ("".equals(userId) || UtilString.isEmpty(userId)){
            return ;
        }
        // The joined ids become the notice's "userList". This changes the shared jsonObject, so
        // the next batch overwrites the value.
        jsonObject.put("userList",userId);
        // The JSON text goes inside CDATA in the in0 element of a SOAP 1.1 envelope, so characters
        // such as "<" in titles need no escaping.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.example\">" + "\n" +
                "   <soapenv:Header/>" + "   <soapenv:Body>" + "      <web:service>" + "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                "         </web:in0>" + "      </web:service>" + "   </soapenv:Body>" + "</soapenv:Envelope>";
        System.out.println("xmlStr>>>>>>>>"+xmlStr);
        // The endpoint comes from the integration app's "readurl" property, read on every batch.
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        String postSoap = UtilUrl.doPostSoap(readurl, xmlStr, "");
        // 禁止DOCTYPE，防止外部实体注入
        SAXReader reader = new SAXReader();
        try {
            // DOCTYPE declarations are refused, so the reply cannot pull in external entities. If
            // the parser does not support this feature, the SAXException is rethrown as a
            // DocumentException.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        Document document = reader.read(new StringReader(postSoap));
        Element rootElement = document.getRootElement();
        System.out.println("rootElement>>>>>>"+rootElement);
        // The reply is expected as Body/serviceResponse/out. The text of out is a JSON object with
        // "status" and "data".
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");
        String status = jsonObject1.getString("status");
        System.out.println("状态是什么》》》》》》》》》》》"+status);
        // A "false" status writes one BO_EU_READ_COUNT row for the batch. Errors while writing it
        // are ignored, so the reply is still recorded below.
        if ("false".equals(status)){
            //待阅推送失败

            //BO对象
            // TITLE NAME DEPNAME
            try {
                BO bo = new BO();
                bo.set("TITLE", processInstance.getTitle());//流程标题
                bo.set("NAME", userId);//接收人员
                // getUser is given the comma-joined list, so it resolves only when the batch holds
                // a single user; a batch of several gets an empty department.
                UserModel failedUser = SDK.getORGAPI().getUser(userId);
                bo.set("DEPNAME", failedUser == null ? "" : failedUser.getDepartmentId());//部门信息
                SDK.getBOAPI().create("BO_EU_READ_COUNT", bo, processInstance.getId(), processInstance.getCreateUser());
            } catch (Exception e) {
            }
        }else {
            System.out.println(processInstance.getTitle() + "待阅推送成功：" + userId);
        }
        //拆分返回的数据，数据入库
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
    /**
     * Posts jsonArray to another system as "infos", together with the system id and a token. The
     * system id, key and URL come from integration app properties. Returns the raw response text.
     */
    public String SendEHSQFile(JSONArray jsonArray) throws Exception {
        System.out.println("===jsonArray==="+jsonArray);
        AesUtil util = new AesUtil();
        //EHSQ系统标识
        String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
        //AES密钥
        String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
        //EHSQ的地址
        String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        // Removes '-', ' ' and ':' from the yyyy-MM-dd HH:mm:ss time, which leaves a 14-digit
        // timestamp.
        String s1 = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
        System.out.println("时间>>>>>>>>>>>>" + s1);
        // The token is the system id, "##" and that timestamp, encrypted with the configured AES
        // key, so it changes every second.
        String data = system + "##" + s1;
        String encrypt = AesUtil.encrypt(data, AES);//加密结果

        JSONObject jsonObject = new JSONObject(new LinkedHashMap<String, Object>());
        jsonObject.put("system", system);
        jsonObject.put("token", encrypt);
        jsonObject.put("infos", jsonArray);
        HttpUtil httpUtil = new HttpUtil();

        // 不输出token
        System.out.println("jsonobject>>>>>>>>>>>>>>>>>>>" + jsonArray);
        // The body keeps the order system, token, infos, because the JSONObject is backed by a
        // LinkedHashMap.
        String s = httpUtil.sendPost(jsonObject, EHSQUrl);

        System.out.println("发送到EHSQ是否是正确的>>>>>>>>>" + s);
        return s;
    }
    /**
     * For sendType "1", walks every open department of the fixed company except the two listed
     * ids. It sends notices as it goes and returns the uids it sent to. For any other sendType, it
     * walks the given department ids the same way.
     */
    public ArrayList<String> getUser(JSONObject jsonObject,String depIds,String sendType,String processid){
        // arr_test counts every open user met during the walk, including users who were sent to
        // earlier. arr holds only the users sent to in this call.
        System.err.println("sendType=====>"+sendType);
        ArrayList<String> arr = new ArrayList<String>();
        ArrayList<String> arr_test = new ArrayList<String>();
        if ("1".equals(sendType)){
            // Loads the layer-1 departments of one fixed company id. Closed departments and the
            // two listed ids are skipped, and so is everything below them.
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");
            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                //没有关闭的判断
                String id = departmentModel.getId();
                if (!departmentModel.isClosed()){
                    if ("e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id)||"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id)){
                       continue;
                    }else {
                        System.err.println("==depName=====>" + departmentModel.getName());
                        getUserList(jsonObject, arr_test , arr, id,processid);
                    }
                }

            }
        } else if (StringUtils.isNotEmpty(depIds)){
            // For a scope other than "1", each comma-separated department id is walked, including
            // its sub-departments.
            for (String depId : depIds.split(",")) {
                getUserList(jsonObject, arr_test, arr, depId, processid);
            }
        }

        // Both counts are printed with the instance so a run can compare users seen with users
        // sent to.
        System.err.println(SDK.getProcessAPI().getInstanceById(processid)+"_得到的总人数为："+arr_test.size());
        System.err.println(SDK.getProcessAPI().getInstanceById(processid)+"_得到的过滤后的人数为："+arr.size());
        return arr;
    }
    //根据部门找人
    public void getUserList(JSONObject jsonObject ,ArrayList<String> arr_test ,ArrayList<String> arr, String departmentId,String processid){
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
        for (UserModel userModel : userModelList) {
            if (!userModel.isClosed()){
                String uid = userModel.getUID();
                // The arr check stops the same user from being sent to twice when they appear in
                // several departments of one walk.
                if (!arr.contains(uid)){
                    arr_test.add(uid);
                    RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, uid});
                    if (map == null){
                        System.err.println("发送人员======>" + uid);
                        // A single uid becomes a one-element batch. Because the list has one
                        // batch, corse treats it as the last and stamps the read log on every
                        // send.
                        String[] users = uid.split(",");
                        List<String[]> list = new LinkedList<>();
                        list.add(users);
                        long startTime = System.currentTimeMillis(); //获取开始时间
                        //发送人员
                        this.corse(list, startTime, jsonObject, SDK.getProcessAPI().getInstanceById(processid));
                        // Only users who were actually sent to are added to arr. A user skipped
                        // for an existing BO_ACT_DATAID row is checked again, and counted again in
                        // arr_test, if they appear in another department.
                        arr.add(userModel.getUID());
                    }
                }

            }
        }
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        // Sub-departments are walked only when the cached department model reports that it has
        // children.
        if (departmentById.isExistSubModelOfCache()) {
            getSubDepartments(jsonObject , arr_test , arr, departmentById,processid);
        }
    }
    //递归的找出 部门的子部门
    public void getSubDepartments(JSONObject jsonObject ,ArrayList<String> arr_test , ArrayList<String> arr, DepartmentModel departmentById, String processid){
        if (!departmentById.isClosed()){
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
            for (DepartmentModel departmentModel : subDepartments) {
                //没有关闭的判断
                if (!departmentModel.isClosed()) {
                    String id = departmentModel.getId();
                    //再查这个部门里的用户
                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
                    for (UserModel userModel : userModelList) {
                        //没有关闭的判断
                        if (!userModel.isClosed()){
                            String uid = userModel.getUID();
                            if (!arr.contains(uid)){
                                arr_test.add(uid);
                                //判断对应的人员是否已推送过

                                RowMap map = DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, uid});
                                if (map == null){
                                    String[] users = uid.split(",");
                                    List<String[]> list = new LinkedList<>();
                                    list.add(users);
                                    long startTime = System.currentTimeMillis(); //获取开始时间
                                    //发送集合
                                    this.corse(list, startTime, jsonObject, SDK.getProcessAPI().getInstanceById(processid));
                                    System.err.println(SDK.getProcessAPI().getInstanceById(processid)+"_发送人员======>" + uid);
                                    arr.add(uid);
                                }
                            }
                        }

                    }
                    // Recurses for each open child that has sub-departments of its own. Each level
                    // loads the children through the ORG API again.
                    if (SDK.getORGAPI().isExistSubDepartment(id)) {
                        DepartmentModel departmentById2 = SDK.getORGAPI().getDepartmentById(id);
                        getSubDepartments(jsonObject , arr_test ,arr,departmentById2,processid);
                    }
                }
            }
        }
    }
    /**
     * Handles one changed-file row. It creates a knowledge entry for the new version, grants
     * access, links it in EXT4, builds its attachments and withdraws the entry of the old version.
     * uid is the comma list of recipients used when the scope is not department-only.
     */
    public void CreateKmsByUpdate(BO bo , String wsId ,JSONArray filed,ProcessInstance instanceById, BO bo_act_coe_publish , String uid){
        OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
        // wsId is only reassigned inside this method. The caller's variable keeps its value.
        wsId = model.getWsId();

        String publishfileid = bo.getString("CHANGEDFILEIDNEW"); //id
        // The new file's id is added to the caller's filed array.
        filed.add(publishfileid);//存放去更新附件
        // EXT4 of the new version is cleared before the check below, so a fresh entry is created
        // for the row just reset.
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        if (StringUtils.isEmpty(map.getString("EXT4"))){
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap<>();
            params_create.put("securityLevel",0);
            //判断版本
            String level = "";
            if (map != null){
                // Versions containing ".00" lose the dot and the zeros after it. For example,
                // "2.00" becomes "2", giving "NameV2"; "1.10" does not match and stays "1.10".
                if(map.getString("PLVER").contains(".00")){
                    String[] plvers = map.getString("PLVER").split("\\.");
                    plvers[1] = plvers[1].replaceAll("0","");
                    level = plvers[0] + plvers [1];
                }else{
                    level = map.getString("PLVER");
                }
            }


            params_create.put("knwlName",map.getString("PLNAME")+"V"+level);
            params_create.put("isComment",true);
            params_create.put("isRate",true);
            // Every entry is created valid until a fixed far date, with comments and ratings on,
            // by the admin user, in the process creator's session.
            params_create.put("validDate","2099-12-31");
            params_create.put("onlineLevel",1);
            params_create.put("createUser","admin");
            params_create.put("cardContext","");
            params_create.put("sid", UserContext.fromUID(instanceById.getCreateUser()).getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(instanceById.getAppId()), aslps_create, params_create);
            System.out.println("ro_create================"+ro_create);
            // The CreateKnwl response data is read as a map, and its cardId is the new entry's id.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            JSONArray jsonArray1 = new JSONArray();
            // With SEND_SCOP "0", access follows the release form. Otherwise every department in
            // ORGDEPARTMENT is granted access.
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")){ //指定发文对象
                //部门
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                // Access goes to departments only when departments are set and neither level nor
                // post is set. Any other choice grants access user by user.
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))){
                    String[] strs = departId.split(",");
                    for (String departmentid : strs){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType","department");
                        jsonObjecta.put("assignmentId",departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                }else{//非部门选择去重的人
                    //获取去重的人员
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<String>(Arrays.asList(split));
                    HashSet h  =   new  HashSet(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType","user");
                        jsonObjecta.put("assignmentId",user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            }else {
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
                for (RowMap depaid : select_id_from_orgdepartment) {
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType","department");
                    jsonObjecta.put("assignmentId",id);
                    jsonArray1.add(jsonObjecta);
                }
            }
            this.AddKnwlAC(instanceById, jsonArray1, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(),cardId);

            //附件维护
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE "+
                    " PLCATEGORY  = 'process'and PLMETHODID !='process.framework' " +
                    "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"+
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')"+
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"+
                    "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',"+
                    "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',"+
                    "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"+
                    "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"+
                    "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            // update1 is the number of rows changed, 0 or 1 for a single id, and it is only
            // printed.
            int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为："+publishfileid+"版本为：的知识对应的资产库的EXT4的影响行数为"+update1);

            //知识附件生成
            this.creadteFile(instanceById,"BO_ACT_COE_PUBLISH_C",UserContext.fromUID(instanceById.getCreateUser()) ,cardId," CHANGEDFILEIDNEW=");

        }

        //取消发布附件
        String publishfileid_old = bo.getString("CHANGEFILEID");
        String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        // The old version's repository row is read by CHANGEFILEID. If it still points at an
        // entry, that entry is withdrawn and EXT4 is cleared, as for stopped files.
        RowMap map1 = DBSql.getMap(sql_c, new Object[]{publishfileid_old});
        if (StringUtils.isNotEmpty(map1.getString("EXT4"))){
            //知识点停用
            this.CancelPublishKnwl(instanceById, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(), map1.getString("EXT4"));
            //维护
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
        }
    }
    /**
     * Same creation flow as CreateKmsByUpdate, for a newly published file (PUBLISHFILEID). Here
     * EXT4 is not cleared first, so no entry is created when the row already points at one, and no
     * old version is withdrawn.
     */
    public void CreateKmsBynew(BO bo , String wsId ,JSONArray filed,ProcessInstance instanceById, BO bo_act_coe_publish , String uid){
        OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();

        String publishfileid = bo.getString("PUBLISHFILEID"); //id
        filed.add(publishfileid);//存放去更新附件

        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        // A row that already has a card id is left as it is, which keeps a repeated run from
        // creating a second entry.
        if (StringUtils.isEmpty(map.getString("EXT4"))){
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap<>();
            params_create.put("securityLevel",0);
            //判断版本
            String level = "";
            // Same version shortening as in CreateKmsByUpdate. For example, "3.00" becomes "3".
            if(map.getString("PLVER").contains(".00")){
                String[] plvers = map.getString("PLVER").split("\\.");
                plvers[1] = plvers[1].replaceAll("0","");
                level = plvers[0] + plvers [1];
            }else{
                level = map.getString("PLVER");
            }

            params_create.put("knwlName",map.getString("PLNAME")+"V"+level);
            params_create.put("isComment",true);
            params_create.put("isRate",true);
            params_create.put("validDate","2099-12-31");
            params_create.put("onlineLevel",1);
            params_create.put("createUser","admin");
            params_create.put("cardContext","");
            params_create.put("sid", UserContext.fromUID(instanceById.getCreateUser()).getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(instanceById.getAppId()), aslps_create, params_create);
            System.out.println("ro_create================"+ro_create);
            // The new card's id is taken from the CreateKnwl response in the same way as for
            // changed files.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            JSONArray jsonArray1 = new JSONArray();
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")){ //指定发文对象
                //部门
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))){
                    String[] strs = departId.split(",");
                    for (String departmentid : strs){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType","department");
                        jsonObjecta.put("assignmentId",departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                }else{//非部门选择去重的人
                    //获取去重的人员
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<String>(Arrays.asList(split));
                    HashSet h  =   new  HashSet(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType","user");
                        jsonObjecta.put("assignmentId",user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            }else {
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT");
                for (RowMap depaid : select_id_from_orgdepartment) {
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType","department");
                    jsonObjecta.put("assignmentId",id);
                    jsonArray1.add(jsonObjecta);
                }
            }
            this.AddKnwlAC(instanceById, jsonArray1, UserContext.fromUID(instanceById.getCreateUser()).getSessionId(),cardId);

            //附件维护
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE "+
                    " PLCATEGORY  = 'process'and PLMETHODID !='process.framework' " +
                    "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'"+
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')"+
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',"+
                    "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',"+
                    "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',"+
                    "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',"+
                    "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',"+
                    "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            // Same filtered link update as for changed files. Zero changed rows means creadteFile
            // below finds no row and returns.
            int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为："+publishfileid+"版本为：的知识对应的资产库的EXT4的影响行数为"+update);

            //知识附件生成
            this.creadteFile(instanceById,"BO_ACT_COE_PUBLISH_N",UserContext.fromUID(instanceById.getCreateUser()) ,cardId,"PUBLISHFILEID = ");
        }
    }
    // Leaves out of each batch the users that already hold a BO_ACT_DATAID row for the process.
    private List<String[]> dropSent(List<String[]> list, String processid){
        // Each batch keeps its position even when all its users are filtered out. For example, a
        // batch [a, b] where a already has a row becomes [b], and a batch where every user has a
        // row becomes an empty array.
        List<String[]> out = new LinkedList<>();
        for (String[] batch : list){
            List<String> keep = new ArrayList<String>();
            for (String u : batch){
                if (DBSql.getMap("SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?", new Object[]{processid, u}) == null){
                    keep.add(u);
                }
            }
            // An empty batch is later joined to "", so SendOARead returns without sending.
            out.add(keep.toArray(new String[0]));
        }
        return out;
    }
    /**
     * Sends the batches in order through SendOARead. startTime is the caller's start mark and is
     * used only to work out the duration written on the last batch.
     */
    public void corse(List<String[]> list,long startTime,JSONObject jsonObject,ProcessInstance instanceById){
        int i = 0;
        for (String[] batch :list){
            // Runs once, on the last batch, and stamps the read log row when one exists.
            if ((list.size() - 1) == i){
                long endTime = System.currentTimeMillis(); //获取结束时间
                long time = (endTime - startTime); //程序运行时间
                // Integer division gives whole hours. For example, 5,400,000 ms gives 1, and any
                // run under an hour gives 0.
                long hours = time / 1000 / 60 / 60;
                // Only an existing read-log row for the process is stamped. During execute, the
                // row for the current run is created by CreateReadLog only after every batch has
                // been sent.
                BO bo_eu_pal_read_log = SDK.getBOAPI().query("BO_EU_PAL_READ_LOG", true).addQuery("PROCESSID = ", instanceById.getId()).detail();
                if (bo_eu_pal_read_log != null) {
                    bo_eu_pal_read_log.set("ENDTIMES",endTime);
                    bo_eu_pal_read_log.set("TIMECOUNT",hours);
                    SDK.getBOAPI().update("BO_EU_PAL_READ_LOG",bo_eu_pal_read_log);
                }
            }
            try {
                // A parse failure on one batch is printed and the next batch is still sent.
                // Unchecked exceptions leave the loop and the remaining batches are not sent.
                this.SendOARead(jsonObject, instanceById,batch);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
            i++;
        }
    }
    /**
     * Writes one read-log row for the process, with the creator's department, the title, the
     * number of users and how many departments, posts and levels were chosen.
     */
    public void CreateReadLog(ProcessInstance instanceById,JSONObject jsonObject,String[] users,long startTime){
        BO bo_Read_log = new BO();
        bo_Read_log.set("USREID",instanceById.getCreateUser());
        bo_Read_log.set("DEPID",UserContext.fromUID(instanceById.getCreateUser()).getDepartmentModel().getId());
        // BUNAME here comes from the creator's Ext4, while the send-log rows take BUNAME from each
        // recipient's Ext2.
        bo_Read_log.set("BUNAME",UserContext.fromUID(instanceById.getCreateUser()).getUserModel().getExt4());
        bo_Read_log.set("TITLE",jsonObject.get("title"));
        bo_Read_log.set("PROCESSID",instanceById.getId());
        // users is the split list built in execute. An empty recipient list still has one blank
        // element, so SENDNUM is 1 in that case.
        bo_Read_log.set("SENDNUM",users.length);

        //获取bo 里面的发布对象
        BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        //1为全公司 0为指定发文对象
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        // SEND_SCOP is copied as stored: "1" means the whole company and "0" means chosen
        // recipients.
        bo_Read_log.set("SEND_SCOP",send_scop);
        //选择的部门数量
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        // Each count is the number of comma-separated items. For example, "d1,d2,d3" gives 3. An
        // empty field leaves its count unset.
        if (UtilString.isNotEmpty(SEND_SCOPE_ORG)){
            String[] resulr = SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM",resulr.length);
        }
        //选择的岗位数量
        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if (UtilString.isNotEmpty(SEND_SCOPE_POST)){
            String[] resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM",resulr.length);
        }
        //选择的职级数量
        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if (UtilString.isNotEmpty(SEND_SCOPE_LEVEL)){
            String[] resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM",resulr.length);
        }
        // STARTTIMES holds the same start mark that corse uses when it stamps ENDTIMES.
        bo_Read_log.set("STARTTIMES",startTime);

        // The row is created in the process creator's user context.
        SDK.getBOAPI().createDataBO("BO_EU_PAL_READ_LOG", bo_Read_log, UserContext.fromUID(instanceById.getCreateUser()));


    }

}
