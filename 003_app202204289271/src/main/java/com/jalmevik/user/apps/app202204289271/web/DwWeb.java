/*
 * Server-side actions behind process forms and a portal view: completing open tasks on several
 * process instances, deciding whether a process definition id is offered for batch handling,
 * building a filtered portal link, saving process variables and rendering an external SCM form
 * with a token. Most methods read the workflow tables WFC_PROCESS, WFC_TASK and WFC_VAR and the
 * configuration table BO_EU_SCM_BATCHFLOW through DBSql, then answer with a ResponseObject or a
 * string. saveProcessVar decides between updating an existing variable row and inserting one
 * through saveVar. openScmHtml calls getSCMTokenBySid, which fetches the token over HTTP from an
 * address configured in BO_EU_INTERFACE.
 */
package com.jalmevik.user.apps.app202204289271.web;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.evvalio.sdk.local.api.ProcessAPI;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class DwWeb extends ActionWeb {

    Logger logger = LogAPI.getLogger(DwWeb.class);
    /**
     * Set once in the constructor; completeProcess uses its UID rather than the ctx argument both
     * to select tasks and as the acting user.
     */
    UserContext uc;

    public DwWeb(UserContext user) {
        super(user);
        this.uc = user;
    }

    /**
     * 批量结束流程
     *
     * @param bindIds
     * @return
     */
    public String completeProcess(UserContext ctx, String bindIds, String actionName, String content, String techDeptId, String userId) {
        // Comma-separated instance ids are processed in order; an empty bindIds throws before any
        // database work.
        logger.info("=================处理流程参数bindIds:" + bindIds + "，content：" + content + ",techDeptId:" + techDeptId + ",userId:" + userId + "=================");
        if (org.apache.commons.lang.StringUtils.isEmpty(bindIds)) {
            throw new AWSException("未获取到流程，请重试");
        }
        // Each already ended instance appends "," plus its title, so the first title also gets a
        // leading comma; instances still running add nothing to this text.
        String endProcessTitle = "已结束流程为 ：";
        String[] processIds = bindIds.split(",");
        ProcessAPI processAPI = SDK.getProcessAPI();
        try {
            if (processIds.length <= 0) {
                return "流程操作失败，未获取到流程ID";
            }
            for (String bindId : processIds) {
                if (!processAPI.isEndById(bindId)) {
                    logger.info("=================正在处理的流程Id:" + bindId + "=================");
                    // The BO row update needs both techDeptId and userId to be non-empty; either
                    // one alone changes nothing.
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(techDeptId) && org.apache.commons.lang.StringUtils.isNotEmpty(userId)) {
                        logger.info("=================正在修改bo表信息=================");
                        DBSql.update(" UPDATE BO_EU_SCM_ORGCONFIG SET TECH_DEPT = ?,MATERIAL_AUDIT_VICELEADER = ? WHERE BINDID= ?", new Object[]{techDeptId, userId, bindId});
                    }
                    // Only tasks not in state '9' and targeted at the stored user are picked, so
                    // open tasks of other users on the same instance stay open.
                    List<RowMap> mapList = DBSql.getMaps("SELECT * FROM WFC_TASK WHERE PROCESSINSTID = ? AND TASKSTATE != '9' AND TARGET = ?", new Object[]{bindId, uc.getUID()});
                    if (mapList.size() > 0) {
                        for (RowMap rowMap : mapList) {
                            // The comment is committed before completeTask so the opinion is
                            // attached while the task is still open.
                            SDK.getTaskAPI().commitComment(rowMap.getString("ID"), uc.getUID(), actionName, content, true);
                            SDK.getTaskAPI().completeTask(rowMap.getString("ID"), uc.getUID(), true);
                        }
                    }
                } else {
                    ProcessInstance processInstance = processAPI.getInstanceById(bindId);
                    endProcessTitle += "," + processInstance.getTitle();
                }
            }
            return endProcessTitle;
        } catch (Exception e) {
            // Any failure from SQL or the SDK is rethrown with its message; nothing in this method
            // undoes instances handled before the failing one.
            throw new AWSException("批量处理流程失败：" + e.getMessage());
        }

    }

    /**
     * 获取当前流程流程图id
     *
     * @param ctx
     * @param processId
     * @return
     */
    public ResponseObject queryProcessDefId(UserContext ctx, String processId, String taskInstId) {
        // Puts the definition id under defId only when the process has a non-null V_INPUT
        // variable, the given task is in state "1", its activity is not the start activity, the
        // definition has a BO_EU_SCM_BATCHFLOW row and the activity is not that row's
        // ACTIVITYDEFID; every other branch puts an empty string.
        logger.info("=================查询流程定义id参数，流程Id:" + processId + ",taskInstId:" + taskInstId + "=================");
        ResponseObject result = ResponseObject.newOkResponse();
        // With an empty processId the response carries no defId key at all.
        if (StringUtils.isNotEmpty(processId)) {
            Map param3 = new HashMap();
            param3.put("ID", processId);
            int count = DBSql.getInt("SELECT COUNT(*) COUNT FROM WFC_VAR WHERE PROCESSINSTID=:ID AND VARNAME='V_INPUT'  AND TEXTVALUE IS NOT NULL ", "COUNT", param3);
            // No filled V_INPUT variable means the process is not offered, so defId is empty.
            if (count < 1){
                logger.info("=================查询count为=================" + count);
                result.put("defId", "");
                return result;
            }

            Map param1 = new HashMap();
            param1.put("ID", taskInstId);
            String taskState = DBSql.getString("SELECT TASKSTATE FROM WFC_TASK WHERE ID=:ID", "TASKSTATE", param1);
            logger.info("=================当前流程任务状态:" + taskState + "=================");
            if ("1".equals(taskState) || "1" == taskState) {
                Map param = new HashMap();
                param.put("ID", processId);
                String defId = DBSql.getString("SELECT PROCESSDEFID FROM WFC_PROCESS WHERE ID=:ID", "PROCESSDEFID", param);
                String activityId = DBSql.getString("SELECT ACTIVITYDEFID FROM WFC_TASK WHERE PROCESSINSTID=:ID", "ACTIVITYDEFID", param);
                logger.info("=================当前流程任务处于的节点id:" + activityId + "=================");
                String startActivityId = DBSql.getString("SELECT STARTACTIVITYID FROM WFC_PROCESS WHERE ID=:ID", "STARTACTIVITYID", param);
                logger.info("=================当前流程开始节点id:" + startActivityId + "=================");
                // A task still sitting at the start activity is never offered for batch handling.
                if (activityId.equals(startActivityId)) {
                    result.put("defId", "");
                    return result;
                }
                Map param2 = new HashMap();
                param2.put("DEFID", defId);
                // This lookup only tests whether the definition is configured; the value read
                // equals defId when found.
                String defId2 = DBSql.getString("SELECT BATCHPROCESSDEFID FROM BO_EU_SCM_BATCHFLOW WHERE BATCHPROCESSDEFID=:DEFID", "BATCHPROCESSDEFID", param2);
                if (org.apache.commons.lang.StringUtils.isNotEmpty(defId2)) {
                    String activitydefId = DBSql.getString("SELECT ACTIVITYDEFID FROM BO_EU_SCM_BATCHFLOW WHERE BATCHPROCESSDEFID=:DEFID", "ACTIVITYDEFID", param2);
                    logger.info("=================配置表排除的节点id:" + activitydefId + "=================");
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(activitydefId)) {
                        // Example: with configured ACTIVITYDEFID "A", a task at "A" gets "" and a
                        // task at "B" gets defId; an empty configured ACTIVITYDEFID gives defId
                        // for any activity. The logged digits 1 to 5 mark which branch ran.
                        if (activityId.equals(activitydefId)) {
                            logger.info("1");
                            result.put("defId", "");
                        } else {
                            logger.info("2");
                            result.put("defId", defId);
                        }
                    } else {
                        logger.info("3");
                        result.put("defId", defId);
                    }
                } else {
                    logger.info("4");
                    result.put("defId", "");
                }
            } else {
                logger.info("5");
                result.put("defId", "");
            }
        }
        return result;
    }


    /**
     * Builds a portal link whose condition always filters on PROCESSDEFID and adds one equality
     * term for each column name found in the FILTER text configured for that definition.
     */
    public ResponseObject openForm(UserContext ctx, String processId, String processDefId, String mark) {
        logger.info("=================查询dw的流程id:" + processId + "，processDefId："+processDefId+"mark："+mark+"=================");
        String wlzl = "";
        String suppliersName = "";
        String wldl = "";
        String defId = "";
        String APPLYCODE= "";
        String activityDefId = "";
        // With an empty processId, defId and the four filter values stay empty strings.
        if (StringUtils.isNotEmpty(processId)){
            Map param = new HashMap();
            param.put("PROCESSINSTID",processId);
            defId = DBSql.getString("SELECT PROCESSDEFID FROM WFC_PROCESS WHERE ID=:PROCESSINSTID ","PROCESSDEFID",param);
            RowMap rowMap = DBSql.getMap("select BIG_CLASS_CODE,MID_CLASS_CODE,SUPPLIERSNAME,APPLYCODE from VIEW_EU_SUPPLIERSVAR where PROCESSINSTID=?", new Object[]{processId});
            // When the view has no row for the instance, the filter values stay empty strings.
            if (rowMap!=null){
                wlzl = rowMap.getString("MID_CLASS_CODE");
                suppliersName = rowMap.getString("SUPPLIERSNAME");
                wldl = rowMap.getString("BIG_CLASS_CODE");
                APPLYCODE = rowMap.getString("APPLYCODE");
            }

        }
        logger.info("=================过滤的结果:" + wlzl + "，" + suppliersName + "，"+ wldl + "，"+ defId  + "=================");

        // contains is a substring test, so FILTER "BIG_CLASS_CODE,SUPPLIERSNAME" with definition D
        // yields
        // [{cp:'=',fd:'PROCESSDEFID',cv:'D'},{cp:'=',fd:'BIG_CLASS_CODE',cv:'...'},{cp:'=',fd:'SUPPLIERSNAME',cv:'...'}].
        String FILTER = DBSql.getString("select FILTER from BO_EU_SCM_BATCHFLOW where BATCHPROCESSDEFID=?", new String[]{defId});

        // The opening bracket is closed only after all optional terms are appended; values are
        // placed between single quotes as read.
        String condition = "[{cp:'=',fd:'PROCESSDEFID',cv:'" + defId + "'}";
        if (FILTER.contains("BIG_CLASS_CODE")){
            condition = condition + ",{cp:'=',fd:'BIG_CLASS_CODE',cv:'" + wldl + "'}";
        }
        if (FILTER.contains("MID_CLASS_CODE")){
            condition = condition + ",{cp:'=',fd:'MID_CLASS_CODE',cv:'" + wlzl + "'}";
        }
        if (FILTER.contains("SUPPLIERSNAME")){
            condition = condition + ",{cp:'=',fd:'SUPPLIERSNAME',cv:'" +  suppliersName + "'}";
        }
        if (FILTER.contains("APPLYCODE")){
            condition = condition + ",{cp:'=',fd:'APPLYCODE',cv:'" +  APPLYCODE + "'}";
        }
        condition = condition + "]";
        // The group, app and view ids are fixed; the finished condition text is appended last as
        // the condition parameter.
        String url = "./w?sid=" + ctx.getSessionId() + "&cmd=CLIENT_DW_PORTAL&processGroupId=obj_2217b841fd3e4867a8553b611c4cb587&appId=com.jalmevik.user.apps.app202204289271&dwViewId=obj_35f98b5e5cff4ca2b3c2eca84aba9a56&condition=" + condition;
        logger.info("=================返回dw地址:" + url + "=================");
        return ResponseObject.newOkResponse().put("url", url);
    }

    public ResponseObject openScmInfo(UserContext ctx, String bindId) throws Exception {
        logger.info("=================打开SCM明细表单参数bindId:" + bindId + "=================");
        Map param = new HashMap();
        param.put("ID",bindId);
        // EXT3 is the same column openScmHtml shows for finished or read-only tasks.
        String url = DBSql.getString("SELECT EXT3 FROM WFC_PROCESS WHERE ID=:ID","EXT3",param);
        logger.info("url: " + url);
        return ResponseObject.newOkResponse().put("url", url);
    }


    /**
     * 获取当前流程流程图id
     *
     * @param ctx
     * @return
     */
    public ResponseObject queryActivityId(UserContext ctx, String activityId) {
        // Answers "ok" when any BO_EU_SCM_BATCHFLOW row names this activity in ACTIVITYDEFID,
        // whatever its definition, and an empty string otherwise.
        logger.info("=================查询流程定义id参数，流程Id:" + activityId + "=================");
        ResponseObject result = ResponseObject.newOkResponse();
        Map param = new HashMap();
        param.put("ACTIVITYDEFID", activityId);
        String activitydefId = DBSql.getString("SELECT ACTIVITYDEFID FROM BO_EU_SCM_BATCHFLOW WHERE ACTIVITYDEFID=:ACTIVITYDEFID", "ACTIVITYDEFID", param);
        if (StringUtils.isNotEmpty(activitydefId)) {
            logger.info("=================查询流程排除节点ID存在=================");
            result.put("result", "ok");
        } else {
            result.put("result", "");
        }
        return result;
    }

    /**
     * 保存是否立项、预估金额和是否公示
     */
    public ResponseObject saveProcessVar(UserContext ctx, String processId, String isApproval, String costAbout, String passState) throws Exception {
        // Each of the three values is written only when non-empty, under is_approval,
        // estimated_money and passState; an empty value leaves its variable untouched.
        logger.info("=================编辑页面参数，流程Id:" + processId + "，是否立项:" + isApproval + "，预估金额:" + costAbout + "=================");
        ResponseObject result = ResponseObject.newOkResponse();
        if (org.apache.commons.lang.StringUtils.isNotEmpty(isApproval)) {
            Map param = new HashMap<>();
            param.put("PROCESSINSTID", processId);
            param.put("VARNAME", "is_approval");
            // Looking up the row id first makes repeated saves update the one existing row instead
            // of inserting another.
            String approval = DBSql.getString("SELECT ID FROM wfc_var WHERE PROCESSINSTID=:PROCESSINSTID AND VARNAME=:VARNAME", "ID", param);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(approval)) {
                logger.info("=================修改变量表，是否立项=================");
                DBSql.update(" update wfc_var SET TEXTVALUE = ? " +
                        "WHERE PROCESSINSTID = ? AND VARNAME= 'is_approval'", new Object[]{isApproval, processId});
            } else {
                logger.info("=================添加变量表，是否立项=================");
                saveVar(processId, isApproval, "is_approval");
            }
        }
        if (org.apache.commons.lang.StringUtils.isNotEmpty(costAbout)) {
            Map param2 = new HashMap<>();
            param2.put("PROCESSINSTID", processId);
            param2.put("VARNAME", "estimated_money");
            String estimatedMoney = DBSql.getString("SELECT ID FROM wfc_var WHERE PROCESSINSTID=:PROCESSINSTID AND VARNAME=:VARNAME", "ID", param2);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(estimatedMoney)) {
                logger.info("=================修改变量表，预估金额=================");
                DBSql.update(" update wfc_var SET TEXTVALUE = ? " +
                        "WHERE PROCESSINSTID = ? AND VARNAME= 'estimated_money'", new Object[]{costAbout, processId});
            } else {
                logger.info("=================添加变量表，预估金额=================");
                saveVar(processId, costAbout, "estimated_money");
            }
        }
        if (org.apache.commons.lang.StringUtils.isNotEmpty(passState)) {
            Map param2 = new HashMap<>();
            param2.put("PROCESSINSTID", processId);
            param2.put("VARNAME", "passState");
            String estimatedMoney = DBSql.getString("SELECT ID FROM wfc_var WHERE PROCESSINSTID=:PROCESSINSTID AND VARNAME=:VARNAME", "ID", param2);
            if (org.apache.commons.lang.StringUtils.isNotEmpty(estimatedMoney)) {
                logger.info("=================修改变量表，是否公示=================");
                DBSql.update(" update wfc_var SET TEXTVALUE = ? " +
                        "WHERE PROCESSINSTID = ? AND VARNAME= 'passState'", new Object[]{passState, processId});
            } else {
                logger.info("=================添加变量表，是否公示=================");
                saveVar(processId, passState, "passState");
            }
        }


        return result;
    }

    /***
     * 插入wfc_var表
     * @param processId 流程实例id
     * @param varName 变量名称
     * @param textval 值
     * @throws Exception
     */
    public void saveVar(String processId, String textval, String varName) throws Exception {
        // Inserts one WFC_VAR row with a fresh UUID, public scope, string type and zero long and
        // double values; callers pass the value before the name, matching the parameter order
        // rather than the doc tags.
        Connection conn = null;
        try {
            conn = DBSql.open();
            // With auto-commit off the insert becomes visible only at the explicit commit; a
            // failure rolls back and rethrows, and the connection is closed in every case.
            conn.setAutoCommit(false);

            Map params = new HashMap();
            params.put("ID", UUIDGener.getUUID());
            params.put("PROCESSINSTID", processId);
            params.put("VARSCOPE", "public");
            params.put("VARNAME", varName);
            params.put("VALUETYPE", "string");
            params.put("TEXTVALUE", textval);
            params.put("LONGVALUE", "0");
            params.put("DOUBLEVALUE", "0.0000000000");

            String sql = " INSERT INTO WFC_VAR(ID,PROCESSINSTID,VARSCOPE,VARNAME,VALUETYPE,TEXTVALUE,LONGVALUE ,DOUBLEVALUE)  VALUES(:ID,:PROCESSINSTID,:VARSCOPE,:VARNAME,:VALUETYPE,:TEXTVALUE,:LONGVALUE ,:DOUBLEVALUE)";

            DBSql.update(conn, sql.toString(), params);
            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            DBSql.close(conn);
        }
    }

    /**
     * Renders SCMURLForm.html with sid, USERID, scmUrl and token, choosing EXT3 for history tasks
     * or readonly 1 and EXT5 otherwise.
     */
    public String openScmHtml(UserContext ctx, String processInstId, String taskInsId, Integer readonly) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // sid and USERID come from this action's own context, while the token uses the session id
        // of ctx.
        map.put("sid", this.getContext().getSessionId());
        map.put("USERID", this.getContext().getUID());

        TaskInstance taskIns = SDK.getTaskAPI().getInstanceById(taskInsId);
        ProcessInstance processIns = SDK.getProcessAPI().getInstanceById(processInstId);
        String scmUrl = null;
        // readonly is unboxed only when the task is not a history task, and must then be non-null.
        if (taskIns.isHistoryTask() || readonly.intValue() == 1) {
            //已办任务
            scmUrl = processIns.getExt3();
        } else {
            //待办任务
            scmUrl = processIns.getExt5();
        }
        map.put("scmUrl", scmUrl);
        map.put("token", getSCMTokenBySid(ctx.getSessionId()));
        return HtmlPageTemplate.merge("com.jalmevik.user.apps.app202204289271", "SCMURLForm.html", map);
    }

    /**
     * 根据SID获取Token
     */
    public String getSCMTokenBySid(String sid) {
        // Posts {"username": sid} as JSON to the address stored under ADDCODE scm_token and
        // returns data.access_token; with no address configured it returns "" without any request.
        String url = DBSql.getString("SELECT ADDRESS FROM BO_EU_INTERFACE WHERE ADDCODE = 'scm_token'");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", sid);
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        try {
            // A new client is built per call and closed in the finally block together with the
            // response.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            String responseBody = null;
            HttpPost httpPost = new HttpPost(url);
            // jsonObject is created above and never null here, so the body is always set.
            if(jsonObject!=null){//有请求参数
                StringEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");
                httpPost.setEntity(entity);
            }
            httpPost.setHeader("Content-Type", "application/json;charset=utf8");
            CloseableHttpResponse response = null;
            HttpEntity responseEntity = null;
            // Request errors are only printed, so execution continues with a null body; any
            // parsing failure then reaches the outer catch, which returns an empty string.
            try {
                response = httpClient.execute(httpPost);
                responseEntity = response.getEntity();
                responseBody = EntityUtils.toString(responseEntity);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(httpClient != null)
                        httpClient.close();
                    if(response != null)
                        response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // data is turned back into text and parsed again, so it works whether data arrives as
            // a nested object or as a JSON string; {"data":{"access_token":"t"}} returns "t".
            String dataJson = String.valueOf(JSONObject.parseObject(responseBody).get("data"));
            JSONObject tokenObject = JSONObject.parseObject(dataJson);
            return tokenObject.getString("access_token");
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
            return "";
        }
    }
}
