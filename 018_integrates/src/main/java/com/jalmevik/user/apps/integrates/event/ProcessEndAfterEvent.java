/*
 * When its execute hook fires, the listener sends a read task for the process instance as a SOAP
 * request whose body wraps a JSON object. It then copies the dataid from the reply into the DATAID
 * column of the process's BO_EU_TEST and BO_ACT_COE_PUBLISH rows. Next, for each
 * BO_ACT_COE_PUBLISH_N row, it walks the file's repository ancestry, creates any knowledge
 * dimensions that are missing from the top down, and creates a knowledge card for the file if none
 * exists. creadteFile then generates the file and its attachments into the card, and PublishKnow
 * publishes the card under the parent folder's dimension. All database lookups share one
 * connection opened in execute.
 */
package com.jalmevik.user.apps.integrates.event;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.Logger;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.integrates.oa.TaskListener;
import com.google.common.io.ByteStreams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.lang.StringUtils;

/**
 * The engine calls execute with the context of the process instance and task that triggered the
 * listener.
 */
public class ProcessEndAfterEvent extends ExecuteListener {
    private Logger logger = LogAPI.getLogger(TaskListener.class);

    @Override
    public String getVersion() {
        return "0.0.1";
    }

    @Override
    public String getProvider() {
        return "EvvaLio";
    }

    @Override
    public String getDescription() {
        return "流程结束后发送代阅任务";
    }

    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        // One connection is shared by every lookup below, including those inside creadteFile and
        // PublishKnow, and it is closed when this method ends.
        Connection conn = DBSql.open();
        try {
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        System.out.println("portal======>>>>"+portalUrl);
        // Both links carry the process instance ID and task instance ID. The PC link is built on
        // the portal URL returned at run time; the mobile link uses a fixed base.
        String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin" + "&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
        String mobileurl = "https://bpm.company.example:8088/portal//r/or?cmd=com.yili_process_page&oauthName=oauthLogin" + "&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The "date" sent below is the day the process started.
        Timestamp processStartTime = processExecutionContext.getProcessInstance().getStartTime();
        // The LinkedHashMap keeps the keys in insertion order, so the JSON text lists them in the
        // order they are put below.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
        jsonObject.put("action", "read");
        jsonObject.put("title", processExecutionContext.getProcessInstance().getTitle());
        jsonObject.put("dept", "00000010");
        jsonObject.put("user", "00100001");
        jsonObject.put("date", sdf.format(processStartTime));
        jsonObject.put("remark", "分发本部门人员查看");
        jsonObject.put("status", "0");
        jsonObject.put("dataid", processExecutionContext.getProcessInstance().getId());
        jsonObject.put("pcurl", url);
        jsonObject.put("mobileurl", mobileurl);
        jsonObject.put("userList", "10000001");
        // The JSON text is placed inside a CDATA section, so its quotes and braces need no XML
        // escaping.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.yili.weaver.com.cn\">\n" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <web:service>" +
                "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                "         </web:in0>" +
                "      </web:service>" +
                "   </soapenv:Body>" +
                "</soapenv:Envelope>";
        System.out.println("参数===============" + xmlStr);
        // 10,000 ms, used for both the connect timeout and the socket read timeout.
        int timeout = 1000 * 10;
        {//-- HttpURLConnection 请求
            System.out.println("HttpURLConnection 发送SOAP请求");
        }
        {//-- HttpClient 请求
            System.out.println("HttpClient 发送SOAP请求");
            HttpClient client = new HttpClient();
            // defaultIfEmpty falls back to the fixed endpoint when the app property is null or
            // empty.
            PostMethod postMethod = new PostMethod(org.apache.commons.lang3.StringUtils.defaultIfEmpty(SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "lcglptUrl"), "http://10.105.1.59:80/services/service_lcglpt"));
            //连接时间
            client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout);
            //响应时间
            client.getHttpConnectionManager().getParams().setSoTimeout(timeout);
            RequestEntity requestEntity = new StringRequestEntity(xmlStr, "text/xml", "UTF-8");
            postMethod.setRequestEntity(requestEntity);
            // The HTTP status is only printed; the body is parsed below whatever the status is.
            int status = client.executeMethod(postMethod);
            System.out.println("status:" + status);
            final String responseBodyAsString = postMethod.getResponseBodyAsString();
            System.out.println("responseBodyAsString==========>>>>>>>"+responseBodyAsString);
            
