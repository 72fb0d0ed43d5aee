/*
 * Runs after a cancel-pick form is saved and gives picked contract-product units back. It reduces
 * or closes the matching cost-product row, strips the cancelled serials from it, and resets the
 * parent contract cost's status to 1234. The cancel form is read through the process instance.
 * After that, all writes share one connection with auto-commit off, so the row update, the
 * change-log entries and the status update commit or roll back together. After a rollback, any
 * exception is rethrown unchanged.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import dn.recordFormChanges;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class costCanclePickFormAfterSave extends ExecuteListener {
    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        BO canclePickBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT_PRODUCT_CANCLEPICK", processExecutionContext.getProcessInstance().getId());
        // Read from the cancel form before the connection opens; ObjToInt turns a missing value
        // into 0 and drops any decimal part.
        int PICK_QUANTITY = ObjToInt(canclePickBO.get("PICK_QUANTITY"));
        Connection conn = null;
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);
            BO contractCostProductBO = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST_PRODUCT").connection(conn).detailById(canclePickBO.getString("COST_PRODUCT_ID"));
            int QUANTITY =ObjToInt(contractCostProductBO.get("QUANTITY"));
            // Worked case: with 5 units picked, cancelling 7 throws, cancelling 5 closes the row,
            // and cancelling 2 leaves 3.
            if (PICK_QUANTITY>QUANTITY){
                throw new Exception("取消拣货数量不能大于已拣货数量");
            }else if(QUANTITY - PICK_QUANTITY == 0) {
                // A full cancel zeroes the quantity, sets CLOSED to 1 and clears every serial, so
                // the row drops out of the CLOSED=0 totals used when picking; SERIAL_NUMBERS is
                // not consulted on this path.
                contractCostProductBO.set("QUANTITY",0);
                contractCostProductBO.set("CLOSED",1);
                contractCostProductBO.set("SN", "");
                //保留表单修改记录
                recordFormChanges.record(processExecutionContext.getUserContext(), contractCostProductBO, "取消拣货", conn);
                SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", contractCostProductBO, conn);
            }else{
                contractCostProductBO.set("QUANTITY",QUANTITY - PICK_QUANTITY);
                // Set after QUANTITY, so OLD_QUANTITY takes the already reduced figure, not the
                // one from before the cancel.
                contractCostProductBO.set("OLD_QUANTITY", contractCostProductBO.get("QUANTITY"));
                //保留表单修改记录
                recordFormChanges.record(processExecutionContext.getUserContext(), contractCostProductBO, "取消拣货", conn);
                if(StringUtils.isNotBlank(canclePickBO.getString("SERIAL_NUMBERS"))){
                    String[] serialNumbers = canclePickBO.getString("SERIAL_NUMBERS").split(",");
                    String sns = contractCostProductBO.getString("SN");
                    // Wrapping both ends in commas makes each serial match only as a whole entry.
                    // With SN "A,B,C" and cancelled "B", ",A,B,C," becomes ",A,C," and then "A,C".
                    // A serial that is only part of another, such as "A" inside "AB", is left
                    // alone.
                    sns = "," + sns +",";
                    for(int i = 0;i<serialNumbers.length;i++){
                        sns=sns.replace("," + serialNumbers[i] + ",", ",");
                    }
                    // Strips the wrapper commas again; when every serial was removed only a single
                    // comma remains and the list becomes empty.
                    contractCostProductBO.set("SN", sns.length() > 1 ? sns.substring(1,sns.length()-1) : "");
                }
                SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", contractCostProductBO,conn);
            }
            // Products that need no procurement set the cost status back to 1234 here, as a partial
            // pick does, and the change log records the same value.
            if(DBSql.getInt(conn,"SELECT DOES_NOT_REQUIRE_PROCUREMENT FROM BO_EU_DNIVT_PRODUCT WHERE ID=?",new Object[]{canclePickBO.getString("PRODUCT_ID")})==1){
                Map<String ,Object> contractCostEdit = new HashMap<String, Object>();
                contractCostEdit.put("ID", canclePickBO.getString("CONTRACT_COST_ID"));
                contractCostEdit.put("STATUS_ID", 1234);
                recordFormChanges.record(processExecutionContext.getUserContext(), "BO_EU_DNCTT_CONTRACT_COST", contractCostEdit, "修改采购合同状态", conn);
                DBSql.update(conn, "UPDATE BO_EU_DNCTT_CONTRACT_COST SET STATUS_ID=? WHERE ID=?", new Object[]{1234,canclePickBO.get("CONTRACT_COST_ID")});
            }else{
                // A product that does need procurement gets the same 1234 status, but without a
                // change-log entry.
                DBSql.update(conn, "UPDATE BO_EU_DNCTT_CONTRACT_COST SET STATUS_ID=? WHERE ID=?", new Object[]{1234,canclePickBO.get("CONTRACT_COST_ID")});
            }
            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            DBSql.close(conn);
        }
    }
    /**
     * Parses a field value as an int by cutting at the first dot, so "3.9" gives 3 and "-2.5"
     * gives -2. Null and empty give 0, and other non-numeric text throws NumberFormatException.
     */
    private int ObjToInt(Object obj) {
        if (obj == null)
            return 0;
        String objStr = obj.toString();
        if (objStr.equals(""))
            return 0;
        if (objStr.contains(".")) {
            objStr = objStr.substring(0, objStr.indexOf("."));
        }
        return Integer.parseInt(objStr);
    }
}
