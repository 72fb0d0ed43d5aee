/*
 * Serves four portal commands and two read helpers for process and PAL document pages. The first
 * command trades an incoming code for an access token and user info, logs a login, and returns a
 * portal home-page address that carries the user's session. The second checks or renews the
 * session, cleans up the task id, and hands off to the platform form renderer. The desktop and
 * phone reading pages list the main document and its numbered attachments with preview links, then
 * report the item as read over SOAP and raise the read counters. Each mapped method opens its own
 * DBSql connection, passes it to setUserLog and setRecord, and closes it in finally.
 */
package com.jalmevik.user.apps.integration.oauth;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.client.form.UserTaskFormsWeb;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSQuotaException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.TaskAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integration.util.HttpClientUtils;
import com.jalmevik.user.apps.app20250109170254.utils.UtilUrl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds no fields, so all state lives in each request. The mapped methods only share the database
 * tables they read and write, and the helpers always use the caller's connection instead of
 * opening their own.
 */
@Controller
@SuppressWarnings("all")
public class TaskController {


    /**
     * Moves through the token response, then the user-info response, then the employeenumber
     * field. If any step yields nothing, userid stays empty. The returned string is an address
     * that the framework sends the browser to, and the incoming code is appended to it unchanged.
     */
    @Mapping("com.yili_pal_portal_open")
    public String openPALConsole( String code) throws Exception {
        ResponseObject r = ResponseObject.newOkResponse();
        // Opened before the try so that the finally block can always close it. Its only use is the
        // login-log insert below.
        Connection open = DBSql.open();
        try {
        // Stays empty unless the user-info JSON carries a non-empty employeenumber. That value
        // then serves as the platform UID for logging and for the session.
        String userid = "";//系统用户id
        App app = new App();
        String token_url = "http://sso.example:8088/portal/login.html";
        // The code and the login page address go to App.getTokens. The reply is parsed as JSON
        // only when it is non-empty.
        String tokens = app.getTokens(token_url, code);//access_token
        if (!StringUtils.isEmpty(tokens)) {
            JSONObject jsonObjects = JSONObject.parseObject(tokens);
            // The access_token field of the token JSON is the only value carried forward to the
            // user-info request.
            String access_token = jsonObjects.getString("access_token");

            // Looks up the user with the access token. An empty reply skips the UID and logging
            // steps completely.
            String userInfo = app.getUserInfo(access_token);
            if (StringUtils.isNotEmpty(userInfo)) {
                JSONObject json = JSONObject.parseObject(userInfo);//OA账号：json.get("employeenumber");
                // The employeenumber field is taken as the platform user id. For example, a reply
                // of {"employeenumber":"E100"} makes userid "E100".
                if (StringUtils.isNotEmpty(json.getString("employeenumber"))) {
                    userid = json.getString("employeenumber");
                    // Failures while writing the type-1 log are swallowed, so a logging problem
                    // never stops the redirect from being built.
                    try {
                        setUserLog("",userid,"1",open);
                    }catch (Exception e) {

                    }
                }
            }
        }
        //到portal页面
        String sessionId = UserContext.fromUID(userid).getSessionId();
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // 跳转地址
        String url = portalUrl + "/r/w?sid=" + sessionId + "&cmd=com.evvalio.apps.skins.mportal3_home_page&id=5af46cd5-a1bc-4125-a144-86d1a199eec1";

        // Joins the fixed home-page command and page id with the session id, oauthName=oauthLogin
        // and the original code. The code is not encoded again, so it must already be URL-safe.
        return "https://portal.example:8088/portal/r/or?cmd=com.evvalio.apps.skins.mportal3_home_page&id=5af46cd5-a1bc-4125-a144-86d1a199eec1"
                        + "&sid=" + sessionId
                        + "&oauthName=oauthLogin&code=" + code;
        } finally {
            // Runs on both the normal return and any exception, so each request releases exactly
            // the one connection it opened.
            DBSql.close(open);
        }
    }

