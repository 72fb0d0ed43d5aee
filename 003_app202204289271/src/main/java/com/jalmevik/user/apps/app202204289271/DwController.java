/*
 * Serves browser requests for workflow forms, process completion, task lookups and a portal token
 * check, each handler bound to a command string through @Mapping. Most handlers create a new DwWeb
 * from the caller's UserContext on every request and return its result unchanged, so nothing is
 * kept between calls. The other handlers read the active task table wfc_task, the history table
 * wfh_task and the organisation tables directly through DBSql with named parameters, then wrap
 * what they find in a ResponseObject. The token check first looks for a BO_EU_DDDL record matching
 * the same session, user and clock hour, then asks the remote portal, answering "SCM" or "OA".
 */
package com.jalmevik.user.apps.app202204289271;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.app202204289271.web.DwWeb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

@Controller
public class DwController {

    /**
     * 办理流程，返回流程标题
     * @param ctx
     * @param bindIds
     * @param actionName 操作
     * @param content 内容
     * @param techDeptId 技术部ID
     * @param userId 操作人ID
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.completeProcess")
    public ResponseObject completeProcess(UserContext ctx,String bindIds,String actionName,String content,String techDeptId,String userId) {
        // A fresh DwWeb is built for each request, and the process title it returns goes back
        // under the key msg of an OK response.
        DwWeb web = new DwWeb(ctx);
        String processTitle = web.completeProcess(ctx,bindIds, actionName, content,techDeptId,userId);
        ResponseObject ro = ResponseObject.newOkResponse();
        return ro.put("msg", processTitle);
    }

    /**
     * 查询流程定义ID
     * @param ctx
     * @param processId
     * @param taskInstId
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.queryProcessDefId")
    public ResponseObject queryProcessDefId(UserContext ctx,String processId,String taskInstId) {
        DwWeb web = new DwWeb(ctx);
        return web.queryProcessDefId(ctx, processId, taskInstId);
    }

    /**
     * 查询流程定义ID
     * @param ctx
     * @param processId
     * @param taskInstId
     * @return
     */
    public ResponseObject queryActivityId(UserContext ctx,String processId,String taskInstId) {
        DwWeb web = new DwWeb(ctx);
        return web.queryProcessDefId(ctx, processId, taskInstId);
    }

