/*
 * Quartz job that takes each qualifying non-framework process entry in the PAL repository table,
 * builds a short chain of related names, and creates any missing knowledge dimensions and
 * knowledge card through platform ASLP calls. It then attaches the published manual and model
 * attachments as files and publishes the card. execute signs in as a fixed user without a password
 * and shares that session and one JDBC connection with creadteFile, which it calls with the row's
 * own EXT4 and which ends by calling PublishKnow. Every remote call goes through the app context
 * named by APPID, and the responses are only printed. All the work runs inside one try, so the
 * first exception ends the run for every remaining row.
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

public class UpdateKnowJob implements Job{

    /**
     * App id whose context every callASLP in this class is made through; each method copies it
     * into a local sourceAppId or passes it directly.
     */
    private static String APPID= "com.jalmevik.user.apps.yili.integration";
    /**
     * Account the job signs in as through registerClientSessionNoPassword; the create calls below
     * also pass the same literal as createUser.
     */
    private static String USERID = "admin";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // One connection is opened per run and handed to creadteFile and PublishKnow; it is closed
        // only in the finally block below.
        Connection connection = DBSql.open();
        try {
            SDK.getJobAPI().getJobParameter(jobExecutionContext);
            SSOUtil sSOUtil = new SSOUtil();
            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            // Opens a session for USERID with no password check; the session id taken from its
            // UserContext is sent as sid in every ASLP call this class makes.
            String sid = sSOUtil.registerClientSessionNoPassword(USERID, "cn", portalUrl, "pc");
            UserContext userContext = UserContext.fromSessionId(sid);
            System.out.println("创建维度准备开始===============");
            // Source rows are process entries that are not framework nodes, minus the excluded
            // names and parent ids; the same exclusion lists are repeated in the framework lookups
            // below, so a change to one list has to be copied to each of them.
            String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID !='process.framework' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e','c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09','36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5','98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093','79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294')";
            List<RowMap> list_ = DBSql.getMaps(connection, sql);
            for(RowMap bo : list_){
                String repository_sql = "   select PLNAME from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e','c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09','36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5','98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093','79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294') and PLNAME = ?";
                // Looks for a framework node with the same PLNAME as the row; if none is found,
                // the row's EXT4 becomes the starting name.
                String PLNAME = DBSql.getString(connection,repository_sql, bo.getString("PLNAME"));
                System.out.println("repository_sql>>>>>>>>>>>>>>>>>>>"+repository_sql);
                if(StringUtils.isEmpty(PLNAME)){
                    PLNAME=bo.getString("EXT4");
                }
                String add_name = PLNAME+",";
                // Keys run from 0 upward: 0 is the row's EXT4, 1 is the starting name, and 2 to 4
                // hold further levels; the descending loop later reads keys size()-1 down to 0, so
                // the keys must stay contiguous.
                Map names = new LinkedHashMap<Integer,String>();
                names.put(0,bo.getString("EXT4"));
                names.put(1,PLNAME);
                // Walks up at most three more levels. The lookup selects EXT4 where EXT4 equals
                // the current name, so a hit returns a value equal to that name, which is already
                // in names and leads to the break; a miss leads on to the first-level check.
                for(int i=2;i<5;i++){
                    String repository_sqls = "   select EXT4 from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e','c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09','36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5','98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093','79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294') and  EXT4 = ?";
                    String parent_name = DBSql.getString(connection,repository_sqls, PLNAME);
                    if(!names.containsValue(parent_name)){
                        //判断是否是第一层父级
                        String util_space = "select  PLCATEGORY from  APP_ACT_COE_PAL_REPOSITORY where PLPARENTID in ('process') and PLNAME = ?";
                        String fisrt_name = DBSql.getString(connection, util_space, PLNAME);
                        if(!names.containsValue(fisrt_name)){
                            // A current name whose top-level row (PLPARENTID 'process') has
                            // category 'process' gets the fixed key stored at this level; that
                            // entry is overwritten right after if parent_name has text.
                            if("process".equals(fisrt_name)){
                                names.put(i, "obj_6adcee05d6f740868b2ef901dbeb85ee");
                            }
                            if(!StringUtils.isEmpty(parent_name)){
                                PLNAME = parent_name;
                                names.put(i, PLNAME);
                                add_name=PLNAME+",";
                                continue;
                            }
                        }
                    }
                    // Reached whenever no new parent name was stored and the walk continued, so
                    // every level after that point stays unset.
                    break;
                }
                // Whatever the walk assigned earlier, the dimension list sent on to PublishKnow is
                // just the row's own EXT4; for example, EXT4 'K1' gives 'K1,'.
                add_name =names.get(0)+",";
                System.out.println("add_name=============="+add_name);
                String dimensionId="";
                String de_name="";
                System.out.println("names=========="+names);
                // Runs from the highest key down, so an upper level's dimension is created before
                // the level beneath it looks up its parent at key i+1. Entries above 0 that equal
                // the row's EXT4 are skipped, so that value is handled only at key 0.
                for(int i=names.size()-1; i>=0;i--){
                    if(i > 0 && names.get(i).equals(names.get(0))){
                        continue;
                    }
                    System.out.println("name"+i+"=================?>>>>>>>>>>"+names.get(i));
                    String dimensionId_sql = "SELECT ID FROM APP_ACT_KMS_DIMENSION where ID = ?";
                    // Whether a dimension exists is tested by using the name value itself as the
                    // dimension ID.
                    dimensionId = DBSql.getString(connection, dimensionId_sql, names.get(i));
                    String sql_Frameworks = "   select EXT4 from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e','c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09','36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5','98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093','79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294') and  EXT4 = ?";
                    String framework=DBSql.getString(connection,sql_Frameworks, names.get(i));
                    // Acts only when no dimension with this ID exists yet and the value is the
                    // EXT4 of a framework node; otherwise this level is passed over.
                    if(!StringUtils.isNotEmpty(dimensionId) && !StringUtils.isEmpty(framework)){
                        System.out.println("进入知识");
                        String sql_Framework = "   select EXT4 from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID !='process.framework' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e','c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09','36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5','98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093','79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294')and EXT4 = ?";
                        DBSql.getString(connection,sql_Framework, names.get(i));
                        // Because equal entries above 0 were skipped, this branch is taken only at
                        // key 0, the row's own knowledge card; higher keys go to dimension
                        // creation instead.
                        if(bo.getString("EXT4").equals(names.get(i))){
                            String card_sql = "select ID from APP_ACT_KMS_CARD where ID = ?";
                            String card = DBSql.getString(connection,card_sql, names.get(i));
                            String card_sql_name = "select CARDNAME from APP_ACT_KMS_CARD where ID = ?";
                            String card_name = DBSql.getString(connection,card_sql_name, names.get(i));
                            // Creates the card only when no card has this id. Either way
                            // creadteFile is called with the EXT4.
                            if(!StringUtils.isNotEmpty(card)){
                                String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
                                Map params_create = new HashMap<String, Object>();
                                // The card is named after the source row's PLNAME, with a fixed
                                // security level, online level and validity date.
                                params_create.put("securityLevel", 0);
                                params_create.put("knwlName", bo.getString("PLNAME"));
                                params_create.put("isComment",true);
                                params_create.put("isRate", true);
                                params_create.put("validDate", "2099-12-31");
                                params_create.put("onlineLevel", 1);
                                params_create.put("createUser", "admin");
                                params_create.put("cardContext", "");
                                params_create.put("sid",userContext.getSessionId());
                                AppAPI appAPI_create = SDK.getAppAPI();
                                ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(APPID), aslps_create, params_create);
                                System.out.println("ro_create================"+ro_create);
                                // creadteFile does its work only if a card with this ID exists, so
                                // this call has an effect only when the create produced a card
                                // under that ID.
                                creadteFile(userContext,connection,names.get(i).toString(),add_name);
                            }else{
                                creadteFile(userContext,connection,bo.getString("EXT4"),add_name);
                            }
                        }else{
                            if(StringUtils.isEmpty(dimensionId)){
                                String sourceAppId= APPID;
                                String aslps_de = "aslp://com.evvalio.apps.kms/createDimension";
                                Map paramss = new HashMap<String, Object>();
                                paramss.put("isExamine", false);
                                paramss.put("isEnabled", true);
                                paramss.put("showType", 1);
                                paramss.put("memo", "");
                                paramss.put("createUser", "admin");
                                String sql_fa = "   select PLNAME from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e','c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09','36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5','98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093','79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c','42c09260-c1d3-44b7-ac3d-f8280e04c294') and  EXT4 = ?";
                                // The new dimension takes the framework node's PLNAME as its
                                // display name.
                                String plname = DBSql.getString(connection,sql_fa, names.get(i));
                                paramss.put("dimensionName",plname);
                                //查询父级对应的维度ID
                                String dimensionId_sql_i = "SELECT ID FROM APP_ACT_KMS_DIMENSION where ID = ?";
                                // The parent is the dimension whose ID matches the next key up; at
                                // the highest key there is no i+1 entry, so names.get returns null
                                // and the lookup receives that.
                                de_name=DBSql.getString(connection,dimensionId_sql_i, names.get(i+1));
                                paramss.put("parentId", de_name);
                                paramss.put("sid",userContext.getSessionId());
                                AppAPI appAPIs = SDK.getAppAPI();
                                ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslps_de, paramss);
                                System.out.println("ros=================="+ros);
                            }
                        }
                    }
                }
            }
            System.out.println("定时器执行完毕");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.close();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
    }

    /*
     * userContext 用户信息， connection 数据库连接， name 知识卡片ID（同时用作发布文件名称）
     * add_name 判断属于哪一个维度
     */
    public void creadteFile(UserContext userContext ,Connection connection,String name,String add_name ){
        String sourceAppId= APPID;
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        //先查知识卡片
        String sql = "SELECT ID FROM APP_ACT_KMS_CARD WHERE ID = ?";
        // The column read is ID, and that value is what the calls below send as cardId.
        String id= DBSql.getString(connection, sql, name);
        if(StringUtils.isNotEmpty(id)){
            //查询是否有手册
            BO bos = SDK.getBOAPI()
                    .query("BO_ACT_COE_PUBLISH_N",true)
                    .addQuery("PUBLISHFILENAME = " , name)
                    .detail();
            // Needs a publish record that has a TASKID; without one the manual step is skipped,
            // but attachments and publishing still run.
            if(bos!=null  && StringUtils.isNotEmpty(bos.getString("TASKID"))){
                OutputTask outputTask = new OutputTask();
                OutputTaskModel pdel = outputTask.getTaskReportById(bos.getString("TASKID"));
                if(pdel!=null){
                    System.out.println("，pdel============"+pdel);
                    System.out.println("123313123123123=========="+pdel.getProfileId());
                    OutputAppProfile appProfile = OutputAppManager.getProfile(pdel.getProfileId());
                    System.out.println("dajadfas======"+appProfile);
                    if (appProfile == null) {
                        // Thrown rather than returned, so a missing profile also stops the row
                        // loop in execute.
                        throw new AWSException("Not Find OutputAppProfile! profileId=" + pdel.getProfileId());
                    }
                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                    if (dcProfile == null) {
                        throw new AWSException("Not Find DCProfile! repositoryName=output");
                    }
                    //查版本
                    String sql_lever="SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME = ?";
                    String lever = DBSql.getString(connection,sql_lever, bos.getString("PUBLISHFILENAME"));
                    //根据dc地址查
                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), pdel.getWsId(), bos.getString("TASKID"), bos.getString("PUBLISHFILENAME")+"_"+lever+".doc");
                    Map params = new HashMap<String, Object>();
                    params.put("cardId", id);
                    params.put("sid",userContext.getSessionId());
                    params.put("dc", dcContext);
                    AppAPI appAPI = SDK.getAppAPI();
                    ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                    System.out.println("流程手册的存入================="+ro);

                }
            }
            // Each matching row runs the attachment query below again for the same PLNAME.
            String sql_A ="SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where PLNAME = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(connection, sql_A, name);
            for(RowMap bo : rows){
                // One parameter map serves every attachment: only dc is replaced on each call,
                // while cardId and sid stay fixed.
                Map paramss = new HashMap<String, Object>();
                paramss.put("cardId", id);
                paramss.put("sid",userContext.getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  PLNAME= ?)";
                List<RowMap> maps = DBSql.getMaps(connection, sql_upfile, bo.getString("PLNAME"));
                for(RowMap row : maps){
                    // The model is filled from the upload row so that UpfileWeb can resolve the
                    // stored file's DC location.
                    UpfileModel upfileModel = new UpfileModel();
                    upfileModel.setType(row.getString("FILETYPE"));
                    upfileModel.setFileName(row.getString("FILENAME"));
                    upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                    upfileModel.setShape_uuid(row.getString("SHAPEID"));
                    DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                    paramss.put("dc", dcContexts);
                    AppAPI appAPIs = SDK.getAppAPI();
                    ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                    System.out.println("流程模型附件的生成============="+ros);
                }
            }
            // Publishing runs whether or not any manual or attachment was sent.
            PublishKnow(userContext,connection,add_name,id);
        }
    }

    //发布知识的方法
    public void PublishKnow(UserContext userContext ,Connection connection,String add_name,String id){
        System.out.println("add_name================="+add_name);
        // String.split drops trailing empty parts, so 'K1,' gives the single element 'K1'; empty
        // parts in the middle, as in 'a,,b', are kept.
        String[] deptSplit_id = add_name.split(",");
        JSONArray jsonArray = new JSONArray();
        for(String id_names: deptSplit_id){
            jsonArray.add(id_names);
        }
        // Appending a comma lets the same split handle a single ID or a comma-joined list; for
        // example, 'C1' becomes ["C1"] and 'a,b' becomes ["a","b"].
        id+=",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for(String das: deptSplit_das){
            jsonArray_das.add(das);
        }
        String sourceAppId= APPID;
        String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
        Map params = new HashMap<String, Object>();
        // Both arrays are sent as JSON text rather than as array objects; for example, ["K1"].
        params.put("dimensionIDArray", jsonArray.toString());
        params.put("knwlIDArray", jsonArray_das.toString());
        params.put("sid",userContext.getSessionId());
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("知识发布============"+ro);
    }

}
