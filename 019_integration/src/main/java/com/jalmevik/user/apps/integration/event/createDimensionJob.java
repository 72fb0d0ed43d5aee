/*
 * A scheduled job that copies the process-architecture tree from the repository table into
 * knowledge dimensions. execute registers a password-free session for a fixed user, then walks the
 * top-level framework nodes and their children down to five levels, each level ordered by
 * PLORDERINDEX. For each node whose name has no dimension yet, createDimension calls the knowledge
 * app's createDimension service, using the parent node's EXT4 as the parent dimension. It then
 * writes the new dimension id back into EXT4. Each child reads its parent's EXT4, so the nested
 * loops' parent-before-child order is what links each level to the one above.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 知识
 * 维度推动资产库
 *
 *
 */

public class createDimensionJob implements IJob {
    /**
     * Application whose context is passed to callASLP when calling the dimension service.
     */
    private static String APPID = "com.jalmevik.user.apps.yili.integration";
    /**
     * Account for which the session is registered; every dimension call runs under this session's
     * sid.
     */
    private static String USERID = "admin";
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {

        // A session is registered and bound with UserContext before any query or service call; the
        // same sid is then passed into each createDimension call.
        SSOUtil ssoUtil = new SSOUtil();
        String domain = SDK.getPortalAPI().getPortalUrl();
        String sid = ssoUtil.registerClientSessionNoPassword(USERID, "cn", domain, "pc");
        UserContext.fromSessionId(sid);

        //循环顶层架构，排除测试用的架构
        String select_sql = "select * from  APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = 'process' and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                " and ID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                "'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                "'36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                "'98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                "'79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c', '42c09260-c1d3-44b7-ac3d-f8280e04c294') order by  PLORDERINDEX asc";

        // Top-level nodes are the framework rows whose parent is the literal 'process', minus the
        // excluded names and IDs; an empty result makes the job do nothing.
        List<RowMap> select_sql_list = DBSql.getMaps(select_sql, new Object[0]);
        for(RowMap rowmap: select_sql_list){
            //创建第1层维度
            String sql_decre = "select * from APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
            // The existence check is by name alone, across all dimensions. If two nodes share a
            // name, only the first one reached gets a dimension. A skipped node's children are
            // still walked.
            RowMap map2 = DBSql.getMap(sql_decre, new Object[]{rowmap.getString("PLNAME")});
            if(map2 == null){
                // For top-level rows PLPARENTID is 'process', which makes createDimension pick a
                // fixed root dimension instead of reading EXT4.
                createDimension(rowmap.getString("PLPARENTID"), false, true, "1", "", "", rowmap.getString("PLNAME").toString(),sid);
            }

            //循环第2层
            String sql_parent = "select * from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = ? order by  PLORDERINDEX asc";
            // Children are found by the current node's ID, one query per node, so the number of
            // queries grows with the size of the tree.
            List<RowMap> parent_list = DBSql.getMaps(sql_parent, new Object[]{rowmap.getString("ID")});
            for(RowMap rowMap : parent_list) {
                //创建第2层维度
                String dimensionSql = "select * from APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                RowMap map = DBSql.getMap(dimensionSql, new Object[]{rowMap.getString("PLNAME")});
                if(map == null){
                    // The parent id passed here is the level-1 node, whose EXT4 was written by the
                    // call above in this run or by an earlier run.
                    createDimension(rowMap.getString("PLPARENTID"), false, true, "1", "", "",
                            rowMap.getString("PLNAME").toString(),sid);
                }

                //循环第3层
                String sql_parent1 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = ? order by  PLORDERINDEX asc";
                // Third level: children of the current second-level node, in the same order.
                List<RowMap> parent_list1 = DBSql.getMaps(sql_parent1, new Object[]{rowMap.getString("ID")});
                for(RowMap rowMap1 : parent_list1) {
                    //创建第3层维度
                    String dimensionSql1 = "select * from APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                    RowMap dimension1 = DBSql.getMap(dimensionSql1, new Object[]{rowMap1.getString("PLNAME")});
                    if (dimension1 == null) {
                        createDimension(rowMap1.getString("PLPARENTID"), false, true, "1", "", "",
                                rowMap1.getString("PLNAME").toString(), sid);
                    }
                    //循环第4层
                    String sql_parent11 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = ? order by  PLORDERINDEX asc";
                    // Fourth level: the same query keyed on the third-level node's ID.
                    List<RowMap> parent_list11 = DBSql.getMaps(sql_parent11, new Object[]{rowMap1.getString("ID")});
                    for(RowMap rowMap2 : parent_list11) {
                        //创建第4层维度
                        String dimensionSql2 = "select * from APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                        RowMap dimension2 = DBSql.getMap(dimensionSql2, new Object[]{rowMap2.getString("PLNAME")});
                        if (dimension2 == null) {
                            createDimension(rowMap2.getString("PLPARENTID"), false, true, "1", "", "",
                                    rowMap2.getString("PLNAME").toString(), sid);
                        }
                        //循环第5层
                        String sql_parent111 = "select * from APP_ACT_COE_PAL_REPOSITORY where PLCATEGORY  = 'process'and PLMETHODID ='process.framework' and PLPARENTID = ? order by  PLORDERINDEX asc";
                        // Fifth level is the deepest loop; nodes below it are never visited and
                        // get no dimension from this job.
                        List<RowMap> parent_list111 = DBSql.getMaps(sql_parent111, new Object[]{rowMap2.getString("ID")});
                        for(RowMap rowMap3 : parent_list111) {
                            //创建第5层维度
                            String dimensionSql3 = "select * from APP_ACT_KMS_DIMENSION where DIMENSIONNAME = ?";
                            RowMap dimension3 = DBSql.getMap(dimensionSql3, new Object[]{rowMap3.getString("PLNAME")});
                            if (dimension3 == null) {
                                createDimension(rowMap3.getString("PLPARENTID"), false, true, "1", "", "",
                                        rowMap3.getString("PLNAME").toString(), sid);
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    /**
     * id is the repository ID of the parent node, not of the node being created. The parent
     * dimension is resolved from it, the service is called, and the returned dimension id is
     * stored. showType and the flags are passed through unchanged.
     */
    public void createDimension(String id, boolean isExamine, boolean isEnabled, String showType, String memo,String createUser,String dimensionName,String sid ){
        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/createDimension";
        Map params = new HashMap();
        params.put("isExamine", isExamine);
        params.put("isEnabled",isEnabled);
        params.put("showType", showType);
        params.put("memo", memo);
        params.put("dimensionName", dimensionName);

        //  id = process 时按门户地址取根维度，否则取该节点的 EXT4 作为 parentId
        String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        // Reads the parent node's stored dimension id. For the 'process' root there is no such
        // row, and the value is overwritten below.
        String parentId = DBSql.getString(sql, new Object[]{id});
        // The root dimension depends on which portal the job runs against. Any URL other than the
        // two listed falls back to the same root as the first.
        if(id.equals("process")) {
            if(SDK.getPortalAPI().getPortalUrl().equals("https://portal.example:8088/portal")){
                parentId = "obj_6adcee05d6f740868b2ef901dbeb85ee";
            }else if(SDK.getPortalAPI().getPortalUrl().equals("http://203.0.113.10:8088/portal")){
                parentId = "obj_e055a421f23547579a75130d27ab3b34";
            }else{
                parentId = "obj_6adcee05d6f740868b2ef901dbeb85ee";
            }
        }
        params.put("parentId", parentId);
        params.put("sid",sid);


        AppAPI api = SDK.getAppAPI();
        // The dimension is created by the knowledge app through an ASLP call made within this
        // app's context; the result is checked only through isOk.
        ResponseObject ro = api.callASLP((api.getAppContext(sourceAppId)), aslp, params);
        // When the call is not ok, nothing is written, and the node's EXT4 keeps whatever value it
        // had before.
        if(!dimensionName.equals("流程制度") && ro.isOk()){ //“流程制度”不回写EXT4
            // The response data is read as a map, and its dimensionId becomes the new EXT4 value
            // for the node.
            String cardId = ((LinkedHashMap) ro.getData()).get("dimensionId").toString();
            // The exclusions cover the architectures the top-level query skips, so their children
            // are never written back. Because the update matches PLNAME at any level, every same-named node
            // receives the same EXT4.
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'and PLMETHODID ='process.framework'" +
                    "                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'" +
                    "                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                    " and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e'," +
                    "'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," +
                    "'36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5'," +
                    "'98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093'," +
                    "'79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c', '42c09260-c1d3-44b7-ac3d-f8280e04c294') and PLNAME = ?";
            // The parameters follow the placeholders in order: cardId fills EXT4 and dimensionName
            // fills the PLNAME filter. The affected row count is only printed, not checked.
            int update = DBSql.update(update_sql, new Object[]{cardId, dimensionName});
            System.out.println("更新名称为："+dimensionName+"的维度对应的资产库的EXT4的影响行数为" + update);
        }
    }
}