    /**
     * 打开表单
     * @param ctx
     * @param processId
     * @param processDefId
     * @param mark
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.openForm")
    public ResponseObject openForm(UserContext ctx,String processId,String processDefId,String mark) {
        DwWeb web = new DwWeb(ctx);
        return web.openForm(ctx, processId, processDefId,mark);
    }

    /**
     * 打开SCM信息
     * @param ctx
     * @param bindId
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.openScmInfo")
    public ResponseObject openScmInfo(UserContext ctx,String bindId) throws Exception {
        // Declared to throw Exception with no try block, so any failure inside DwWeb.openScmInfo
        // leaves this method as an exception rather than as a response built here.
        DwWeb web = new DwWeb(ctx);
        return web.openScmInfo(ctx, bindId);
    }

    /**
     * 根据任务id获取任务tooltip信息（办理人及其部门）
     *
     * @param ctx           上下文
     * @param processInstId 流程实例
     * @param taskId        任务id
     * @return
     * @throws Exception
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.getTaskTooltip")
    public ResponseObject getTaskTooltip(UserContext ctx, String processInstId, String taskId) throws Exception {
        // The reply is a map with OWNER (the owner's USERNAME) and OWNERDEPTNAME, filled by two
        // separate lookups on the same task id; if either join finds no row, that key is still
        // present with a null value.
        ResponseObject result = ResponseObject.newOkResponse();
        Map<String, Object> mMap = new HashMap<>();
        String OWNER = null;
        Map<String, Object> map = new HashMap<>();
        map.put("taskId", taskId);
        // Only the active task table is queried, so a task id that exists only in wfh_task yields
        // null for both keys.
        List<RowMap> rowMapList = DBSql.getMaps("SELECT u.USERNAME FROM wfc_task t JOIN orguser u ON t.OWNER=u.USERID WHERE t.ID=:taskId ",map);
        if(!rowMapList.isEmpty()){
            OWNER = rowMapList.get(0).getString("USERNAME");
        }
        String OWNERDEPTNAME = null;
        Map<String, Object> map2 = new HashMap<>();
        map2.put("taskId", taskId);
        List<RowMap> rowMapList2 = DBSql.getMaps("SELECT d.DEPARTMENTNAME FROM wfc_task t JOIN orgdepartment d ON t.OWNERDEPTID=d.ID WHERE t.ID=:taskId ",map2);
        if(!rowMapList2.isEmpty()){
            OWNERDEPTNAME = rowMapList2.get(0).getString("DEPARTMENTNAME");
        }
        mMap.put("OWNER",OWNER);
        mMap.put("OWNERDEPTNAME",OWNERDEPTNAME);
        result.setData(mMap);
        return result;
    }


    /**
     * 通过流程id判断当前任务是否存在上上个节点
     *
     * @param ctx
     * @param processInstId
     * @return
     * @throws Exception
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.getRejectNode")
    public ResponseObject getRejectNode(UserContext ctx, String processInstId) throws Exception {
        // Follows two parent links: it reads the current task's SCOPEID from wfc_task, then looks
        // it up twice in wfh_task, and each row found replaces the id used for the next lookup.
        ResponseObject result = ResponseObject.newOkResponse();

        String SCOPEID = null;

        Map<String, Object> map = new HashMap<>();
        map.put("processInstId", processInstId);
        // If the instance has several active tasks, only the first row returned is used; if it has
        // none, SCOPEID stays null and the later lookups bind a null id.
        List<RowMap> rowMapList = DBSql.getMaps("SELECT SCOPEID FROM wfc_task WHERE PROCESSINSTID =:processInstId ", map);
        if (!rowMapList.isEmpty()) {
            SCOPEID = rowMapList.get(0).getString("SCOPEID");
        }

        System.out.println("-->"+processInstId);

        Map<String, Object> map2 = new HashMap<>();
        map2.put("SCOPEID", SCOPEID);
        // The first hop goes from the current task to its parent in history. If no row matches,
        // SCOPEID becomes null.
        List<RowMap> rowMapList2 = DBSql.getMaps("SELECT SCOPEID FROM wfh_task WHERE ID=:SCOPEID ", map2);
        if (!rowMapList2.isEmpty()) {
            SCOPEID = rowMapList2.get(0).getString("SCOPEID");
        } else {
            SCOPEID = null;
        }
        System.out.println("上一个节点-->"+SCOPEID);
        Map<String, Object> map3 = new HashMap<>();
        map3.put("SCOPEID", SCOPEID);
        // The second hop runs the same query on the id found by the first. Example: active task
        // scope A, history row A has scope B, history row B has scope C, so SCOPEID ends as C and
        // the data is true; if row B has a blank SCOPEID the data is false.
        List<RowMap> rowMapList3 = DBSql.getMaps("SELECT SCOPEID FROM wfh_task WHERE ID=:SCOPEID ", map3);
        if (!rowMapList3.isEmpty()) {
            SCOPEID = rowMapList3.get(0).getString("SCOPEID");
        } else {
            SCOPEID = null;
        }
        System.out.println("上上一个节点-->"+SCOPEID);

        // The data is true only when a non-blank id remains after both hops. A failed hop clears
        // the value, so a chain shorter than two hops yields false.
        result.setData(StringUtils.isNotBlank(SCOPEID));
        return result;
    }


    /**
     * 查询节点信息
     *
     * @param ctx
     * @param activityId
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.queryActivityId")
    public ResponseObject queryActivityId(UserContext ctx, String activityId) {
        DwWeb web = new DwWeb(ctx);
        return web.queryActivityId(ctx, activityId);
    }

    /**
     * 保存流程全局变量
     *
     * @param ctx
     * @param processId  流程ID
     * @param isApproval 审批结果
     * @param costAbout
     * @param passState
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.saveProcessVar")
    public ResponseObject saveProcessVar(UserContext ctx, String processId, String isApproval, String costAbout,String passState) throws Exception {
        DwWeb web = new DwWeb(ctx);
        return web.saveProcessVar(ctx, processId, isApproval, costAbout, passState);
    }
    
    /**
     * 获取当前任务的nodeNo
     *
     * @param ctx           上下文
     * @param processInstId 流程实例
     * @param taskId        任务id
     * @return
     * @throws Exception
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.getActivityTaskDefNo")
    public ResponseObject getRejectNode(UserContext ctx, String processInstId, String taskId) throws Exception {
        // Reached through the getActivityTaskDefNo command; it overloads getRejectNode with an
        // extra taskId parameter, and the two handlers are told apart by their @Mapping strings.
        ResponseObject result = ResponseObject.newOkResponse();

        String no = null;
        // The task id is checked against the task tables first, and the id read back from the
        // database, not the raw request value, is written into the @activityDefNo formula; a blank
        // or unknown id leaves taskNo null and runs no rule.
        String storedTaskId = findTaskInstId(taskId);
        if (storedTaskId != null) {
            no = SDK.getRuleAPI().executeAtScript("@activityDefNo(" + storedTaskId + ")");
        }

        Map<String, Object> mMap = new HashMap<>();
        mMap.put("taskId",taskId);
        mMap.put("taskNo",no);
        // taskId and processInstId are echoed back unchanged; processInstId plays no part in the
        // lookup.
        mMap.put("processInstId",processInstId);
        result.setData(mMap);
        return result;
    }

    /**
     * Looks up the id in the active task table and, if it is not there, in the history table. It
     * returns the stored ID column, or null when the input is blank or neither table matches.
     */
    private static String findTaskInstId(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return null;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("taskId", taskId);
        List<RowMap> rows = DBSql.getMaps("SELECT ID FROM wfc_task WHERE ID=:taskId ", params);
        if (rows.isEmpty()) {
            rows = DBSql.getMaps("SELECT ID FROM wfh_task WHERE ID=:taskId ", params);
        }
        return rows.isEmpty() ? null : rows.get(0).getString("ID");
    }

