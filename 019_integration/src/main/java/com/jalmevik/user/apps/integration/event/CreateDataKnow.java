/*
 * A scheduled job that copies published process models from the PAL repository into the knowledge
 * service as knowledge cards. execute opens an admin session, selects eligible repository rows and
 * calls CreateKnow for each row that has no linked card. CreateKnow asks the knowledge service to
 * create the card, then stores the returned card id in the row's EXT4 column, which is how later
 * runs and the other methods find the pairing. creadteFile then attaches the newest published
 * manual and the row's uploaded files to the card. PublishKnow publishes the card under the parent
 * rows' cards and grants access through AddKnwlAC. All remote calls share one session id, and
 * exceptions from CreateKnow and the steps after it are caught and logged, so one failing row does
 * not stop the loop.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Runs through IJob and keeps no state between runs besides the two constants, so every run
 * re-reads the repository.
 */
public class CreateDataKnow implements IJob {
    /**
     * Application id passed to getAppContext as the calling app on every ASLP call in this class.
     */
    private static String APPID = "com.jalmevik.user.apps.yili.integration";
    /**
     * Account the job logs in as without a password; it is also sent as the creator of each card.
     */
    private static String USERID = "admin";

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        SSOUtil ssoUtil = new SSOUtil();
        String portalUrl= SDK.getPortalAPI().getPortalUrl();
        // This session id is handed to every later method and sent as sid on each ASLP call, so
        // the whole run acts as USERID.
        String sid=ssoUtil.registerClientSessionNoPassword(USERID, "cn", portalUrl, "pc");

