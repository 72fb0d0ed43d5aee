/*
 * A scheduled job that keeps the names in APP_ACT_KMS_DIMENSION in line with
 * APP_ACT_COE_PAL_REPOSITORY. It opens a session for a fixed user, then checks every dimension
 * except two excluded IDs against the repository row whose EXT4 holds that dimension's ID. When
 * the names differ, it calls the updateDimension service through callASLP with the repository
 * name, the EXT4 of that row's parent entry and the session id.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class UpdateDimensionJob implements IJob{
    /**
     * Identifies the source application whose context is used for the service call.
     */
    private static String APPID = "com.jalmevik.user.apps.yili.integration";
    private static String USERID = "admin";
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // A password-less client session is registered for USERID, and its id is passed as "sid"
        // in every update call.
        SSOUtil ssoutil = new SSOUtil();
        String modelUrl = SDK.getPortalAPI().getPortalUrl();
        String sid = ssoutil.registerClientSessionNoPassword(USERID, "cn", modelUrl, "pc");
        UserContext.fromSessionId(sid);


        // The two listed dimension IDs are excluded from syncing.
        String sql = "select * from APP_ACT_KMS_DIMENSION where ID not in ('obj_e055a421f23547579a75130d27ab3b34','obj_5020f54928c842b58107c3354e450070')";
        List<RowMap> maps = DBSql.getMaps(sql);
        for (RowMap row:maps){
          String sql_Pal = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
            // Only the first repository row with a matching EXT4 is used; a dimension with no such
            // row is left unchanged.
            RowMap map = firstRow(DBSql.getMaps(sql_Pal, row.getString("ID")));
            if(map!=null){
                if(!row.getString("DIMENSIONNAME").equals(map.getString("PLNAME"))){
                    String parent_ext4 = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                    RowMap parentRow = firstRow(DBSql.getMaps(parent_ext4, map.getString("PLPARENTID")));
                    // The parent's EXT4 becomes the new parent ID, and an empty string is used
                    // when no parent row is found.
                    String ext4 = parentRow == null ? "" : parentRow.getString("EXT4");
                    updateDimension(row.getString("ID"),map.getString("PLNAME"),ext4,sid);
                }
            }

        }

    }

    /**
     * Returns null for a null or empty result list, otherwise the first row.
     */
    private static RowMap firstRow(List<RowMap> rows) {
        return (rows == null || rows.isEmpty()) ? null : rows.get(0);
    }

    /**
     * Sends the update as an enabled dimension with showType 1, empty memo and isExamine false;
     * only the name and parent come from the repository.
     */
    public void updateDimension(String dimensionId,String dimensionName,String parentId,String sid){

        String sourceAppId = APPID;
        String aslp = "aslp://com.evvalio.apps.kms/updateDimension";
        Map params = new HashMap();
        params.put("isExamine", false);
        params.put("dimensionId", dimensionId);//维度ID
        params.put("isEnabled", true);//是否启用
        params.put("showType", 1);
        params.put("memo", "");
        params.put("dimensionName", dimensionName);//维度名称
        params.put("parentId", parentId);//父类ID

        params.put("sid",sid);
        AppAPI appAPI = SDK.getAppAPI();
        appAPI.callASLP(appAPI.getAppContext(sourceAppId),aslp,params);

    }

}
