/*
 * After a contract product form is saved, sets the contract cost's status to 1234, or to 1237 when
 * its product is flagged as not requiring procurement, and writes it in one transaction. Any
 * failure is rolled back and rethrown as BPMNError "550".
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;

public class costProductFormAfterSave extends ExecuteListener {
    public String getDescription() {
        return "合同产品新增后，创建采购审批";
    }
    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        Connection conn = null;
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);
            BO costBO = processExecutionContext.getBO("BO_EU_DNCTT_CONTRACT_COST");
            costBO.set("STATUS_ID","1234");
            // The flag overrides the default set just above; any value other than 1 keeps 1234.
            if(DBSql.getInt(conn,"select DOES_NOT_REQUIRE_PROCUREMENT from BO_EU_DNIVT_PRODUCT where ID=?",new Object[]{costBO.get("PRODUCT_ID")})==1){
                costBO.set("STATUS_ID","1237");
            }
            SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", costBO, conn);
            conn.commit();
        }catch (Exception e){
            conn.rollback();
            // The caught exception is replaced by this fixed code and message.
            throw new BPMNError("550", "库存转移失败");
        }finally {
            DBSql.close(conn);
        }
    }

}