        UserContext.fromSessionId(sid);
        System.out.println("创建知识准备开始===============");
        SimpleDateFormat   sdf   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        System.out.println("开始时间是>>>>>>>>>>"+sdf.format(new   Date()));
        // Selects published process models whose method is not process.framework, leaving out the
        // listed model names and the children of the listed parent ids. CreateKnow repeats this
        // filter in its UPDATE, so a change here needs the same change there, or EXT4 would be
        // written on rows this query never reads.
        String sql = "select * from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID !='process.framework' and ISPUBLISH = '1' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试','8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                "'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                "'36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                "'98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                "'79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c'," +
                "'42c09260-c1d3-44b7-ac3d-f8280e04c294')";
        List<RowMap> rowMapList = DBSql.getMaps(sql,new Object[0]);
        for (RowMap rowmap:rowMapList){
            String card_sql = "SELECT * FROM APP_ACT_KMS_CARD WHERE ID = ?";
            // The row's own card is the one its EXT4 holds (CreateKnow writes it there); a card
            // found by name may belong to another version or to a process with a longer name.
            RowMap map = DBSql.getMap(card_sql,new Object[]{rowmap.getString("EXT4")});
            // A card exists for the id in EXT4; it is recreated only when no repository row points
            // at it.
            if (map!=null){
                String sql_pal = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT4 = ?";
                RowMap rowMap = DBSql.getMap(sql_pal,new Object[]{map.getString("ID")});
                // Any row whose EXT4 holds this card id counts as already synchronised, so nothing
                // is created.
                if (rowMap!=null){
                    System.out.println("该知识已经存在于PAL资产库中的EXT4中，并且已经在知识中");
                }else {
                    // 规范版本号显示
                    String level = "";
                    if (rowmap!=null){
                        // Builds the version shown in the card name: "2.00" splits into "2" and
                        // "00", every zero is stripped, an empty part becomes "0", giving "2.0";
                        // "1.001" gives "1.1". A PLVER without ".00", such as "3", just gets ".0"
                        // appended, giving "3.0".
                        if (rowmap.getString("PLVER").contains(".00")){
                            String[] plvers = rowmap.getString("PLVER").split("\\.");
                            plvers[1] = plvers[1].replaceAll("0","");
                            if (plvers[1].isEmpty()) plvers[1] = "0";
                            level = plvers[0]+"."+plvers[1];
                        }else {
                            level = rowmap.getString("PLVER")+".0";
                        }
                    }
                    try {
                        // The card name is PLNAME plus "V" plus the version, e.g. "Purchasing"
                        // with PLVER "2.00" becomes "PurchasingV2.0". PLMETHODID goes into the
                        // parameter named securityLevel, and the raw PLVER is passed so CreateKnow
                        // can match this row exactly.
                        CreateKnow(rowmap.getString("PLMETHODID"),rowmap.getString("PLNAME")+"V"+level,rowmap.getString("PLNAME"),rowmap.getString("PLVER"),true,true,"2099-12-31","1",USERID,"",sid);
                    }catch (Exception e){
                        // A failure here only skips this row; when card creation itself failed,
                        // EXT4 stays unchanged and the next run tries again.
                        System.err.println("=====创建知识异常=====>"+e.getMessage());
                    }
                }
            }else {
                // No card has the id held in EXT4, which includes rows whose EXT4 is not set, so a
                // card is created; the version is derived the same way as above.
                String level = "";
                if (rowmap!=null){
                    if (rowmap.getString("PLVER").contains(".00")){
                        System.out.println("PLver>>>>>>>>>>"+rowmap.getString("PLVER"));
                        String levels = rowmap.getString("PLVER");
                        String[] plvers = levels.split("\\.");
                        System.out.println("pleces>>>>>>>>>>>>>>>>>"+plvers[0]);
                        plvers[1] = plvers[1].replaceAll("0","");
                        if (plvers[1].isEmpty()) plvers[1] = "0";
                        level = plvers[0]+"."+plvers[1];
                    }else {
                        level = rowmap.getString("PLVER")+".0";
                    }
                }
                try {
                    CreateKnow(rowmap.getString("PLMETHODID"),rowmap.getString("PLNAME")+"V"+level,rowmap.getString("PLNAME"),rowmap.getString("PLVER"),true,true,"2099-12-31","1",USERID,"",sid);
                }catch (Exception e){
                    System.err.println("=====创建知识异常=====>"+e.getMessage());
                }
            }
        }
        System.out.println("知识库同步完成");
    }

    /*
     * 创建知识
     */
    public void CreateKnow(String securityLevel,String knwlName,String plname,String PLVER,boolean isComment,boolean isRate,String validDate,String onlineLevel,String createUser,String cardContext,String sid){
        // Context for the session execute registered; creadteFile needs it for the manual's
        // DCContext and the session id.
        UserContext userContext = UserContext.fromSessionId(sid);
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/CreateKnwl";// 定义ASLP地址
        Map<String, Object> params = new HashMap<>();
        // The service always receives securityLevel 0 and onlineLevel 1, not the arguments of
        // those names. The securityLevel argument carries the model's PLMETHODID and is used only
        // to match rows in the UPDATE below.
        params.put("securityLevel",0);
        params.put("knwlName",knwlName);
        params.put("isComment",isComment);
        params.put("isRate",isRate);
        params.put("validDate",validDate);
        params.put("onlineLevel",1);
        params.put("createUser",createUser);
        params.put("cardContext",cardContext);
        params.put("sid",sid);
        AppAPI appAPI = SDK.getAppAPI();// 调用远程服务
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        // When the call is not OK nothing is written, so the row keeps no card id and a later run
        // will try again.
        if (ro.isOk()){
            // The cast assumes the response data is a LinkedHashMap with a cardId entry; otherwise
            // a ClassCastException or NullPointerException reaches execute's handler.
            String cardId = ((LinkedHashMap<?, ?>) ro.getData()).get("cardId").toString();
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'and PLMETHODID !='process.framework' " +
                    "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') " +
                    "            and ISPUBLISH = '1'  " +
                    "  and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                    "                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                    "                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c'," +
                    "                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and PLMETHODID = ? and PLNAME = ? AND PLVER = ?";
            // Writes the card id into EXT4 of every row within the job's filter that has the same
            // method, name and raw PLVER. A logged count of 0 means no row matched; creadteFile
            // then finds no row by EXT4 and goes straight to publishing.
            int update =DBSql.update(update_sql,new Object[]{cardId,securityLevel,plname,PLVER});
            System.out.println("更新名称为："+plname+"版本为："+PLVER+"的知识对应的资产库的EXT4的影响行数为"+update);
            // 创建手册
            try {
                // Must run after EXT4 is written, because creadteFile locates the repository row
                // by the card id.
                creadteFile(userContext,cardId);
            }catch (Exception e){
                System.err.println("===获取手册和附件异常====>"+e.getMessage());
            }
        }
    }
    //创建手册并上传附件
    public void creadteFile(UserContext userContext,String cardId){
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        // An empty card id skips everything, publishing included.
        if (StringUtils.isNotEmpty(cardId)){
            String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
            RowMap map = DBSql.getMap(sql_ext4,new Object[]{cardId});
            if (map!=null){
                // Takes the newest publish record for this model (ROWNUM over a CREATEDATE DESC
                // ordering, Oracle syntax); its TASKID names the output task whose manual is
                // attached.
                RowMap rowMap = DBSql.getMap("select * from (select * from BO_ACT_COE_PUBLISH_N where PUBLISHFILEID = ? order by CREATEDATE desc) where rownum = 1",new Object[]{map.getString("ID")});
                try {
                if (rowMap!=null&&StringUtils.isNotEmpty(rowMap.getString("TASKID"))){
                    OutputTask outputTask=new OutputTask();
                    OutputTaskModel model = outputTask.getTaskReportById(rowMap.getString("TASKID"));
                    if (model!=null){
                        OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                        // Without the output app profile and its "output" file repository, the
                        // manual's location cannot be built. This exception is caught and logged
                        // below, and the attachments are still added.
                        if (appProfile == null) {
                            throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                        }
                        DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                        if (dcProfile == null) {
                            throw new AWSException("Not Find DCProfile! repositoryName=output");
                        }
                        String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                        String lever = DBSql.getString(sql_lever,new Object[]{rowMap.getString("PUBLISHFILEID")});
                        // Normalises PLVER for the file name: a five-character value ending in 0
                        // keeps its first three characters, e.g. "1.100" becomes "1.1"; a single
                        // character gets ".0", e.g. "3" becomes "3.0"; any other value is used as
                        // is.
                        if (lever.length()==5 && lever.substring(4).equals("0")){
                            lever = lever.substring(0,3);
                        } else if (lever.length() ==1){
                            lever = lever +".0";
                        }
                        // Points at the manual in the "output" repository under the task's
                        // workspace and task id, named PUBLISHFILENAME_version.doc.
                        DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"),  rowMap.getString("PUBLISHFILENAME")+"_"+lever+".doc");
                        Map<String, Object> params = new HashMap<>();
                        params.put("cardId",cardId);
                        params.put("sid",userContext.getSessionId());
                        params.put("dc",dcContext);
                        AppAPI appAPI = SDK.getAppAPI();// 调用远程服务
                        // CreateFile receives the card id, session and DCContext; its response is
                        // only logged.
                        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                        System.out.println("流程手册的存入================="+ro);
                    }
                }
                }catch (Exception e){
                    // Any failure in the manual step is logged and the method goes on with the
                    // attachments.
                    System.err.println("===获取手册和附件异常====>"+e.getMessage());
                }
                // Returns the model's own row again when its PLMETHODID is set and not
                // process.framework; each returned row triggers one pass over the attachments.
                String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY " +
                        " where ID = ? AND PLMETHODID != 'process.framework' " +
                        " AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
                List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});
                for (RowMap bo : rows) {
                    // One parameter map serves all files of the pass; its dc entry is overwritten
                    // before each call.
                    Map<String, Object> paramss = new HashMap<>();
                    paramss.put("cardId",cardId);
                    paramss.put("sid",userContext.getSessionId());
                    UpfileWeb upfileWeb = new UpfileWeb(userContext);
                    String plId = map.getString("ID");
                    String methodId = map.getString("PLMETHODID");
                    String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND ID= ?) ORDER BY CREATETIME ASC";
                    // For control.policy models only rows with FILETYPE 'f' are sent; for other
                    // methods every uploaded file of the model is taken, oldest first.
                    if (UtilString.isNotEmpty(methodId) && methodId.equals("control.policy")){
                        sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?) AND FILETYPE = 'f' ORDER BY CREATETIME ASC";
                    }
                    List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{plId});
                    for (RowMap row : maps) {
                        String fileName = row.getString("FILENAME");
                        // Names containing ".xml" are never attached. A null FILENAME throws here,
                        // outside the per-file try, which ends creadteFile before publishing;
                        // CreateKnow logs it.
                        if (!fileName.contains(".xml")) {
                            try {
                                UpfileModel upfileModel = new UpfileModel();
                                upfileModel.setType(row.getString("FILETYPE"));
                                upfileModel.setFileName(row.getString("FILENAME"));
                                upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                                upfileModel.setShape_uuid(row.getString("SHAPEID"));
                                // The DCContext for this file comes from UpfileWeb, built from the
                                // file row's type, name, model id and shape id.
                                DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                                paramss.put("dc",dcContexts);
                                AppAPI appAPIs = SDK.getAppAPI();// 调用远程服务
                                appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                            } catch (Exception e) {
                                // A failed file is logged by name and the loop goes on with the
                                // next one.
                                System.out.println("附件无法上传>>>>>>>>"+row.getString("FILENAME"));
                            }
                        }
                    }
                }
            }
            try {
                // Publishing runs whenever cardId is non-empty, even when no repository row or
                // manual was found.
                PublishKnow(userContext,cardId);
            }catch (Exception e){
                System.err.println("发布知识异常======="+e.getMessage());
            }
        }
    }
    /*
    * 知识发布
    * */
    public void PublishKnow(UserContext userContext,String id){
        // Finds the EXT4 card ids of the parents of every row linked to this card; they are sent
        // as the dimension ids to publish under.
        String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
        List<RowMap> maps= DBSql.getMaps(sql,new Object[]{id});
        String ids="";//用来判断分类库id
        String plname="";
        for (RowMap rowmap : maps) {
            ids += rowmap.getString("EXT4")+",";
            plname = rowmap.getString("PLNAME");
        }
        // String.split drops trailing empty strings, so "a,b," gives two ids; with no parent rows
        // ids is "" and the array holds one empty string.
        String[] deptSplit_id = ids.split(",");//需要拆分的id
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id) {
            jsonArray.add(id_names);
        }
        //需要发布的知识的cardId
        id += ",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das=new JSONArray();
        for (String das : deptSplit_das) {
            jsonArray_das.add(das);
        }
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";// 定义ASLP地址
        Map<String, Object> params = new HashMap<>();
        params.put("dimensionIDArray",jsonArray.toString());
        params.put("knwlIDArray",jsonArray_das.toString());
        params.put("sid",userContext.getSessionId());
        AppAPI appAPI = SDK.getAppAPI();// 调用远程服务
        try {
            // A failed publish is only logged; access rights are still granted below.
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            System.out.println("知识发布============"+ro);
        }catch (Exception e){
            System.out.println("知识发布失败============"+e.getMessage());
        }
        //授权
        String sql_ext4 = "select PERMTYPE,ORGPERM,POSTPERM,LEVELPERM from BO_ACT_PUBLISH_PERM_SCOPE where PALVERSIONID =  "+
                "(select PLVERSIONID from " +
                "( select PLVERSIONID from APP_ACT_COE_PAL_REPOSITORY a where ISPUBLISH = '1' AND EXT4 = ? order by a.createdate desc ) where rownum=1)";
        // Reads the permission scope of the newest published version linked to this card; id
        // without its trailing comma is the card id.
        RowMap rowMap = DBSql.getMap(sql_ext4, new Object[]{id.substring(0,id.length()-1)});
        System.out.println("rowMap>>>>>>>>"+rowMap);
        System.out.println("sqls>>>>>>>>"+sql_ext4);
        JSONArray jsonArray1 = new JSONArray(new LinkedList());
        // With no scope row, or with PERMTYPE "1", access goes to a single company-wide assignment
        // with a fixed id.
        if (rowMap==null){
            JSONObject jsonObjecta = new JSONObject();
            jsonObjecta.put("assignmentType","company");
            jsonObjecta.put("assignmentId","8911e732-b42a-4556-853f-ad32761bcbee");
            jsonArray1.add(jsonObjecta);
        }else {
            String permtype = rowMap.getString("PERMTYPE");
            // A null PERMTYPE throws here; the exception reaches creadteFile's handler, so no
            // access is added.
            if (permtype.equals("1")){
                JSONObject jsonObjecta = new JSONObject();
                jsonObjecta.put("assignmentType","company");
                jsonObjecta.put("assignmentId","8911e732-b42a-4556-853f-ad32761bcbee");
                jsonArray1.add(jsonObjecta);
            }else {
                String org_depart = rowMap.getString("ORGPERM");
                rowMap.getString("POSTPERM");
                rowMap.getString("LEVELPERM");
                String deoa = "";
                // Each comma-separated ORGPERM value becomes one department assignment; an empty
                // ORGPERM still yields one department entry carrying that empty value.
                if (UtilString.isNotEmpty(org_depart)){
                    String[] ds = org_depart.split(",");
                    for (String depaid:ds){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType","department");
                        jsonObjecta.put("assignmentId",depaid);
                        jsonArray1.add(jsonObjecta);
                    }
                }else {
                    deoa = org_depart;
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType","department");
                    jsonObjecta.put("assignmentId",deoa);
                    jsonArray1.add(jsonObjecta);
                }
            }
        }
        try{
            // Only exceptions are logged here; AddKnwlAC's boolean result is not checked.
            AddKnwlAC(jsonArray1,userContext.getSessionId(),id.substring(0,id.length()-1));
        }catch (Exception e){
            System.err.println("===知识授权异常====="+e.getMessage());
        }
    }
    /**
     * Sends the assignment list for one card to AddKnwlAC with the given session and returns
     * whether the service reported success.
     */
    public  boolean AddKnwlAC(JSONArray jsonArray, String sid, String knwlId){
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";// 定义ASLP地址
        Map<String, Object> params = new HashMap<>();
        params.put("acList",jsonArray);
        params.put("sid",sid);
        params.put("knwlId",knwlId);
        AppAPI appAPI = SDK.getAppAPI();// 调用远程服务
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("授权>>>>>>>>>>>>"+ro);
        return ro.isOk();
    }
}
