/*
 * Keeps knowledge card names in step with the repository files published by the current process
 * instance. The listener loads the publish rows bound to this instance from three business-object
 * tables. It then walks the BO_ACT_COE_PUBLISH_N rows: for each one it reads the published
 * repository file, follows that file's EXT4 value to a knowledge card, and renames the card to the
 * file's PLNAME when the two differ.
 */
package com.jalmevik.user.apps.integration.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FinshKnowAfterEvent extends ExecuteListener {
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        //查询此流程实例上的角色级的文件相关信息
        BOQueryAPI boQueryAPI_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true);
        // BINDID holds the process instance ID, so each query returns only the rows written by
        // this run of the process.
        List<BO> bo_act_coe_publish_C = boQueryAPI_c.addQuery("BINDID = ", processExecutionContext.getProcessInstance().getId()).list();
        //查询此流程实例上的专员级的文件相关信息
        BOQueryAPI boQueryAPI_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true);
        List<BO> bo_act_coe_publish_N = boQueryAPI_n.addQuery("BINDID = ", processExecutionContext.getProcessInstance().getId()).list();
        //查询此流程实例上的级的文件相关信息
        BOQueryAPI boQueryAPI_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true);
        List<BO> bo_act_coe_publish_S = boQueryAPI_s.addQuery("BINDID=",processExecutionContext.getProcessInstance().getId()).list();
        //实时把此流程实例的文件名称同步到关联知识的名称上
        for(BO bo : bo_act_coe_publish_N){
            //按发布文件Id查询资产库中的文件
            String sql = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
            RowMap rowMap = DBSql.getMap(sql, new Object[]{bo.getString("PUBLISHFILEID")});
            String ext4 = rowMap.getString("EXT4");
            // EXT4 on a repository row holds the linked card ID; files without one are skipped.
            if (StringUtils.isNotEmpty(ext4)){
                String sql_card = "SELECT * FROM APP_ACT_KMS_CARD WHERE ID = ?";
                RowMap map = DBSql.getMap(sql_card, new Object[]{ext4});
                // Comparing the returned ID with EXT4 confirms that the card lookup found a row
                // before its name is read or changed.
                if(ext4.equals(map.getString("ID"))){
                    // Writes only when the names differ: a file now called B whose card still says
                    // A gets one UPDATE that sets the card to B.
                    if (!map.getString("CARDNAME").equals(rowMap.getString("PLNAME"))){
                        String update_sql_name = "UPDATE APP_ACT_KMS_CARD SET CARDNAME = ? WHERE ID = ?";
                        DBSql.update(update_sql_name, new Object[]{rowMap.getString("PLNAME"), map.getString("ID")});
                    }

                }
            }
        }
    }
}