            System.out.println("result=========>>>>>>>" + responseBodyAsString);
            // The stored DATAID is the dataid of the reply's data. If either tag is missing, the
            // substring or the parse throws, which stops every step after this one.
            String substring = responseBodyAsString.substring(responseBodyAsString.indexOf("<ns1:out>") + "<ns1:out>".length(),responseBodyAsString.indexOf("</ns1:out>"));
            // For an out element holding {"data":[{"dataid":"X"}]} the value becomes X. Only the
            // first element of data is read.
            substring = JSONObject.parseObject(substring).getJSONArray("data").getJSONObject(0).getString("dataid");
            BO bo_eu_test = SDK.getBOAPI().query("BO_EU_TEST",true).addQuery("BINDID=",processExecutionContext.getProcessInstance().getId()).detail();
            // The DATAID update is skipped when the process has no row in this table; the same
            // holds for BO_ACT_COE_PUBLISH below.
            if(bo_eu_test != null){
            	bo_eu_test.set("DATAID", substring);
            	SDK.getBOAPI().update("BO_EU_TEST", bo_eu_test);
            }
            BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true).addQuery("BINDID=",processExecutionContext.getProcessInstance().getId()).detail();
            if(bo_act_coe_publish != null){
                bo_act_coe_publish.set("DATAID", substring);
                SDK.getBOAPI().update("BO_ACT_COE_PUBLISH", bo_act_coe_publish);
            }
            List<BO> bo_act_coe_publish_ns = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N",true).addQuery("BINDID=",processExecutionContext.getProcessInstance().getId()).list();
            for(BO bo:bo_act_coe_publish_ns){
                // Finds the name of the folder that contains the published file: the repository
                // row whose ID is the PLPARENTID of the row named PUBLISHFILENAME.
                String repository_sql = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where ID = (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where PLNAME = ?)";
                String PLNAME = DBSql.getString(conn,repository_sql,new Object[]{bo.getString("PUBLISHFILENAME")});
                // add_name is fixed before the ancestry walk, so PublishKnow always receives the
                // direct parent's name followed by a comma.
                String add_name = PLNAME +",";
                // Keys are 0, 1, 2 and so on with no gaps: index 0 is the file, index 1 its
                // parent, and higher indexes go further up. The reverse loop below depends on
                // this, since it starts at names.size()-1.
                Map names = new LinkedHashMap();
                names.put(0,bo.getString("PUBLISHFILENAME"));

                names.put(1,PLNAME);
                // At most three more levels are added, so names never holds more than five
                // entries.
                for(int i=2;i<5;i++){
                    String repository_sqls = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where ID = (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where PLNAME = ?)";
                    String parent_name = DBSql.getString(conn,repository_sqls,new Object[]{PLNAME});
                    // A category is found only when PLNAME's parent ID is one of the five fixed
                    // root IDs; the label for that category is then put at index i.
                    String util_space = "select  PLCATEGORY from  APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in ('control','data','itsystem','org','process') and PLNAME = ?";
                    String fisrt_name = DBSql.getString(conn,util_space,new Object[]{PLNAME});
                    if(fisrt_name.equals("process")){
                        names.put(i,"流程制度");
                    }else if (fisrt_name.equals("org")){
                        names.put(i,"组织");
                    }else if(fisrt_name.equals("data")){
                        names.put(i,"数据");
                    }else if(fisrt_name.equals("itsystem")){
                        names.put(i,"IT系统");
                    }else if(fisrt_name.equals("control")){
                        names.put(i,"控制");
                    }
                    // Breaking keeps the category label at i as the topmost name. Otherwise the
                    // next line replaces the label with the parent name. Example: file F in folder
                    // P directly under 'process', where the parent lookup finds nothing, gives
                    // {0:F, 1:P, 2:process label}.
                    if (StringUtils.isEmpty(parent_name)){
                        break;
                    }
                    PLNAME = parent_name;
                    names.put(i,PLNAME);
                }
                String app_id = "";
                String de_name = "";
                // The walk goes from the top name down to the file, so each parent dimension is
                // created before the child that refers to it.
                for(int i=names.size()-1;i>=0;i--){
                    String dimensionId_sql = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                    app_id = DBSql.getString(conn,dimensionId_sql,new Object[]{String.valueOf(names.get(i))});
                    // A name that already has a dimension needs no action.
                    if(StringUtils.isNotEmpty(app_id)){
                    }else {
                        // Reached for the file's own name, usually index 0.
                        if (bo.getString("PUBLISHFILENAME").equals(names.get(i))) {
                            String card_sql = "select ID from APP_ACT_KMS_CARD where CARDNAME = ?";
                            String card = DBSql.getString(conn,card_sql,new Object[]{String.valueOf(names.get(i))});
                            if (StringUtils.isNotEmpty(card)) {
                                // An existing card only needs its file generated and published.
                                creadteFile(processExecutionContext, conn, bo.getString("PUBLISHFILENAME"),add_name);
                            } else {
                                // When no card exists, one is created through the CreateKnwl call,
                                // and creadteFile then looks it up by the same name. If the call
                                // does not create a card with that name, creadteFile does nothing.
                                String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
                                Map params_create = new HashMap();
                                params_create.put("securityLevel", 0);
                                params_create.put("knwlName", names.get(i));
                                params_create.put("isComment", true);
                                params_create.put("isRate", true);
                                params_create.put("validDate", "2099-12-31");
                                params_create.put("onlineLevel", 1);
                                params_create.put("createUser", "admin");
                                params_create.put("cardContext","");
                                params_create.put("sid",processExecutionContext.getUserContext().getSessionId());
                                AppAPI appAPI_create = SDK.getAppAPI();
                                // The call runs in the context of the process's own app, and its
                                // response is only printed; the same holds for the other calls
                                // below.
                                ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
                                System.out.println("ro_create================" + ro_create);
                                creadteFile(processExecutionContext,conn,names.get(i).toString(),add_name);
                            }
                        }else {
                            // Any other name missing a dimension becomes a new dimension, placed
                            // under the dimension of the name one level higher.
                            String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
                            String aslps_de = "aslp://com.evvalio.apps.kms/createDimension";
                            Map paramss = new HashMap();
                            paramss.put("isExamine", false);
                            paramss.put("isEnabled", true);
                            paramss.put("showType", 1);
                            paramss.put("memo", "");
                            paramss.put("createUser", "admin");
                            paramss.put("dimensionName", names.get(i));//维度名称
                            String dimensionId_sql_i = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                            // The parent ID is looked up by name at i+1, which the previous
                            // iteration may have just created. At the top index there is no i+1
                            // entry, so String.valueOf gives the text "null" and that is what is
                            // looked up.
                            de_name = DBSql.getString(conn,dimensionId_sql_i,new Object[]{String.valueOf(names.get(i+1))});
                            paramss.put("parentId", de_name);//父维度Id
                            paramss.put("sid", processExecutionContext.getUserContext().getSessionId());
                            AppAPI appAPIs = SDK.getAppAPI();
                            ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslps_de, paramss);
                            System.out.println("ros==================" + ros);
                        }

                    }

                }
            }
           
        }
        } finally {
            // Runs on normal return and on any exception, so the connection is closed in both
            // cases.
            conn.close();
        }
    }

    /**
     * Runs only when a card with this name exists, and only for the published rows of the process
     * whose file name matches name.
     */
    public void creadteFile(ProcessExecutionContext processExecutionContext,Connection conn,String name,String add_name){

        // Every call made here runs in the context of the process's app, the same as in execute.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile"; //生成手册
        String sql = "SELECT ID FROM APP_ACT_KMS_CARD WHERE CARDNAME = ?";
        String id = DBSql.getString(conn,sql,new Object[]{name});
        // With no card by this name, neither file generation nor publishing happens.
        if(StringUtils.isNotEmpty(id)) {
            List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();
            for(BO bo:bo_act_coe_publish_n){
                if (!name.equals(bo.getString("PUBLISHFILENAME"))) {
                    continue;
                }
                OutputTask outputTask = new OutputTask();
                // TASKID on the publish row selects the output task report, and that report's
                // profile ID selects the output app profile.
                OutputTaskModel taskModel = outputTask.getTaskReportById(bo.getString("TASKID"));
                OutputAppProfile profile = OutputAppManager.getProfile(taskModel.getProfileId());
                if(profile == null) {
                    throw new AWSException("Not Find OutputAppProfile! profileId=_900fde3255248317266cad1c72f157b1");
                }
                // The document is stored through the 'output' DC profile of the output app.
                DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(profile.getAppContext().getId(),"output");
                if(dcProfile == null) {
                    throw new AWSException("Not Find DCProfile! repositoryName=output");
                }
                String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME = ?";
                String lever = DBSql.getString(conn,sql_lever,new Object[]{bo.getString("PUBLISHFILENAME")});
                // Only the first three characters of the version go into the file name, so a PLVER
                // of "2.10" gives "2.1". A value shorter than three characters throws here.
                lever = lever.substring(0,3);
                // The generated document is named PUBLISHFILENAME_version.doc and placed under the
                // task's workspace ID and task ID.
                DCContext dcContext = new DCContext(processExecutionContext.getUserContext(),dcProfile, profile.getAppContext().getId(),taskModel.getWsId(),bo.getString("TASKID"),bo.getString("PUBLISHFILENAME") +"_"+lever+ ".doc");
                Map params = new HashMap();
                params.put("cardId",id);
                params.put("sid", processExecutionContext.getUserContext().getSessionId());
                params.put("dc",dcContext);
                AppAPI appAPI = SDK.getAppAPI();
                // CreateFile receives the card ID and the DC context, and puts that document into
                // the card.
                ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId),aslp,params);
                System.out.println("流程手册的存入================="+ro);
                Map paramss = new HashMap();
                paramss.put("cardId",id);
                paramss.put("sid", processExecutionContext.getUserContext().getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(processExecutionContext.getUserContext());
                // Collects the upload rows that belong to any repository entry with the published
                // file's name.
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLNAME= ?)";
                List<RowMap> maps = DBSql.getMaps(conn,sql_upfile,new Object[]{bo.getString("PUBLISHFILENAME")});
                for (RowMap row:maps){
                    UpfileModel upfileModel = new UpfileModel();
                    upfileModel.setType(row.getString("FILETYPE"));
                    upfileModel.setFileName(row.getString("FILENAME"));
                    upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                    upfileModel.setShape_uuid(row.getString("SHAPEID"));
                    DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                    // paramss is reused, so each row replaces the previous dc value while cardId
                    // and sid stay the same; each attachment goes into the same card.
                    paramss.put("dc",dcContexts);
                    AppAPI appAPIs = SDK.getAppAPI();
                    ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId),aslp,paramss);
                    System.out.println("流程模型附件的生成============="+ros);
                }

            }
            // Publishing happens once per call, after all matching rows are processed, whenever
            // the card lookup succeeded, even if no row matched.
            PublishKnow(processExecutionContext,conn,add_name,id);

        }
    }

    /**
     * add_name is a comma-terminated list of dimension names, and id is a single knowledge card
     * ID. The method sends both to PublishKnwl as JSON arrays.
     */
    public void PublishKnow(ProcessExecutionContext processExecutionContext,Connection conn,String add_name,String id){
        // Dropping the trailing comma before splitting: "P," becomes "P" and then ["P"].
        String result = add_name.substring(0, add_name.length() - 1);
        String[] deptSplit = result.split(",");
        // The quoted form in result is only printed and not used in the query.
        if (deptSplit.length == 1) {
            result = "'" + deptSplit[0] + "'";
        } else {
            result = "'" + StringUtils.join(deptSplit, "','") + "'";
        }
        System.out.println(">>>>>NO =" + result);
        // One ? per name, so "A,B," becomes IN (?,?) with A and B bound as parameters.
        StringBuilder placeholders = new StringBuilder();
        for (int k = 0; k < deptSplit.length; k++) {
            if (k > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        String sql = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME IN (" + placeholders + ") ";

        List<RowMap> maps = DBSql.getMaps(conn, sql, (Object[]) deptSplit);
        String ids = "";
        for (RowMap rowmap : maps) {
            ids += rowmap.getString("ID") + ",";
        }
        // Removes the last comma. If no dimension matched, ids is empty, and substring(0, -1)
        // throws.
        ids = ids.substring(0, ids.length() - 1);
        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id) {
            jsonArray.add(id_names);
        }

        // split drops the trailing empty string, so "abc" becomes "abc," and then ["abc"].
        id = id + ",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das) {
            jsonArray_das.add(das);
        }

        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl"; //发布知识
        Map params = new HashMap();
        // Both arrays are sent as JSON text, for example ["d1","d2"] and ["abc"].
        params.put("dimensionIDArray", jsonArray.toString());
        params.put("knwlIDArray", jsonArray_das.toString());
        params.put("sid", processExecutionContext.getUserContext().getSessionId());
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("知识发布============" + ro);
    }

    public static String streamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        System.out.println("is========>>>>>>>"+new String(ByteStreams.toByteArray(is)));
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                System.out.println("进入========");
                sb.append(line + "\n");
            }
            is.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Reading failures return null after the stack trace is printed.
            return null;
        }
        return sb.toString();
    }
}
