/*
 * Builds knowledge-base dimensions and knowledge cards from the leaf process nodes of the PAL
 * repository. The scheduled execute method climbs from each leaf through at most three parent
 * levels above its direct parent, collecting names into an ordered map. It then walks that chain
 * from the top down, creating a dimension for each missing name under the dimension of the name
 * above it, and a knowledge card for the leaf when no card of that name exists. All of a run's
 * queries share one JDBC connection, which is opened first and closed in finally, and every
 * knowledge-app call is an ASLP request carrying the session registered for the fixed user.
 * creadteFile attaches output documents and uploaded model files to an existing card, and
 * PublishKnow publishes cards into dimensions resolved from a comma-terminated name path; both
 * take the session context and an open connection from their caller.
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
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class InsertKnowlJob implements Job {
    /**
     * APPID is the source app context for every ASLP call in this class, and USERID is both the
     * account the session is registered for and the createUser sent with new cards and dimensions.
     */
    private static String APPID = "com.jalmevik.user.apps.yili.integration";
    private static String USERID = "admin";
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Every query below passes this connection explicitly; it is closed in the finally block
        // whether the run succeeds or fails.
        Connection open = DBSql.open();
        try{
            SDK.getJobAPI().getJobParameter(jobExecutionContext);
            SSOUtil evvalio = new SSOUtil();
            //根据userid获取sessionid
            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            // The session is registered without a password, and its ID is sent as sid on each ASLP
            // call so the knowledge app acts as USERID.
            String sid = evvalio.registerClientSessionNoPassword(USERID, "cn", portalUrl, "pc");
            //根据sessionid获取会话上下文sessionContext
            UserContext userContext = UserContext.fromSessionId(sid);
            System.out.println("创建维度准备开始===============");
            //查询没有子节点的流程节点
            String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where ID not in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY) and PLCATEGORY ='process'";
            List<RowMap> list = DBSql.getMaps(open, sql);
            for (RowMap bo : list) {
                //查询父节点的名称
                String repository_sql = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where ID IN (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where PLMETHODID like '%process%'  AND PLNAME = ?)";
                // Looks up the parent of the row that carries this leaf's name. If none is found,
                // the leaf's own name is used, so index 1 always holds a name.
                String PLNAME = DBSql.getString(open, repository_sql, new Object[]{bo.getString("PLNAME")});
                System.out.println("repository_sql>>>>>>>>>>>>>>>>>>>" + repository_sql);
                if (StringUtils.isEmpty(PLNAME)){
                    PLNAME = bo.getString("PLNAME");
                }
                //拼接路径以逗号隔开
                String add_name = PLNAME+",";
                //把当前节点存入集合
                Map names = new LinkedHashMap();
                // Keys run 0 (leaf), 1 (parent), then 2.. upward. The loop below either adds key i
                // or stops, so the keys stay consecutive and size()-1 is always the topmost entry.
                names.put(0, bo.getString("PLNAME"));
                names.put(1, PLNAME);
                //向上逐级查询父节点
                for (int i = 2; i < 5; i++) {
                    //查询此时name的父节点
                    String repository_sqls = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where ID IN (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY = 'process'    AND PLNAME = ?)";
                    // With i running from 2 to 4, the chain holds at most five names however deep
                    // the tree is.
                    String parent_name = DBSql.getString(open, repository_sqls, new Object[]{PLNAME});
                    // Climbing stops as soon as the parent is already in the chain, so no name
                    // enters twice.
                    if (names.containsValue(parent_name)){
                        add_name = names.get(0)+",";
                        break;
                    }else {
                        String util_space = "select  PLCATEGORY from  APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in ('process') and PLNAME = ?";
                        // Returns a category only when the current node hangs directly under the
                        // root ID 'process', i.e. it is a top-level node.
                        String fisrt_name = DBSql.getString(open, util_space, new Object[]{PLNAME});
                        if (names.containsValue(fisrt_name)){
                            add_name = names.get(0)+",";
                            break;
                        }else {
                            if (fisrt_name.equals("process")){
                                names.put(i,"流程制度");
                            }else if (fisrt_name.equals("org")){
                                names.put(i,"组织");
                            }else if (fisrt_name.equals("data")){
                                names.put(i,"数据");
                            }else if (fisrt_name.equals("itsystem")){
                                names.put(i,"IT系统");
                            }else if (fisrt_name.equals("control")){
                                names.put(i,"控制");
                            }
                            if (StringUtils.isEmpty(parent_name)){
                                add_name = names.get(0)+",";
                                break;
                            }else {
                                // Moves up one level so the next iteration queries the parent of
                                // this parent.
                                PLNAME = parent_name;
                                names.put(i,PLNAME);
                                add_name = PLNAME+",";
                            }
                        }
                    }
                }
                add_name = names.get(0)+",";
                System.out.println("add_name==============" + add_name);
                //从顶层到底层依次创建维度和知识
                String dimensionId ="";
                String de_name="";
                System.out.println("names=========="+names);
                // Walks top-down. For leaf A under top-level node B with category 'process', names
                // is {0:A, 1:B, 2:label}: j=2 creates the label dimension, j=1 creates B under it,
                // and j=0 creates card A.
                for(int j = names.size()-1;j>=0;j--){
                    //查询当前名称对应的维度ID
                    System.out.println("name" + j + "=================?>>>>>>>>>>" + names.get(j));
                    String dimensionId_sql = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                    // A name that already has a dimension is skipped entirely, so rerunning the
                    // job does not create that dimension again.
                    dimensionId = DBSql.getString(open, dimensionId_sql, new Object[]{names.get(j)});
                    String sql_Frameworks = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where PLMETHODID != 'process.framework' and  PLNAME = ?";
                    String sql_Framework_cehs = DBSql.getString(open, sql_Frameworks, new Object[]{(String)names.get(j)});
                    // The double negation means the branch runs only when no dimension with this
                    // name exists.
                    if(!StringUtils.isNotEmpty(dimensionId)){
                        System.out.println("进入知识");
                        String sql_Framework = "select PLNAME from APP_ACT_COE_PAL_REPOSITORY where PLMETHODID like '%process.%' AND PLMETHODID != 'process.framework' and PLNAME = ?";
                        String sql_Framework_ceh = DBSql.getString(open, sql_Framework, new Object[]{names.get(j)});
                        // The leaf name becomes a knowledge card, not a dimension; any other name
                        // in the chain becomes a dimension.
                        if(bo.getString("PLNAME").equals(names.get(j))){
                            //查询知识库存不存在当前知识,先获取知识id
                            String card_sql = "select ID from APP_ACT_KMS_CARD where CARDNAME = ?";
                            String card = DBSql.getString(open, card_sql, new Object[]{names.get(j)});
                            // A card is created only when none with the same CARDNAME exists. This
                            // also covers a leaf without a parent, which appears at both index 0
                            // and index 1.
                            if (!StringUtils.isNotEmpty(card)){
                                //创建此知识
                                String sourceAppId = APPID;
                                String aslp_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
                                Map params_create = new HashMap<>();
                                params_create.put("securityLevel", 0);
                                params_create.put("knwlName",names.get(j));
                                params_create.put("isComment", true);
                                params_create.put("isRate", true);
                                params_create.put("validDate", "2099-12-31");
                                params_create.put("onlineLevel", 1);
                                params_create.put("createUser",USERID);
                                params_create.put("cardContext", "");
                                params_create.put("sid", userContext.getSessionId());
                                AppAPI appAPI_create = SDK.getAppAPI();
                                // CreateKnwl receives the card name, the owner, the review and
                                // rating flags, a fixed validity date, and the session.
                                ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(sourceAppId), aslp_create, params_create);
                                System.out.println("ro_create================" + ro_create);
                            }
                        }
                        else if (StringUtils.isEmpty(dimensionId)){
                            //在维度树下添加此维度
                            String sourceAppId_de = APPID;
                            String aslp_de = "aslp://com.evvalio.apps.kms/createDimension";
                            Map params_de = new HashMap<>();
                            params_de.put("isExamine", false);
                            params_de.put("isEnabled", true);
                            params_de.put("showType", 1);
                            params_de.put("memo", "");
                            params_de.put("createUser",USERID);
                            params_de.put("dimensionName", names.get(j));
                            //查询它的父节点ID
                            String dimensionId_sql_j = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                            // The parent is the name at j+1. Since j counts down, its dimension
                            // was created in the previous iteration, if it did not already exist.
                            de_name = DBSql.getString(open, dimensionId_sql_j, new Object[]{names.get(j+1)});
                            params_de.put("parentId", de_name);
                            params_de.put("sid", userContext.getSessionId());
                            AppAPI appAPI_de = SDK.getAppAPI();
                            ResponseObject ro_de = appAPI_de.callASLP(appAPI_de.getAppContext(sourceAppId_de), aslp_de, params_de);
                            System.out.println("ros==================" + ro_de);
                        }
                    }
                }
            }
            System.out.println("定时器执行完毕");
        }catch (Exception e){
            // Exceptions are only printed, so the scheduler never receives a JobExecutionException
            // from this job.
            e.printStackTrace();
        }finally {
            try {
                open.close();
            } catch (SQLException throwables){
                throwables.printStackTrace();
            }
        }
    }
    /**
     * Attaches files to the card whose CARDNAME equals name. It first adds the output document
     * generated by the publish task, then adds each file uploaded against repository rows of the
     * same name; nothing happens when no such card exists.
     */
    public void creadteFile(UserContext userContext,Connection open,String name,String add_name){
        //为知识生成附件文件
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        String sql = "SELECT ID FROM APP_ACT_KMS_CARD WHERE CARDNAME = ?";
        String id = DBSql.getString(open, sql, new Object[]{name});
        if(StringUtils.isNotEmpty(id)){
            // detail() yields a single publish row matched by file name, which is how the card is
            // tied to its publishing task.
            BO boscg = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true)
                    .addQuery("PUBLISHFILENAME = ", name)//文件名称和知识名称一致
                    .detail();
            if (boscg!=null&&StringUtils.isNotEmpty(boscg.getString("TASKID"))){
                String taskId = boscg.getString("TASKID");
                // The task's report model supplies the output profile ID and workspace ID used to
                // locate the generated document.
                OutputTaskModel  pdel = new OutputTask().getTaskReportById(taskId);
                if(pdel!=null){
                    System.out.println("，pdel============" + pdel);
                    System.out.println("123313123123123==========" + pdel.getProfileId());
                    OutputAppProfile profile = OutputAppManager.getProfile(pdel.getProfileId());
                    System.out.println("dajadfas======"+profile);
                    if(profile == null){
                        // Both missing profiles abort the method with an exception instead of
                        // building a DCContext with nulls.
                        throw new AWSException("Not Find OutputAppProfile! profileId="+pdel.getProfileId());
                    }
                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(profile.getAppContext().getId(),"output");
                    if(dcProfile == null){
                        throw new AWSException("Not Find DCProfile! repositoryName="+"output");
                    }
                    String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME = ?";
                    String lever = DBSql.getString(open, sql_lever, new Object[]{boscg.getString("PUBLISHFILENAME")});
                    // The document name is the file name plus the repository version, e.g. name X
                    // with PLVER 2 gives X_2.doc.
                    DCContext dcContext = new DCContext(userContext,dcProfile,profile.getAppContext().getId(),pdel.getWsId(),boscg.getString("TASKID"),boscg.getString("PUBLISHFILENAME")+"_"+lever +".doc");
                    Map params = new HashMap<>();
                    params.put("cardId", id);
                    params.put("sid", userContext.getSessionId());
                    params.put("dc",dcContext);
                    AppAPI api = SDK.getAppAPI();
                    ResponseObject ro = api.callASLP(api.getAppContext(sourceAppId), aslp, params);
                    System.out.println("流程手册的存入=================" + ro);
                }
            }
            // Restricts to rows with this name whose method is not 'process.framework'.
            String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where PLNAME = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(open, sql_A, new Object[]{name});
            for(RowMap bo : rows){
                // One params map is reused for all uploads: cardId and sid stay fixed, and dc is
                // replaced before each CreateFile call.
                Map params = new HashMap<>();
                params.put("cardId", id);
                params.put("sid", userContext.getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  PLNAME= ?)";
                List<RowMap> maps = DBSql.getMaps(open, sql_upfile, new Object[]{bo.getString("PLNAME")});
                for (RowMap bo_maps : maps) {
                    UpfileModel upfileModel = new UpfileModel();
                    upfileModel.setType(bo_maps.getString("FILETYPE"));
                    upfileModel.setFileName(bo_maps.getString("FILENAME"));
                    upfileModel.setPl_uuid(bo_maps.getString("PALREPOSITORYID"));
                    upfileModel.setShape_uuid(bo_maps.getString("SHAPEID"));
                    // UpfileWeb builds the file-system context from the upload's type, name,
                    // repository ID and shape ID.
                    DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                    params.put("dc", dcContexts);
                    AppAPI appAPI_m = SDK.getAppAPI();
                    ResponseObject ros = appAPI_m.callASLP(appAPI_m.getAppContext(sourceAppId), aslp, params);
                    System.out.println("流程模型附件的生成=============" + ros);
                }
            }
        }
    }
    /**
     * Publishes the knowledge IDs in id to the dimensions named in add_name. If none of those
     * names has a dimension, it falls back to the dimension of the first matching process node's
     * parent or category; if that also finds nothing, it logs and returns without publishing.
     */
    public void PublishKnow(UserContext userContext,Connection open,String add_name,String id){
        System.out.println("add_name=================" + add_name);
        // add_name must end with a separator, e.g. "A,B," becomes "A,B" and then ["A","B"]. An
        // empty add_name makes substring throw.
        String result = add_name.substring(0,add_name.length()-1);
        String[]  deptSplit= result.split(",");
        if (deptSplit.length==1){
            result = "'"+deptSplit[0]+"'";
        }
        // result is used only in the log line below; the query binds the names through
        // placeholders instead.
        result = "'"+(StringUtils.join(deptSplit, "','"))+"'";
        System.out.println(">>>>>NO ="+result);
        // Builds one "?" per name, e.g. "?,?" for two names, matching nameParams.
        StringBuilder placeholders = new StringBuilder();
        for (int k = 0; k < deptSplit.length; k++) {
            if (k > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        Object[] nameParams = new Object[deptSplit.length];
        System.arraycopy(deptSplit, 0, nameParams, 0, deptSplit.length);
        String sql ="SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME IN ("+placeholders+") ";
        List<RowMap> maps = DBSql.getMaps(open, sql, nameParams);
        if (maps.size() == 0 ){
            String sql_DIMENSIONNAME = "SELECT PLPARENTID FROM APP_ACT_COE_PAL_REPOSITORY where  PLCATEGORY = 'process' and PLNAME IN ("+placeholders+") ";
            // getString yields one PLPARENTID. It is either a category root ID such as 'process'
            // or the ID of a real parent row.
            String maps_first = DBSql.getString(open, sql_DIMENSIONNAME, nameParams);
            if (maps_first.equals("itsystem")){
                String sql_id = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='IT系统' ";
                maps = DBSql.getMaps(open, sql_id);
            }else if (maps_first.equals("control")){
                String sql_id = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='控制' ";
                maps = DBSql.getMaps(open, sql_id);
            }else if (maps_first.equals("process")){
                String sql_id = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='流程制度' ";
                maps = DBSql.getMaps(open, sql_id);
            }else if (maps_first.equals("org")){
                String sql_id = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='组织' ";
                maps = DBSql.getMaps(open, sql_id);
            }else if (maps_first.equals("data")){
                String sql_id = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME ='数据' ";
                maps = DBSql.getMaps(open, sql_id);
            }else {
                // The parent is an ordinary repository row, so the dimension named after that row
                // is used.
                String sql_id = "SELECT ID FROM APP_ACT_KMS_DIMENSION where DIMENSIONNAME =(SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY where ID = ?)";
                maps = DBSql.getMaps(open, sql_id, new Object[]{maps_first});
            }
        }
        String ids = "";
        if(maps.size()!=0){
            for(RowMap rowmap : maps){
                ids = ids +rowmap.getString("ID")+",";
            }
            // Joins the found IDs with commas, e.g. two rows give "d1,d2", which is split back
            // into the JSON array below.
            ids = ids.substring(0,ids.length()-1);
        }else {
            for(RowMap rowmap : maps){
                ids = ids +rowmap.getString("ID")+",";
            }
            System.out.println("知识发布============未找到维度");
            // Without any dimension ID nothing is published and the method ends here.
            return;
        }
        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id){
            jsonArray.add(id_names);
        }
        id = id+",";
        // Appending a comma before splitting lets a single ID or a comma-separated list work
        // alike: "k1" becomes "k1," and splits to ["k1"], since split drops the trailing empty
        // string.
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das){
            jsonArray_das.add(das);
        }
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
        Map params = new HashMap<>();
        params.put("dimensionIDArray", jsonArray.toString());
        params.put("knwlIDArray", jsonArray_das.toString());
        params.put("sid", userContext.getSessionId());
        AppAPI appAPI = SDK.getAppAPI();
        // PublishKnwl gets both arrays as JSON strings, so every listed card is published into
        // every listed dimension in one call.
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("知识发布============" + ro);
    }
}