    /**
     * 用户登录日志
     * @param processInstId
     * @param userid
     * @param logType //1.单点登录（系统登录）2.访问表单地址  3根据地址点进PAL下待阅详情链接
     */
    public void setUserLog(String processInstId,String userid,String logType,Connection conn){
        // The whole body runs only for a non-empty UID. A null or empty UID writes no log row and
        // moves no to-read record.
        if(UtilString.isNotEmpty(userid)){

            // Only type 3 promotes the pending to-read row. Types 1 and 2 go straight to the
            // login-log insert below.
            if("3".equals(logType)){
                SimpleDateFormat ssf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Gives second precision, for example a value of the form yyyy-MM-dd HH:mm:ss. It
                // becomes READTIMES on the already-read copy.
                String dateTime = ssf.format(new Date());

                String sqly = "SELECT PROCESSID,USER_ID,USERDEP,READTIMES,DATAID,TITLE,SENDTYPE,READSTATE,READCOUNT,ID FROM BO_ACT_DATAID WHERE" +
                        " PROCESSID = ?" +
                        " AND USER_ID = ? ";
                // Fetches the pending to-read row for this process and user. Parameters are bound,
                // so the ids go in as values.
                RowMap mapsy = DBSql.getMap(conn, sqly, processInstId, userid);
                // When nothing is pending there is nothing to move, so the already-read table is
                // left alone.
                if (null != mapsy && !mapsy.isEmpty()) {
                    String alsqly = "SELECT USER_ID FROM BO_ACT_ALREADY_DATAID WHERE" +
                            " PROCESSID = ?" +
                            " AND USER_ID = ? ";
                    RowMap alsqlyMap = DBSql.getMap(conn, alsqly, processInstId, userid);
                    // Inserts only when no already-read row exists for the pair. Repeated opens
                    // therefore never create a second already-read copy.
                    if (alsqlyMap == null) {
                        String sql = "insert into BO_ACT_ALREADY_DATAID (ID,PROCESSID,USER_ID,READTIMES,DATAID,TITLE,READSTATE) values (?, ?, ?, ?, ?, ?, ?)";
                        String id = UUIDGener.getUUID();
                        // Copies PROCESSID, USER_ID, DATAID, TITLE and READSTATE from the pending
                        // row. It adds a fresh UUID and the current time.
                        int update = DBSql.update(conn, sql, id, mapsy.getString("PROCESSID"), mapsy.getString("USER_ID"), dateTime, mapsy.getString("DATAID"), mapsy.getString("TITLE"), mapsy.getString("READSTATE"));
                        // Deletes the pending row only after the insert changed a row. This way
                        // the record is always present in at least one of the two tables.
                        if(update !=0){
                            String sql1 = "DELETE FROM BO_ACT_DATAID WHERE PROCESSID = ? AND USER_ID = ?";
                            int count1 = DBSql.update(conn, sql1, processInstId, userid);
                        }
                    }
                }
            }

        // Date only, so the time of day is dropped. Every call in one day shares the same
        // LOGINTIME.
        String logTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date()); // 登录时间
        BO bo = new BO();
        ORGAPI orgapi = SDK.getORGAPI();
        // User and department come from the platform org service by UID. USERBUNAME takes the
        // user's Ext4 value, and USERDEPTNAME takes the cached department path name.
        UserModel user = orgapi.getUser(userid);
        DepartmentModel departmentByUser = orgapi.getDepartmentByUser(userid);
        bo.set("LOGINUSERNAME",userid);
        bo.set("USERBUNAME",user.getExt4());
        bo.set("USERPOST",user.getPositionName());
        bo.set("USERDEPTNAME",departmentByUser.getPathNameOfCache());
        bo.set("LOGINTIME",logTime);
        // Each call inserts a new row with a count of 1 instead of raising an existing count, so
        // repeated logins show up as separate rows.
        bo.set("LOGINCOUNTS",1);
        // logType must be a numeric string. The callers pass "1", "2" or "3", and any other text
        // would throw NumberFormatException here.
        bo.set("LOGTYPE",Integer.valueOf(logType));
        // The row is created under the admin context, not the logged-in user's, so record
        // ownership does not depend on the user's own permissions.
        SDK.getBOAPI().createDataBO("BO_EU_USER_LOGIN_LOG", bo, UserContext.fromUID("admin"));
        }
    }

    /**
     * First writes a type-2 access log, then makes sure a live session exists, then works out
     * taskInstId and its open state from the task service. It returns the HTML that
     * UserTaskFormsWeb.getFormPage builds from the request parameters.
     */
    @Mapping("com.yili_form_page_open")
    public String openFormPage(UserContext me, RequestParams params) {
        // This connection serves only the access-log write. The form rendering below opens
        // whatever it needs through the platform.
        Connection conn = DBSql.open();
        try {
            // Log failures are caught and ignored, so the form still opens.
            setUserLog("",me.getUID(),"2",conn);
        }catch (Exception e) {

        }

        try {
        String sessionId = me.getSessionId();
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // When the current session is no longer valid, a new client session is registered for the
        // same UID without a password. It uses language "cn" and the caller's device type.
        if (!SDK.getPortalAPI().checkSession(sessionId)) {
            SSOUtil ssoUtil = new SSOUtil();
            sessionId = ssoUtil.registerClientSessionNoPassword(me.getUID(), "cn", portalUrl, me.getDeviceType());
        }
        // The form context is built from the possibly renewed session id, so rendering uses a live
        // session even if the original had expired.
        UserContext uc = UserContext.fromSessionId(sessionId);
        UserTaskFormsWeb web = new UserTaskFormsWeb(uc);
        String processInstId = params.get("processInstId");
        String taskInstId = params.get("taskInstId");
        // The literal text "null", as sent by some links, is treated the same as no task id at
        // all.
        if (!UtilString.isEmpty(taskInstId) && taskInstId.equals("null")) {
            taskInstId = "";
        }
        // Stays 0 whenever no usable task is found. Only a live task passes on its own state.
        int openState = 0;
        if (!taskInstId.equals("")) {
            TaskAPI taskAPI = SDK.getTaskAPI();
            TaskInstance taskInstance = taskAPI.getTaskInstance(taskInstId);
            // A missing task, or one whose control state is "delete", is dropped. The form then
            // opens without a task id, usually read-only against the process.
            if (null == taskInstance) {
                taskInstId = "";
            } else if ("delete".equals(taskInstance.getControlState())) {
                taskInstId = "";
            } else {
                // For a live task, its state becomes openState, which getFormPage uses to choose
                // how the form opens.
                openState = taskInstance.getState();
            }
        }
        // Defaults are page 1 and empty strings for formDefId and boId when the request leaves
        // them out.
        int currentPage = params.getInt("currentPage", 1);
        String formDefId = params.get("formDefId", "");
        String boId = params.get("boId", "");
        String lang = params.get("lang");
        // A lang parameter, when given, replaces the caller's language setting before rendering.
        if (!UtilString.isEmpty(lang)) {
            me.setLanguages(lang);
        }
        String extParam = params.get("extParam");
        JSONObject extParamJO = null;
        // extParam arrives URL-encoded. For example, %7B%22a%22%3A1%7D decodes to {"a":1} and is
        // then parsed as JSON. If decoding fails, extParamJO stays null.
        if (!UtilString.isEmpty(extParam)) {
            try {
                extParamJO = JSONObject.parseObject(URLDecoder.decode(extParam, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Shows the toolbar unless the request sends displayToolbar=false.
        boolean isDisplayToolbar = params.getBoolean("displayToolbar", true);
        return web.getFormPage(processInstId, taskInstId, openState, currentPage, formDefId, boId, isDisplayToolbar, extParamJO);
        } finally {
            // Closes the log connection whether rendering succeeds or throws.
            DBSql.close(conn);
        }
    }

    /**
     * Builds the model for the desktop template index_web.html. The model holds the session id,
     * the process id, the title, the release instructions as HTML, and the ordered list of
     * documents and attachments under jsonlist. The method also reports the item as read, raises
     * the read counts, and moves the pending to-read row.
     */
    @Mapping("com.yili_process_page")
    public String processTest(UserContext me, RequestParams params) throws IOException, SQLException {
        // The start time is printed here and compared at the end, where the elapsed seconds are
        // printed.
        long start_time=System.currentTimeMillis(); //获取开始时间
        System.out.println("com.yili_process_page开始时间>>>>>>>>>>>>"+start_time);
        String devType = me.getDeviceType();
        String html = "index_web.html";
        // One connection covers every SQL step. The outer catch prints failures, so the template
        // still merges with whatever keys map already held.
        Connection conn = DBSql.open();
        // Gets one "true" or "false" for every attachment row in every list. A single "false"
        // turns off the numeric sort later.
        ArrayList<String> isNumberAscArray = new ArrayList<>();
        // Insertion-ordered model. Keys are overwritten when put twice, as sid is.
        Map<String, Object> map = new LinkedHashMap<>();
        try {
            JSONArray jsonArray = new JSONArray();
            String sid = me.getSessionId();
            String processInstId = params.get("processInstId");
            String taskInstId = params.get("taskInstId");
            // The process instance supplies the title for the read record and the app id for every
            // preview call.
            ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processInstId);

            try {
                // Counts this user's view of the process. Any failure is ignored, so the page
                // still builds.
                setRecord(me.getUID(),processInstId,instanceById.getTitle(),conn);
            }catch (Exception e) {
            }


            // The to-read lookups use usercode. It defaults to "admin" and only the request
            // parameter can change it, unlike the phone page, which uses the logged-in UID.
            String usercode = "admin";
            if (UtilString.isNotEmpty(params.get("usercode"))) {
                usercode = params.get("usercode");
            }
            map.put("sid", sid);
            // Fetches the three child lists for the process in creation order. Rows from _N are
            // keyed by PUBLISHFILEID, rows from _C by CHANGEDFILEIDNEW, and rows from _S by
            // STOPFILEID.
            List<BO> list = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processInstId).orderByCreated().asc().list();
            List<BO> lists = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", processInstId).orderByCreated().asc().list();
            List<BO> list_stop = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", processInstId).orderByCreated().asc().list();
            int num = 1;

            // For each row, one entry for the repository file is added, followed by one entry per
            // uploaded file of that repository.
            if (list.size() > 0) {
                for (BO bo : list) {
                    JSONObject jsonObject = new JSONObject();
                    // The repository id is looked up by PUBLISHFILEID so that it can serve as the
                    // uuid of the publisher open link.
                    String is_not_publish_sql = "SELECT id,PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID ='" + bo.get("PUBLISHFILEID") + "'";//未发布的ID
                    RowMap Row_maps_is_not_publish = DBSql.getMap(conn, is_not_publish_sql);
                    String id = bo.getString("TASKID");
                    jsonObject.put("title", bo.get("PUBLISHFILENAME"));
                    // Main entries always get file_number 0. They add nothing to isNumberAscArray,
                    // so they never block the sort, and they sort ahead of numbered attachments.
                    jsonObject.put("file_number", 0);
                    // The link opens the publisher file view with the repository uuid, the session
                    // id and the row's TASKID.
                    jsonObject.put("link", SDK.getPortalAPI().getPortalUrl() + "/r/w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + Row_maps_is_not_publish.getString("id") + "&sid=" + sid + "&taskId=" + id);
                    jsonObject.put("size", "");
                    jsonObject.put("taskId", id);
                    jsonObject.put("id", bo.getString("PUBLISHFILEID"));//PAL文件ID  APP_ACT_COE_PAL_UPFILE关联  PALREPOSITORYID
                    jsonArray.add(jsonObject);
                    //显示附件
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                            "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("PUBLISHFILEID") + "') " +
                            "ORDER BY FILENAME ASC";
                    // For repository methods control.policy and process.scheme, the query is
                    // narrowed to FILETYPE 'f'. For any other method, or a null one, every upfile
                    // row of the repository is listed.
                    String methodId = DBSql.getString(conn, "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("PUBLISHFILEID") + "'");
                    if (UtilString.isNotEmpty(methodId) && (methodId.equals("control.policy") || methodId.equals("process.scheme"))) {
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                                "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("PUBLISHFILEID") + "') AND FILETYPE = 'f' " +
                                "ORDER BY FILENAME ASC";
                    }
                    // Rows come back in string order by FILENAME. For example, "附件10:…" sorts
                    // before "附件2:…", which is why the numeric sort follows later.
                    List<RowMap> maps = DBSql.getMaps(conn, sql_upfile);
                    UserContext userContext = UserContext.fromSessionId(sid);
                    // Built once per document under the session's context. It turns each upfile
                    // row into a DCContext that locates the stored file.
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    //预览所需要的参数
                    for (RowMap row : maps) {
                        // Type, file name, repository id and shape id together identify the stored
                        // file for getDCContext.
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // 传参
                        Map params_previews = new HashMap<>();

                        // Preview options for the online document addon. Download, print and copy
                        // are on, PNG conversion is off, and encryption is off.
                        params_previews.put("isDownload", true);
                        params_previews.put("fileNameOriginal", row.getString("FILENAME"));
                        params_previews.put("isPDFCovertPNG", 0);
                        params_previews.put("extParams", "");
                        params_previews.put("isPrint", true);
                        params_previews.put("isShowBackbtn", "");
                        params_previews.put("sourceDc", dcContexts);
                        params_previews.put("isShowDefaultToolbar", true);
                        params_previews.put("isCopy", true);
                        params_previews.put("sid", sid);
                        params_previews.put("isEncrypt", false);
                        AppAPI appAPIs = SDK.getAppAPI();
                        String sourceAppId = instanceById.getAppId();
                        String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/filePreview";
                        // Calls the filePreview ASLP service in the process's app context. The url
                        // value of the response becomes the attachment link.
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params_previews);
                        JSONObject jsonObject1 = new JSONObject();
                        String fileNamel = row.getString("FILENAME");
                        // Numbering requires a non-empty name that contains "附件", is longer than
                        // two characters, and has an ASCII or full-width colon.
                        if (UtilString.isNotEmpty(fileNamel) &&
                                fileNamel.contains("附件") &&
                                fileNamel.length() > 2 &&
                                (fileNamel.contains(":") || fileNamel.contains("："))) {
                            // The number counts only when the name starts with "附件". Otherwise the
                            // row is marked "false".
                            if (fileNamel.indexOf("附件") == 0) {
                                // Always overwritten, because the condition above guarantees that
                                // one of the two colons is present. The ASCII colon wins when both
                                // appear.
                                int indexOf2 = 3;
                                // 使用substring方法获取指定区间的字符串
                                if (fileNamel.contains(":")) {
                                    indexOf2 = fileNamel.indexOf(":");
                                } else if (fileNamel.contains("：")) {
                                    indexOf2 = fileNamel.indexOf("：");
                                }
                                // Takes the characters between "附件" and the colon. For example,
                                // "附件12:说明.docx" gives "12", so file_number is 12. "附件:说明" gives
                                // "", which is marked "false".
                                String numberStr = fileNamel.substring(2, indexOf2);
                                // The empty check is needed because isNumeric accepts "". A digit
                                // string too large for int makes parseInt throw, and the outer
                                // catch prints the exception.
                                if (isNumeric(numberStr) && !"".equals(numberStr)) {
                                    isNumberAscArray.add("true");
                                    int fileNumber = Integer.parseInt(numberStr);
                                    jsonObject1.put("file_number", fileNumber);
                                } else {
                                    // Non-digit text between the prefix and the colon, such as
                                    // "附件一:" or "附件 1:", turns off the sort for the whole page.
                                    isNumberAscArray.add("false");
                                }
                            } else {
                                isNumberAscArray.add("false");
                            }
                        } else {
                            isNumberAscArray.add("false");
                        }
                        // The title is always the stored file name, whether or not a number was
                        // found.
                        jsonObject1.put("title", row.getString("FILENAME"));
                        String base_url = "https://portal.example:8088/portal/r";
                        // For names without .xls, the first character of the returned url is
                        // dropped and the rest is appended to the fixed portal base. A returned
                        // url of ./x would become the base followed by /x.
                        if (!row.getString("FILENAME").toString().contains(".xls") && !row.getString("FILENAME").toString().contains(".xlsx")) {
                            jsonObject1.put("link", base_url + ros.get("url").toString().substring(1));
                        } else {
                            // Excel names keep the url exactly as the preview service returned it.
                            jsonObject1.put("link", ros.get("url").toString().substring(0));
                        }
                        jsonArray.add(jsonObject1);
                    }

                    num++;
                }
            }
            // Stopped files are listed only when the process has neither new nor changed files.
            if (list.size() == 0 && lists.size() == 0 && list_stop.size() > 0) {
                for (BO bo : list_stop) {
                    JSONObject jsonObject = new JSONObject();
                    // Same pattern as the publish list, but with STOPFILEID and STOPFILENAME as
                    // the file id and title.
                    String is_not_publish_sql = "SELECT id,PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID ='" + bo.get("STOPFILEID") + "'";//未发布的ID
                    RowMap Row_maps_is_not_publish = DBSql.getMap(conn, is_not_publish_sql);
                    String id = bo.getString("TASKID");
                    jsonObject.put("title", bo.get("STOPFILENAME"));
                    jsonObject.put("file_number", 0);
                    jsonObject.put("link", SDK.getPortalAPI().getPortalUrl() + "/r/w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + Row_maps_is_not_publish.getString("id") + "&sid=" + sid + "&taskId=" + id);
                    jsonObject.put("size", "");
                    jsonObject.put("id", bo.getString("STOPFILEID"));//PAL文件ID  APP_ACT_COE_PAL_UPFILE关联  PALREPOSITORYID
                    jsonObject.put("taskId", id);
                    jsonArray.add(jsonObject);
                    //显示附件
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                            "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("STOPFILEID") + "') " +
                            "ORDER BY FILENAME ASC";
                    // The same filter on the method id as for published files: only 'f' uploads
                    // for control.policy and process.scheme.
                    String methodId = DBSql.getString(conn, "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("STOPFILEID") + "'");
                    if (UtilString.isNotEmpty(methodId) && (methodId.equals("control.policy") || methodId.equals("process.scheme"))) {
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                                "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("STOPFILEID") + "') AND FILETYPE = 'f' " +
                                "ORDER BY FILENAME ASC";
                    }
                    List<RowMap> maps = DBSql.getMaps(conn, sql_upfile);
                    UserContext userContext = UserContext.fromSessionId(sid);
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    //预览所需要的参数
                    for (RowMap row : maps) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // 传参
                        Map params_previews = new HashMap<>();

                        params_previews.put("isDownload", true);
                        params_previews.put("fileNameOriginal", row.getString("FILENAME"));
                        params_previews.put("isPDFCovertPNG", 0);
                        params_previews.put("extParams", "");
                        params_previews.put("isPrint", true);
                        params_previews.put("isShowBackbtn", "");
                        params_previews.put("sourceDc", dcContexts);
                        params_previews.put("isShowDefaultToolbar", true);
                        params_previews.put("isCopy", true);
                        params_previews.put("sid", sid);
                        params_previews.put("isEncrypt", false);
                        AppAPI appAPIs = SDK.getAppAPI();
                        String sourceAppId = instanceById.getAppId();
                        String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/filePreview";
                        // The same preview call. Its url is placed into the link by the same Excel
                        // rule.
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params_previews);
                        JSONObject jsonObject1 = new JSONObject();
                        String fileNamel = row.getString("FILENAME");
                        if (UtilString.isNotEmpty(fileNamel) &&
                                fileNamel.contains("附件") &&
                                fileNamel.length() > 2 &&
                                (fileNamel.contains(":") || fileNamel.contains("："))) {
                            if (fileNamel.indexOf("附件") == 0) {
                                int indexOf2 = 3;
                                // 使用substring方法获取指定区间的字符串
                                if (fileNamel.contains(":")) {
                                    indexOf2 = fileNamel.indexOf(":");
                                } else if (fileNamel.contains("：")) {
                                    indexOf2 = fileNamel.indexOf("：");
                                }
                                // Same number extraction as above. For example, "附件3：附表.pdf" with
                                // a full-width colon yields 3.
                                String numberStr = fileNamel.substring(2, indexOf2);
                                if (isNumeric(numberStr) && !"".equals(numberStr)) {
                                    isNumberAscArray.add("true");
                                    int fileNumber = Integer.parseInt(numberStr);
                                    jsonObject1.put("file_number", fileNumber);
                                } else {
                                    isNumberAscArray.add("false");
                                }
                            } else {
                                isNumberAscArray.add("false");
                            }
                        } else {
                            isNumberAscArray.add("false");
                        }
                        jsonObject1.put("title", row.getString("FILENAME"));
                        String base_url = "https://portal.example:8088/portal/r";
                        // Same link rule as for published attachments: relative to the base unless
                        // the name contains .xls.
                        if (!row.getString("FILENAME").toString().contains(".xls") && !row.getString("FILENAME").toString().contains(".xlsx")) {
                            jsonObject1.put("link", base_url + ros.get("url").toString().substring(1));
                        } else {
                            jsonObject1.put("link", ros.get("url").toString().substring(0));
                        }
                        jsonArray.add(jsonObject1);
                    }


                    num++;
                }
            }
            // Changed files are listed whenever they exist, after any new files. Stopped files
            // appear only when this list and the new list are both empty.
            if (lists.size() > 0) {
                for (BO bo : lists) {
                    JSONObject jsonObject = new JSONObject();
                    // Same pattern, keyed by CHANGEDFILEIDNEW and titled with CHANGEDFILENAMENEW.
                    String is_not_publish_sql = "SELECT id,PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID ='" + bo.get("CHANGEDFILEIDNEW") + "'";//未发布的ID
                    RowMap Row_maps_is_not_publish = DBSql.getMap(conn, is_not_publish_sql);
                    String id = bo.getString("TASKID");
                    jsonObject.put("title", bo.get("CHANGEDFILENAMENEW"));
                    jsonObject.put("file_number", 0);
                    jsonObject.put("link", SDK.getPortalAPI().getPortalUrl() + "/r/w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + Row_maps_is_not_publish.getString("id") + "&sid=" + sid + "&taskId=" + id);
                    jsonObject.put("size", "");
                    jsonObject.put("id", bo.get("CHANGEDFILEIDNEW"));//PAL文件ID  APP_ACT_COE_PAL_UPFILE关联  PALREPOSITORYID
                    jsonObject.put("taskId", id);
                    jsonArray.add(jsonObject);
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                            "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.get("CHANGEDFILEIDNEW") + "') " +
                            "ORDER BY FILENAME ASC";
                    // The same method-id filter on uploads as in the two blocks above.
                    String methodId = DBSql.getString(conn, "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("CHANGEDFILEIDNEW") + "'");
                    if (UtilString.isNotEmpty(methodId) && (methodId.equals("control.policy") || methodId.equals("process.scheme"))) {
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                                "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.get("CHANGEDFILEIDNEW") + "') AND FILETYPE = 'f' " +
                                "ORDER BY FILENAME ASC";
                    }
                    List<RowMap> maps = DBSql.getMaps(conn, sql_upfile);
                    UserContext userContext = UserContext.fromSessionId(sid);
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    //预览所需要的参数
                    for (RowMap row : maps) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // 传参
                        Map params_previews = new HashMap<>();

                        params_previews.put("isDownload", true);
                        params_previews.put("fileNameOriginal", row.getString("FILENAME"));
                        params_previews.put("isPDFCovertPNG", 0);
                        params_previews.put("extParams", "");
                        params_previews.put("isPrint", true);
                        params_previews.put("isShowBackbtn", "");
                        params_previews.put("sourceDc", dcContexts);
                        params_previews.put("isShowDefaultToolbar", true);
                        params_previews.put("isCopy", true);
                        params_previews.put("sid", sid);
                        params_previews.put("isEncrypt", false);
                        AppAPI appAPIs = SDK.getAppAPI();
                   String sourceAppId = instanceById.getAppId();
                        String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/filePreview";
                        // Preview for a changed file's upload. Its result feeds the link below.
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params_previews);
                        JSONObject jsonObject1 = new JSONObject();
                        String fileNamel = row.getString("FILENAME");
                        if (UtilString.isNotEmpty(fileNamel) &&
                                fileNamel.contains("附件") &&
                                fileNamel.length() > 2 &&
                                (fileNamel.contains(":") || fileNamel.contains("："))) {
                            if (fileNamel.indexOf("附件") == 0) {
                                int indexOf2 = 3;
                                // 使用substring方法获取指定区间的字符串
                                if (fileNamel.contains(":")) {
                                    indexOf2 = fileNamel.indexOf(":");
                                } else if (fileNamel.contains("：")) {
                                    indexOf2 = fileNamel.indexOf("：");
                                }
                                // Same prefix and colon parse. A name such as "附件A:说明" puts
                                // "false" into the list and stops the numeric sort.
                                String numberStr = fileNamel.substring(2, indexOf2);
                                if (isNumeric(numberStr) && !"".equals(numberStr)) {
                                    isNumberAscArray.add("true");
                                    int fileNumber = Integer.parseInt(numberStr);
                                    jsonObject1.put("file_number", fileNumber);
                                } else {
                                    isNumberAscArray.add("false");
                                }
                            } else {
                                isNumberAscArray.add("false");
                            }
                        } else {
                            isNumberAscArray.add("false");
                        }
                        jsonObject1.put("title", row.getString("FILENAME"));
                        String base_url = "https://portal.example:8088/portal/r";
                        // Same link rule again: everything except Excel is made relative to the
                        // fixed base.
                        if (!row.getString("FILENAME").toString().contains(".xls") && !row.getString("FILENAME").toString().contains(".xlsx")) {
                            jsonObject1.put("link", base_url + ros.get("url").toString().substring(1));
                        } else {
                            jsonObject1.put("link", ros.get("url").toString().substring(0));
                        }
                        jsonArray.add(jsonObject1);
                    }


                    num++;
                }

            }
            // The header row of BO_ACT_COE_PUBLISH is the one with a non-null OPTIONTYPE. Its
            // RELEASE_INSTRUCTIONS HTML is turned into the subString model value.
            String substring = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail().getString("RELEASE_INSTRUCTIONS");
            // Fetched again as a whole row to supply PROCESS_TITLE.
            BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            System.out.println("substring====" + substring);
            String appendHtml = null;
            // Wraps the text of each <p> that has no child elements in a <span>. For example,
            // <p>Hi</p> becomes <p><span>Hi</span></p>, while <p>a<b>b</b></p> is left alone. On a
            // parse error appendHtml stays null.
            try {
                // 解析HTML字符串

                Document doc = Jsoup.parse(substring);

                // 选择所有的<p>标签
                Elements pTags = doc.select("p");

                // 遍历所有选中的<p>标签
                for (Element pTag : pTags) {
                    // 检查当前<p>元素是否有子元素
                    if (pTag.children().isEmpty()) {
                        // 如果没有子元素，创建一个新的<span>标签，并设置其中的文本
                        Element spanTag = doc.createElement("span");
                        // text() returns the paragraph's normalized text. It is copied into the
                        // span, and the paragraph is then cleared so that the text appears only
                        // once.
                        spanTag.text(pTag.text());

                        // 清空当前<p>标签中的文本内容
                        pTag.text("");

                        // 将<span>标签添加到<p>标签中
                        pTag.appendChild(spanTag);
                    }
                }
                // 获取处理后的HTML字符串并打印
                 appendHtml = doc.body().html();

                System.out.println("appendHtml="+appendHtml);

            } catch (Exception e) {
                // 处理可能的解析异常
                e.printStackTrace();
            }

            // The desktop page gets the span-wrapped HTML, while the phone page passes the raw
            // instructions.
            map.put("subString", appendHtml);
            // The key spelling ProcessTile is the name the template reads.
            map.put("ProcessTile", bo_act_coe_publishs.getString("PROCESS_TITLE"));

            map.put("processInstId", processInstId);
            map.put("sid", sid);
            // Sorts only when every attachment yielded a number. For example, entries 0, 10, 2
            // become 0, 2, 10. List.sort is stable, so main entries that share 0 keep their
            // creation order.
            boolean contains = isNumberAscArray.contains("false");
            if (!contains) {
                try {
                    // 对JSONArray按file_number字段进行排序
                    jsonArray.sort(
                            Comparator.comparing(obj -> ((JSONObject) obj).getInteger("file_number")));
                } catch (Exception e) {
                    // A sort failure is reported with the naming rule the attachments must follow,
                    // "附件N:…".
                    throw new AWSQuotaException("附件格式请以：《附件1:XXXXXX》格式命名");
                }
            }

            map.put("jsonlist", jsonArray);
            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&processInstId=" + processInstId + "&taskInstId=" + taskInstId;
            HttpClientUtils httpClientUtils = new HttpClientUtils();
            BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            // Looks for a pending to-read row for this process and usercode. If one exists, its
            // DATAID is reported as read.
            BO bo_act_dataid = SDK.getBOAPI().query("BO_ACT_DATAID").addQuery("PROCESSID=", processInstId).addQuery("USER_ID=", usercode).detail();//待阅表
            // The read notice is the JSON {action:"read", status:"1", dataid}, placed inside a
            // SOAP envelope in a CDATA block and posted to the readurl property of the integration
            // app.
            if (bo_act_dataid != null) {
                //oa待阅接口调用
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "read");
                jsonObject.put("status", "1");
                jsonObject.put("dataid", bo_act_dataid.getString("DATAID"));
                String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.yili.weaver.com.cn\">\n" +
                        "   <soapenv:Header/>" +
                        "   <soapenv:Body>" +
                        "      <web:service>" +
                        "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                        "         </web:in0>" +
                        "      </web:service>" +
                        "   </soapenv:Body>" +
                        "</soapenv:Envelope>";
                HttpClient client = new HttpClient();
                int timeout = 10000;
                String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
                UtilUrl uc = new UtilUrl();
                // UtilUrl.doPostSoap sends the envelope. Its reply is kept in s but not checked.
                String s = uc.doPostSoap(readurl, xmlStr, "");
                // Raises READNUM only when a read-log row with a non-empty value exists, storing
                // the result back as text. For example, "4" becomes "5". A process without a row
                // gets no new row.
                RowMap readLog = DBSql.getMap(conn, "select READNUM from BO_EU_PAL_READ_LOG where PROCESSID = ?", processInstId);
                String nums = readLog == null ? null : readLog.getString("READNUM");
                if (UtilString.isNotEmpty(nums)) {
                    Integer read_num = Integer.valueOf(nums);
                    read_num += 1;
                    DBSql.update(conn, "update BO_EU_PAL_READ_LOG set READNUM = ? where PROCESSID = ?", String.valueOf(read_num), processInstId);
                }


            } else {
                // Once the pending row has been moved, later opens find it in
                // BO_ACT_ALREADY_DATAID. They post the same read notice and raise READNUM again.
                BO actAlreadyDataid = SDK.getBOAPI().query("BO_ACT_ALREADY_DATAID").addQuery("PROCESSID=", processInstId).addQuery("USER_ID=", usercode).detail();//待阅表
                if (actAlreadyDataid != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("action", "read");
                    jsonObject.put("status", "1");
                    jsonObject.put("dataid", actAlreadyDataid.getString("DATAID"));
                    String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.yili.weaver.com.cn\">\n" +
                            "   <soapenv:Header/>" +
                            "   <soapenv:Body>" +
                            "      <web:service>" +
                            "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                            "         </web:in0>" +
                            "      </web:service>" +
                            "   </soapenv:Body>" +
                            "</soapenv:Envelope>";
                    HttpClient client = new HttpClient();
                    int timeout = 10000;
                    String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
                    UtilUrl uc = new UtilUrl();
                    String s = uc.doPostSoap(readurl, xmlStr, "");
                    // Prints the process title with the service reply to standard error for
                    // tracing.
                    System.err.println(instanceById.getTitle() + "OA待阅PC端阅读返回=======>" + s);
                    // Same READNUM increment as in the pending branch, so every open that finds
                    // either row adds one.
                    RowMap readLog = DBSql.getMap(conn, "select READNUM from BO_EU_PAL_READ_LOG where PROCESSID = ?", processInstId);
                    String nums = readLog == null ? null : readLog.getString("READNUM");
                    if (UtilString.isNotEmpty(nums)) {
                        Integer read_num = Integer.valueOf(nums);
                        read_num += 1;
                        DBSql.update(conn, "update BO_EU_PAL_READ_LOG set READNUM = ? where PROCESSID = ?", String.valueOf(read_num), processInstId);
                    }

                }
            }

            // Runs after the read notice. It moves the pending row for the logged-in UID into the
            // already-read table and writes a type-3 login log. Failures here go to the outer
            // catch.
            setUserLog(processInstId, me.getUID(),"3",conn);

            long have_time=System.currentTimeMillis(); //获取结束时间
            // Integer division, so 2500 ms prints as 2 seconds.
            System.out.println("com.yili_process_page耗时时间>>>>>>>>>>>>"+ (have_time - start_time)/1000+"秒");
        } catch (Exception e) {
            // Failures are printed only. The template below still merges with the partly filled
            // map.
            e.printStackTrace();
        } finally {
            DBSql.close(conn);
        }


        // Merges index_web.html from the integration app with the model map.
        return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration", html, map);
    }


    /**
     * Keeps one row per process id (FILEID) and user (READFILENAME) in BO_EU_PAL_RECORD. An
     * existing row gets READFILECOUNT raised by one, and a missing row is created with count "1"
     * and today's date.
     */
    public String setRecord(String uid,String id,String fileName,Connection conn){
        String sql = "SELECT READFILECOUNT FROM BO_EU_PAL_RECORD WHERE FILEID = ? AND READFILENAME = ?";
        RowMap map = DBSql.getMap(conn, sql, id, uid);
        int num = 0;
        if(null != map){
            String readCount = map.getString("READFILECOUNT");
            // The stored count must parse as an int. For example, "3" becomes 4. Any other value
            // throws, and both callers swallow that.
            int count = Integer.parseInt(readCount);
            count = count + 1;
            String s = "UPDATE BO_EU_PAL_RECORD SET READFILECOUNT = ? WHERE FILEID = ? AND READFILENAME = ?";
            // Returns the number of updated rows through num, so 0 means no row matched.
            num = DBSql.update(conn, s, count, id, uid);
        }else{
            BO bo = new BO();
            bo.set("FILEID",id);
            bo.set("FILENAME",fileName);
            bo.set("READFILENAME",uid);
            // LocalDate.now() stores the date without a time, and the time is never updated on
            // later reads.
            bo.set("READFILETIME", LocalDate.now());
            bo.set("READFILECOUNT","1");

            // Created under the reading user's context. num takes whatever createDataBO returns.
            num = SDK.getBOAPI().createDataBO("BO_EU_PAL_RECORD", bo, UserContext.fromUID(uid));
        }
        // The count or result is returned as text, for example "1". The callers ignore it.
        return num+"";// 成功 失败 0
    }
    /**
     * Phone version of the reading page, rendered with index_phone.html. It differs from the
     * desktop version in four ways. The main entry is a Word preview of the output task's
     * generated document. The to-read user is the logged-in UID. Only control.policy narrows
     * uploads to type 'f'. The release instructions are passed through unprocessed.
     */
    @Mapping("com.yili_process_page_phone")
    public String processPhone(UserContext me, RequestParams params) throws SQLException {
        long start_time=System.currentTimeMillis(); //获取开始时间
        System.out.println("com.yili_process_page_phone开始时间>>>>>>>>>>>>" + start_time);
        // Same role as on the desktop page: any "false" entry turns off the numeric sort of
        // jsonlist.
        ArrayList<String> isNumberAscArray = new ArrayList<>();
        String devType = me.getDeviceType();
        // A single connection for all queries, closed in finally, with every exception caught and
        // printed.
        Connection conn = DBSql.open();
        JSONArray jsonArray = new JSONArray();
        String html = "index_phone.html";
        Map<String, Object> map = new LinkedHashMap<>();
        try {

            String sid = me.getSessionId();
            String processInstId = params.get("processInstId");
            String taskInstId = params.get("taskInstId");
            ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processInstId);
            try {
                // Records this user's view in BO_EU_PAL_RECORD. Failures are ignored.
                setRecord(me.getUID(),processInstId,instanceById.getTitle(),conn);
            }catch (Exception e) {
            }
            // The to-read row is matched to the signed-in user, falling back to "admin" only when
            // the UID is empty.
            String usercode = "admin";
            if (UtilString.isNotEmpty(me.getUID())) {
                usercode = me.getUID();
            }
            StringBuffer todoHtml = new StringBuffer();
            // The process's app id is the context for every filePreview call on this page.
            String sourceAppId = instanceById.getAppId();//流程APPID
            String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/filePreview";
            // Reads the release instructions from the header row whose OPTIONTYPE is set. The text
            // goes to the template unchanged.
            String substring = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail().getString("RELEASE_INSTRUCTIONS");
            BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            List<BO> list = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processInstId).orderByCreated().asc().list();
            List<BO> lists = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", processInstId).orderByCreated().asc().list();
            List<BO> list_stop = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", processInstId).orderByCreated().asc().list();

            int num = 1;
            if (list.size() > 0) {
                for (BO bo : list) {
                    // A main document entry is built only for rows whose TASKID is set and is not
                    // "submit_create". Other rows contribute only their uploaded files.
                    if (StringUtils.isNotEmpty(bo.getString("TASKID")) && !bo.getString("TASKID").equals("submit_create")) {
                        // The output task report gives the profile id and wsId. A missing output
                        // app profile stops the page build with an exception.
                        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
                        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                        if (appProfile == null) {
                            throw new AWSException("Not Find OutputAppProfile! profileId=_900fde3255248317266cad1c72f157b1");
                        }

                        // The "output" document repository of the profile's app stores the
                        // generated report. A missing profile stops the build.
                        DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                        if (dcProfile == null) {
                            throw new AWSException("Not Find DCProfile! repositoryName=output");
                        }

                        String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + bo.getString("PUBLISHFILEID") + "'";
                        // Pads the version. "1" becomes "1.0" and "1.0" becomes "1.0.0", while a
                        // five-character value such as "1.0.0" stays as it is.
                        String lever = DBSql.getString(conn, sql_lever);
                        if (lever.length() != 5) {
                            lever = lever + ".0";
                        }

                        // Slashes are removed from the title, so "A/B" becomes "AB" and the result
                        // can serve as a file name.
                        String name = bo.getString("PUBLISHFILENAME").replaceAll("/", "");

                        // Points at the file name_version.doc in the task's folder under the
                        // report's wsId. For example, "AB" at version "1.0" gives "AB_1.0.0.doc".
                        DCContext dcContext = new DCContext(me, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), bo.getString("TASKID"), name + "_" + lever + ".doc");

                        // The same preview options as for uploads, except that isShowBackbtn is
                        // false here.
                        Map params_preview = new HashMap<>();
                        params_preview.put("isDownload", true);
                        params_preview.put("fileNameOriginal", name + "_" + lever + ".doc");
                        params_preview.put("isPDFCovertPNG", 0);
                        params_preview.put("extParams", "");
                        params_preview.put("isPrint", true);
                        params_preview.put("isShowBackbtn", false);
                        params_preview.put("sourceDc", dcContext);
                        params_preview.put("isShowDefaultToolbar", true);
                        params_preview.put("isCopy", true);
                        params_preview.put("sid", sid);
                        params_preview.put("isEncrypt", false);
                        AppAPI appAPI = SDK.getAppAPI();
                        // Previews the generated Word file through the same online document ASLP
                        // service.
                        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params_preview);
                        String is_not_publish_sql = "SELECT id,PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE id ='" + bo.get("PUBLISHFILEID") + "'";//未发布的ID
                        List<RowMap> Row_maps_is_not_publish = DBSql.getMaps(conn, is_not_publish_sql);
                        BigDecimal bigDecimal = new BigDecimal(Row_maps_is_not_publish.get(0).getString("PLVER"));
                        JSONObject jsonObjects = new JSONObject();
                        jsonObjects.put("title", bo.get("PUBLISHFILENAME"));
                        jsonObjects.put("file_number", 0);
                        // The main entry always uses the base-relative link, with the first
                        // character of the preview url dropped, because the file is always a .doc.
                        jsonObjects.put("link", "https://portal.example:8088/portal/r" + ro.get("url").toString().substring(1));
                        jsonArray.add(jsonObjects);
                    }
                    //显示附件
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                            "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("PUBLISHFILEID") + "') " +
                            " ORDER BY FILENAME ASC";
                    String methodId = DBSql.getString(conn, "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("PUBLISHFILEID") + "'");
                    // On the phone page only control.policy limits uploads to FILETYPE 'f'.
                    // process.scheme documents list every upload.
                    if (UtilString.isNotEmpty(methodId) && methodId.equals("control.policy")) {
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                                "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("PUBLISHFILEID") + "') AND FILETYPE = 'f' " +
                                " ORDER BY FILENAME ASC";
                    }
                    List<RowMap> maps = DBSql.getMaps(conn, sql_upfile);
                    UserContext userContext = UserContext.fromSessionId(sid);
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    //预览所需要的参数
                    for (RowMap row : maps) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        // Each upload row is resolved to its stored file before the preview call.
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // 传参
                        Map params_previews = new HashMap<>();

                        params_previews.put("isDownload", true);
                        params_previews.put("fileNameOriginal", row.getString("FILENAME"));
                        params_previews.put("isPDFCovertPNG", 0);
                        params_previews.put("extParams", "");
                        params_previews.put("isPrint", true);
                        params_previews.put("isShowBackbtn", "");
                        params_previews.put("sourceDc", dcContexts);
                        params_previews.put("isShowDefaultToolbar", true);
                        params_previews.put("isCopy", true);
                        params_previews.put("sid", sid);
                        params_previews.put("isEncrypt", false);
                        AppAPI appAPIs = SDK.getAppAPI();
                        // The preview url for this upload becomes its link through the Excel rule
                        // below.
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params_previews);
                        JSONObject jsonObject1 = new JSONObject();
                        String fileNamel = row.getString("FILENAME");
                        if (UtilString.isNotEmpty(fileNamel) &&
                                fileNamel.contains("附件") &&
                                fileNamel.length() > 2 &&
                                (fileNamel.contains(":") || fileNamel.contains("："))) {
                            if (fileNamel.indexOf("附件") == 0) {
                                int indexOf2 = 3;
                                // 使用substring方法获取指定区间的字符串
                                if (fileNamel.contains(":")) {
                                    indexOf2 = fileNamel.indexOf(":");
                                } else if (fileNamel.contains("：")) {
                                    indexOf2 = fileNamel.indexOf("：");
                                }
                                // Same "附件N:" parse as on the desktop page. For example,
                                // "附件7:清单.xlsx" yields 7.
                                String numberStr = fileNamel.substring(2, indexOf2);
                                if (isNumeric(numberStr) && !"".equals(numberStr)) {
                                    isNumberAscArray.add("true");
                                    int fileNumber = Integer.parseInt(numberStr);
                                    jsonObject1.put("file_number", fileNumber);
                                } else {
                                    isNumberAscArray.add("false");
                                }
                            } else {
                                isNumberAscArray.add("false");
                            }
                        } else {
                            isNumberAscArray.add("false");
                        }
                        jsonObject1.put("title", row.getString("FILENAME"));
                        String base_url = "https://portal.example:8088/portal/r";
                        // Excel names keep the service url, and all others are made relative to
                        // the fixed base.
                        if (!row.getString("FILENAME").toString().contains(".xls") && !row.getString("FILENAME").toString().contains(".xlsx")) {
                            jsonObject1.put("link", base_url + ros.get("url").toString().substring(1));
                        } else {
                            jsonObject1.put("link", ros.get("url").toString().substring(0));
                        }
                        jsonArray.add(jsonObject1);
                        num++;
                    }

                    num++;
                }
            }

            // As on the desktop page, stopped files are shown only when there are no new and no
            // changed rows.
            if (list.size() == 0 && lists.size() == 0 && list_stop.size() > 0) {
                for (BO bo : list_stop) {
                    // The same submit_create exclusion applies to stopped files.
                    if (StringUtils.isNotEmpty(bo.getString("TASKID")) && !bo.getString("TASKID").equals("submit_create")) {
                        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
                        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                        if (appProfile == null) {
                            throw new AWSException("Not Find OutputAppProfile! profileId=_900fde3255248317266cad1c72f157b1");
                        }

                        DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                        if (dcProfile == null) {
                            throw new AWSException("Not Find DCProfile! repositoryName=output");
                        }

                        String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + bo.getString("STOPFILEID") + "'";
                        // Same version padding, applied to the stopped file's repository row.
                        String lever = DBSql.getString(conn, sql_lever);
                        if (lever.length() != 5) {
                            lever = lever + ".0";
                        }

                        // Slash-free title used in the generated .doc name.
                        String name = bo.getString("STOPFILENAME").replaceAll("/", "");

                        DCContext dcContext = new DCContext(me, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), bo.getString("TASKID"), name + "_" + lever + ".doc");

                        Map params_preview = new HashMap<>();
                        params_preview.put("isDownload", true);
                        params_preview.put("fileNameOriginal", name + "_" + lever + ".doc");
                        params_preview.put("isPDFCovertPNG", 0);
                        params_preview.put("extParams", "");
                        params_preview.put("isPrint", true);
                        params_preview.put("isShowBackbtn", false);
                        params_preview.put("sourceDc", dcContext);
                        params_preview.put("isShowDefaultToolbar", true);
                        params_preview.put("isCopy", true);
                        params_preview.put("sid", sid);
                        params_preview.put("isEncrypt", false);
                        AppAPI appAPI = SDK.getAppAPI();
                        // Preview of the stopped file's generated Word document.
                        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params_preview);
                        String is_not_publish_sql = "SELECT id,PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE id ='" + bo.get("STOPFILEID") + "'";//未发布的ID
                        List<RowMap> Row_maps_is_not_publish = DBSql.getMaps(conn, is_not_publish_sql);
                        BigDecimal bigDecimal = new BigDecimal(Row_maps_is_not_publish.get(0).getString("PLVER"));
                        JSONObject jsonObjects = new JSONObject();
                        jsonObjects.put("title", bo.get("STOPFILENAME"));
                        jsonObjects.put("file_number", 0);
                        jsonObjects.put("link", "https://portal.example:8088/portal/r" + ro.get("url").toString().substring(1));
                        jsonArray.add(jsonObjects);
                    }
                    //显示附件
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                            "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("STOPFILEID") + "') " +
                            "ORDER BY FILENAME ASC";
                    // Only control.policy narrows the upload list for stopped files on the phone
                    // page.
                    String methodId = DBSql.getString(conn, "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("STOPFILEID") + "'");
                    if (UtilString.isNotEmpty(methodId) && methodId.equals("control.policy")) {
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                                "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("STOPFILEID") + "') AND FILETYPE = 'f' " +
                                "ORDER BY FILENAME ASC";
                    }
                    List<RowMap> maps = DBSql.getMaps(conn, sql_upfile);
                    UserContext userContext = UserContext.fromSessionId(sid);
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    //预览所需要的参数
                    for (RowMap row : maps) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // 传参
                        Map params_previews = new HashMap<>();

                        params_previews.put("isDownload", true);
                        params_previews.put("fileNameOriginal", row.getString("FILENAME"));
                        params_previews.put("isPDFCovertPNG", 0);
                        params_previews.put("extParams", "");
                        params_previews.put("isPrint", true);
                        params_previews.put("isShowBackbtn", "");
                        params_previews.put("sourceDc", dcContexts);
                        params_previews.put("isShowDefaultToolbar", true);
                        params_previews.put("isCopy", true);
                        params_previews.put("sid", sid);
                        params_previews.put("isEncrypt", false);
                        AppAPI appAPIs = SDK.getAppAPI();
                        // Preview of each upload of a stopped file.
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params_previews);
                        JSONObject jsonObject1 = new JSONObject();
                        String fileNamel = row.getString("FILENAME");
                        if (UtilString.isNotEmpty(fileNamel) &&
                                fileNamel.contains("附件") &&
                                fileNamel.length() > 2 &&
                                (fileNamel.contains(":") || fileNamel.contains("："))) {
                            if (fileNamel.indexOf("附件") == 0) {
                                int indexOf2 = 3;
                                // 使用substring方法获取指定区间的字符串
                                if (fileNamel.contains(":")) {
                                    indexOf2 = fileNamel.indexOf(":");
                                } else if (fileNamel.contains("：")) {
                                    indexOf2 = fileNamel.indexOf("：");
                                }
                                // Same extraction of the attachment number from the text between
                                // "附件" and the colon.
                                String numberStr = fileNamel.substring(2, indexOf2);
                                if (isNumeric(numberStr) && !"".equals(numberStr)) {
                                    isNumberAscArray.add("true");
                                    int fileNumber = Integer.parseInt(numberStr);
                                    jsonObject1.put("file_number", fileNumber);
                                } else {
                                    isNumberAscArray.add("false");
                                }
                            } else {
                                isNumberAscArray.add("false");
                            }
                        } else {
                            isNumberAscArray.add("false");
                        }
                        jsonObject1.put("title", row.getString("FILENAME"));
                        String base_url = "https://portal.example:8088/portal/r";
                        // Same link rule: relative to the base unless the name contains .xls.
                        if (!row.getString("FILENAME").toString().contains(".xls") && !row.getString("FILENAME").toString().contains(".xlsx")) {
                            jsonObject1.put("link", base_url + ros.get("url").toString().substring(1));
                        } else {
                            jsonObject1.put("link", ros.get("url").toString().substring(0));
                        }
                        jsonArray.add(jsonObject1);
                        num++;
                    }

                    num++;
                }
            }


            // Changed files are always listed when present, after new and stopped files.
            if (lists.size() > 0) {
                for (BO bo : lists) {
                    if (StringUtils.isNotEmpty(bo.getString("TASKID")) && !bo.getString("TASKID").equals("submit_create")) {
                        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
                        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                        if (appProfile == null) {
                            throw new AWSException("Not Find OutputAppProfile! profileId=_900fde3255248317266cad1c72f157b1");
                        }

                        DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                        if (dcProfile == null) {
                            throw new AWSException("Not Find DCProfile! repositoryName=output");
                        }

                        String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + bo.getString("CHANGEDFILEIDNEW") + "'";
                        // Same version padding, taken from the changed file's repository row.
                        String lever = DBSql.getString(conn, sql_lever);
                        if (lever.length() != 5) {
                            lever = lever + ".0";
                        }

                        // The slash-free changed-file name forms the generated .doc name.
                        String name = bo.getString("CHANGEDFILENAMENEW").replaceAll("/", "");

                        DCContext dcContext = new DCContext(me, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), bo.getString("TASKID"), name + "_" + lever + ".doc");

                        Map params_preview = new HashMap<>();
                        params_preview.put("isDownload", true);
                        params_preview.put("fileNameOriginal", name + "_" + lever + ".doc");
                        params_preview.put("isPDFCovertPNG", 0);
                        params_preview.put("extParams", "");
                        params_preview.put("isPrint", true);
                        params_preview.put("isShowBackbtn", false);
                        params_preview.put("sourceDc", dcContext);
                        params_preview.put("isShowDefaultToolbar", true);
                        params_preview.put("isCopy", true);
                        params_preview.put("sid", sid);
                        params_preview.put("isEncrypt", false);
                        AppAPI appAPI = SDK.getAppAPI();
                        // Preview of the changed file's generated Word document.
                        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params_preview);
                        String is_not_publish_sql = "SELECT id,PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE id ='" + bo.get("CHANGEDFILEIDNEW") + "'";//未发布的ID
                        RowMap Row_maps_is_not_publish = DBSql.getMap(conn, is_not_publish_sql);
                        BigDecimal bigDecimal = new BigDecimal(Row_maps_is_not_publish.getString("PLVER"));
                        JSONObject jsonObjects = new JSONObject();
                        jsonObjects.put("title", bo.get("CHANGEDFILENAMENEW"));
                        jsonObjects.put("file_number", 0);
                        jsonObjects.put("link", "https://portal.example:8088/portal/r" + ro.get("url").toString().substring(1));
                        jsonArray.add(jsonObjects);
                    }
                    //显示附件
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                            "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("CHANGEDFILEIDNEW") + "') " +
                            "ORDER BY FILENAME ASC";
                    String methodId = DBSql.getString(conn, "select PLMETHODID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("CHANGEDFILEIDNEW") + "'");
                    // Only control.policy narrows uploads for changed files here.
                    if (UtilString.isNotEmpty(methodId) && methodId.equals("control.policy")) {
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where " +
                                "palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= '" + bo.getString("CHANGEDFILEIDNEW") + "') AND FILETYPE = 'f' " +
                                "ORDER BY FILENAME ASC";
                    }
                    List<RowMap> maps = DBSql.getMaps(conn, sql_upfile);
                    UserContext userContext = UserContext.fromSessionId(sid);
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    //预览所需要的参数
                    for (RowMap row : maps) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // 传参
                        Map params_previews = new HashMap<>();

                        params_previews.put("isDownload", true);
                        params_previews.put("fileNameOriginal", row.getString("FILENAME"));
                        params_previews.put("isPDFCovertPNG", 0);
                        params_previews.put("extParams", "");
                        params_previews.put("isPrint", true);
                        params_previews.put("isShowBackbtn", "");
                        params_previews.put("sourceDc", dcContexts);
                        params_previews.put("isShowDefaultToolbar", true);
                        params_previews.put("isCopy", true);
                        params_previews.put("sid", sid);
                        params_previews.put("isEncrypt", false);
                        AppAPI appAPIs = SDK.getAppAPI();
                        // Preview of each upload of a changed file.
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params_previews);
                        JSONObject jsonObject1 = new JSONObject();
                        String fileNamel = row.getString("FILENAME");
                        if (UtilString.isNotEmpty(fileNamel) &&
                                fileNamel.contains("附件") &&
                                fileNamel.length() > 2 &&
                                (fileNamel.contains(":") || fileNamel.contains("："))) {
                            if (fileNamel.indexOf("附件") == 0) {
                                int indexOf2 = 3;
                                // 使用substring方法获取指定区间的字符串
                                if (fileNamel.contains(":")) {
                                    indexOf2 = fileNamel.indexOf(":");
                                } else if (fileNamel.contains("：")) {
                                    indexOf2 = fileNamel.indexOf("：");
                                }
                                // Same number extraction. "附件:x" gives an empty string, which is
                                // marked "false".
                                String numberStr = fileNamel.substring(2, indexOf2);
                                if (isNumeric(numberStr) && !"".equals(numberStr)) {
                                    isNumberAscArray.add("true");
                                    int fileNumber = Integer.parseInt(numberStr);
                                    jsonObject1.put("file_number", fileNumber);
                                } else {
                                    isNumberAscArray.add("false");
                                }
                            } else {
                                isNumberAscArray.add("false");
                            }
                        } else {
                            isNumberAscArray.add("false");
                        }
                        jsonObject1.put("title", row.getString("FILENAME"));
                        // The same Excel rule written the other way round: names containing .xls
                        // keep the raw url, and the rest are joined to the base.
                        if (row.getString("FILENAME").contains(".xlsx") || row.getString("FILENAME").contains(".xls")) {
                            jsonObject1.put("link", ros.get("url").toString().substring(0));
                        } else {
                            jsonObject1.put("link", "https://portal.example:8088/portal/r" + ros.get("url").toString().substring(1));
                        }
                        jsonArray.add(jsonObject1);
                        num++;
                    }

                    num++;
                }
            }
            System.out.println("html==" + substring + "----------" + bo_act_coe_publish.getString("PROCESS_TITLE"));


            // The raw release-instructions HTML, without the span wrapping done on the desktop
            // page.
            map.put("subString", substring);
            map.put("ProcessTile", bo_act_coe_publish.getString("PROCESS_TITLE"));
            map.put("processInstId", processInstId);
            map.put("sid", sid);
            // Sorts by file_number only when every upload was numbered, exactly as on the desktop
            // page.
            boolean contains = isNumberAscArray.contains("false");
            if (!contains) {
                try {
                    // 对JSONArray按file_number字段进行排序
                    jsonArray.sort(
                            Comparator.comparing(obj -> ((JSONObject) obj).getInteger("file_number")));
                } catch (Exception e) {
                    throw new AWSQuotaException("附件格式请以：《附件1:XXXXXX》格式命名");
                }
            }
            map.put("jsonlist", jsonArray);

            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&processInstId=" + processInstId + "&taskInstId=" + taskInstId;
            String mobileurl = portalUrl + "/r/or?cmd=com.yili_process_page_phone&processInstId=" + processInstId + "&taskInstId=" + taskInstId;
            HttpClientUtils httpClientUtils = new HttpClientUtils();

            // Pending to-read row for the signed-in user. Its DATAID is sent in the read notice.
            BO bo_act_dataid = SDK.getBOAPI().query("BO_ACT_DATAID").addQuery("PROCESSID=", processInstId).addQuery("USER_ID=", usercode).detail();//待阅表
            if (bo_act_dataid != null) {

                //oa待阅接口调用
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("status", "1");
                jsonObject.put("action", "read");
                jsonObject.put("dataid", bo_act_dataid.getString("DATAID"));
                // The same SOAP envelope as on the desktop page, with the JSON notice inside
                // CDATA.
                String xmlStr = "<soapenv:Envelope " +
                        "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                        "xmlns:web=\"webservices.yili.weaver.com.cn\">\n" +
                        "   <soapenv:Header/>" +
                        "   <soapenv:Body>" +
                        "      <web:service>" +
                        "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                        "         </web:in0>" +
                        "      </web:service>" +
                        "   </soapenv:Body>" +
                        "</soapenv:Envelope>";
                int timeout = 10000;
                String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
                UtilUrl uc = new UtilUrl();
                // Posts the notice to the configured readurl. The reply is kept but not checked.
                String s = uc.doPostSoap(readurl, xmlStr, "");
                // Raises READNUM by one when a non-empty value exists, and does nothing otherwise.
                RowMap readLog = DBSql.getMap(conn, "select READNUM from BO_EU_PAL_READ_LOG where PROCESSID = ?", processInstId);
                String nums = readLog == null ? null : readLog.getString("READNUM");
                if (UtilString.isNotEmpty(nums)) {
                    Integer read_num = Integer.valueOf(nums);
                    read_num += 1;
                    DBSql.update(conn, "update BO_EU_PAL_READ_LOG set READNUM = ? where PROCESSID = ?", String.valueOf(read_num), processInstId);
                }


            } else {
                // A fallback to the already-read copy, so later opens still send the read notice
                // and still count.
                BO alreadyDataid = SDK.getBOAPI().query("BO_ACT_ALREADY_DATAID").addQuery("PROCESSID=", processInstId).addQuery("USER_ID=", usercode).detail();//待阅表
                if (alreadyDataid != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "1");
                    jsonObject.put("action", "read");
                    jsonObject.put("dataid", alreadyDataid.getString("DATAID"));
                    String xmlStr = "<soapenv:Envelope " +
                            "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                            "xmlns:web=\"webservices.yili.weaver.com.cn\">\n" +
                            "   <soapenv:Header/>" +
                            "   <soapenv:Body>" +
                            "      <web:service>" +
                            "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                            "         </web:in0>" +
                            "      </web:service>" +
                            "   </soapenv:Body>" +
                            "</soapenv:Envelope>";
                    int timeout = 10000;
                    String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
                    UtilUrl uc = new UtilUrl();
                    String s = uc.doPostSoap(readurl, xmlStr, "");
                    // Prints the mobile read reply with the process title to standard error.
                    System.err.println(instanceById.getTitle() + "_OA待阅移动端阅读返回=======>" + s);

                    // The same READNUM increment as in the pending branch.
                    RowMap readLog = DBSql.getMap(conn, "select READNUM from BO_EU_PAL_READ_LOG where PROCESSID = ?", processInstId);
                    String nums = readLog == null ? null : readLog.getString("READNUM");
                    if (UtilString.isNotEmpty(nums)) {
                        Integer read_num = Integer.valueOf(nums);
                        read_num += 1;
                        DBSql.update(conn, "update BO_EU_PAL_READ_LOG set READNUM = ? where PROCESSID = ?", String.valueOf(read_num), processInstId);
                    }
                }
            }
            System.out.println("插入待阅日志开始========================");
            // Moves the pending row for this UID into the already-read table and writes a type-3
            // log, after the read notice has been sent.
            setUserLog(processInstId, me.getUID(), "3", conn);
            System.out.println("插入待阅日志结束========================");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBSql.close(conn);
        }
        // Measured after finally, so the elapsed time is printed even when the build failed
        // partway.
        long have_time=System.currentTimeMillis(); //获取结束时间
        System.out.println("com.yili_process_page_phone耗时时间>>>>>>>>>>>>"+ (have_time - start_time)/1000+"秒");

        // Merges index_phone.html with whatever the model map holds by this point.
        return HtmlPageTemplate.merge("com.jalmevik.user.apps.yili.integration", html, map);
    }

    /**
     * Trims the input, then keeps only the ASCII digits '0' to '9' in their original order. For
     * example, " a1b23 " gives "123", and input without digits gives "".
     */
    public static  String getNumberFromString(String string){
        String str=string;
        str=str.trim();
        StringBuffer str2=new StringBuffer();
        if(str!=null&&!"".equals(str)){
            for(int i=0;i<str.length();i++){
                // The values 48 to 57 are the character codes of '0' to '9', so full-width digits
                // are not kept.
                if((str.charAt(i)>=48)&&(str.charAt(i)<=57)){
                    String s = String.valueOf(str.charAt(i));
                    str2.append(s);
                }
            }
        }
        return str2.toString();
    }
    /**
     * Walks from the last character to the first and returns false at the first non-digit. For
     * example, "12" gives true, while "1a" and "-1" give false.
     */
    public static boolean isNumeric(String str) {
        // 仅允许ASCII数字0-9，空串返回true
        int i = str.length();
        while (--i >= 0) {
            int chr = str.charAt(i);
            // Only the ASCII digit codes pass, so signs, spaces, decimal points and full-width
            // digits all fail.
            if (chr < 48 || chr > 57) {
                return false;
            }
        }
        // Also reached for an empty string, which is why the callers check for "" separately.
        return true;
    }

}