    /**
     * 获取SCM表单页面
     * @param ctx
     * @param processInstId
     * @param taskInsId
     * @param readonly
     * @return
     */
    @Mapping("com.jalmevik.user.apps.app202204289271.getSCMURLForm")
    public String getSCMURLfORM(UserContext ctx, String processInstId, String taskInsId, Integer readonly) throws Exception {
        // Unlike the other handlers, it returns the String from DwWeb.openScmHtml directly instead
        // of wrapping it in a ResponseObject.
        DwWeb web = new DwWeb(ctx);
        return web.openScmHtml(ctx, processInstId, taskInsId,readonly);
    }

    /*****************************************客户平台验证部分开始********************************************/
    //客户平台地址
    public final static String JCMH_URL = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.htgl","address") +"/sagframe-portal/";
    //用户UID后缀
    public static final String User_End="@corp.example";

    //校验客户平台token，与当前用户一致时返回SCM，否则返回OA
    @Mapping("com.jalmevik.user.apps.app202204289271.getVerifySCMToken")
    public ResponseObject getVerifySCMToken(UserContext ctx, String scmSagUserToken) throws Exception {
        // Every path that does not confirm the current user ends at the final OA response,
        // including any exception thrown in this block, such as a failed HTTP call or a missing
        // code field.
        try {
            if(StringUtils.isBlank(scmSagUserToken)){
                return ResponseObject.newOkResponse("OA");
            }
            // Two = characters are appended to the token, and this extended form is what both the
            // BO_EU_DDDL lookup and the remote URL receive.
            scmSagUserToken = scmSagUserToken+"==";
            //如果在数据库里有符合条件的 那么就不出验证scm token
            BO dddl_ls = SDK.getBOAPI().query("BO_EU_DDDL").addQuery("TOKEN =", scmSagUserToken).detail();
            if(dddl_ls != null ){
                String lastSID = dddl_ls.getString("SID");
                String lastUSERID = dddl_ls.getString("USERID");
                // The stored record counts only when its SID equals the current session id and its
                // USERID equals the current UID; a blank value in either column fails the check.
                if(StringUtils.isNotBlank(lastSID)&&lastSID.equals(ctx.getSessionId())
                        &&StringUtils.isNotBlank(lastUSERID)&&lastUSERID.equals(ctx.getUID())){
                    Date now = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH");
                    // The formatted pattern already contains the date, so this passes only within
                    // the same calendar hour in the server's default time zone. Example: a record
                    // updated at 10:05 gives SCM for a request at 10:59, while a request at 11:01
                    // goes on to the remote check.
                    if(DateUtils.isSameDay(now,dddl_ls.getUpdateDate())&&formatter.format(now).equals(formatter.format(dddl_ls.getUpdateDate()))){
                        return ResponseObject.newOkResponse("SCM");
                    }
                }
            }
            // Falls back to the portal endpoint, with the token as a query parameter; JCMH_URL is
            // built once, at class load, from the htgl app's address property.
            String url = JCMH_URL +"p3p/auth/getCurrentUserInfo?token="+scmSagUserToken;
            Map<String, Object> mapByUrl = UtilJson.getMapByUrl(url);
            // Success is recognised only by code 10000. The data field is then parsed again as
            // JSON, and its id plus User_End must equal the current UID to return SCM.
            if(mapByUrl.get("code").toString().equals("10000")){
                JSONObject userinfo = JSON.parseObject(mapByUrl.get("data").toString());
                String userId = userinfo.getString("id")+User_End;
                if(userId.equals(ctx.getUID())){
                    return ResponseObject.newOkResponse("SCM");
                }
            }
        }catch (Exception e){
        }
        return ResponseObject.newOkResponse("OA");
    }
    /*****************************************客户平台验证部分结束********************************************/

}
