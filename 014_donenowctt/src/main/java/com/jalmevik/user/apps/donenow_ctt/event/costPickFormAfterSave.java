/*
 * Runs after a pick form is saved and turns the pick into a contract-product row plus an inventory
 * movement. It first merges and de-duplicates the serial numbers and repeats the stock and
 * contract-quantity checks, outside any transaction. Then, on one connection with auto-commit off,
 * it chooses the target warehouse, creating a personal one for the user when PICK_TYPE is "1" and
 * none exists. It inserts the cost-product row, writes the contract cost's status by two separate
 * rules and calls WarehouseProductService.transfer. The second status write runs last, so when
 * both fire its value is the one committed.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ivt.service.WarehouseProductService;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class costPickFormAfterSave extends ExecuteListener {
    public String getDescription() {
        return "合同产品拣货保存后";
    }

    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        BO pickBO = SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT_PRODUCT_PICK", processExecutionContext.getProcessInstance().getId());
        String warehouseProductId = pickBO.getString("WAREHOUSE_PRODUCT_ID");
        String contractCostId = pickBO.getString("CONTRACT_COST_ID");
        // LinkedHashSet keeps first-seen order and drops repeats: PICKED_SNS "A,B" with
        // SERIAL_NUMBERS "B,C" gives "A,B,C", and blank entries such as the gap in "A,,B" are
        // skipped.
        Set<String> pickSerials = new LinkedHashSet<String>();
        String pick_sns = pickBO.getString("SERIAL_NUMBERS");
        String PICKED_SNS = pickBO.getString("PICKED_SNS");
        // Only a non-blank PICKED_SNS triggers the merge; otherwise SERIAL_NUMBERS is passed on
        // exactly as typed, repeats and blanks included.
        if(StringUtils.isNotBlank(PICKED_SNS)){
            String normalizedOriginals = StringUtils.defaultString(pick_sns, "");
            String combined;
            if (normalizedOriginals.isEmpty()) {
                combined = PICKED_SNS;
            } else {
                combined = PICKED_SNS + "," + normalizedOriginals;
            }
            for (String serial : combined.split(",")) {
                if (StringUtils.isNotBlank(serial)) {
                    pickSerials.add(serial);
                }
            }
            // pick_sns is the list that both the new cost-product row and the transfer receive.
            pick_sns = StringUtils.join(pickSerials, ",");
            //更新序列号
            pickBO.set("SERIAL_NUMBERS",pick_sns);
        }
        int PICK_QUANTITY = ObjToInt(pickBO.get("PICK_QUANTITY"));
        //仓库产品可用数量
        int warehouseProductAvailableQuantity = ObjToInt(DBSql.getString("SELECT SUM(AVAILABLE) FROM VIEW_EU_DNINVT_PRODUCT_INVENTORY where ID=?",new Object[]{warehouseProductId}));
        // Rejects an empty stock even when the pick quantity is zero or negative, which the
        // following comparison alone would let through.
        if(warehouseProductAvailableQuantity<=0){
            throw new BPMNError("","库存数量不足");
        }
        if(PICK_QUANTITY>warehouseProductAvailableQuantity){
            throw new BPMNError("","库存数量不足");
        }
        //获取合同数量
        int contractCostQuantity =  ObjToInt(SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST",contractCostId,"QUANTITY"));
        //获取合同拣货数量  ，未取消的
        int contractProductPickQuantity = ObjToInt(DBSql.getString("SELECT SUM(QUANTITY) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=?  AND CLOSED=0",new Object[]{contractCostId}));
        // Worked case: contract quantity 10 with 6 already on open rows; picking 5 gives 11 and is
        // refused, while picking 4 is allowed. Closed rows from cancelled picks do not count.
        if(contractProductPickQuantity+PICK_QUANTITY>contractCostQuantity){
            throw new BPMNError("","拣货数量超出合同数量");
        }
        Connection conn = null;
        try {
            conn = DBSql.open();
            conn.setAutoCommit(false);
            //保存合同产品
            String WAREHOUSE_ID = pickBO.getString("WAREHOUSE_ID");
            // Status code for the new row: 2157 by default and for PICK_TYPE "1", 2159 for
            // PICK_TYPE "2". These codes feed both contract status rules further down.
            int STATUS_ID = 2157;
            if(pickBO.getString("PICK_TYPE").equals("1")){
                // Finds the user's own open warehouse by resource ID. If none exists, one is
                // created below with its own process instance, and its ID becomes the target.
                String resWareId = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNIVT_WAREHOUSE WHERE RESOURCE_ID=? AND CLOSED=0 ", new Object[]{processExecutionContext.getUserContext().getUID() });
                if(StringUtils.isNotBlank(resWareId)){
                    WAREHOUSE_ID = resWareId;
                }else{
                    BO resWare = new BO();
                    resWare.set("NAME","员工："+processExecutionContext.getUserContext().getUserName());
                    ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e10413dd6e034d22aac787a35917814c",processExecutionContext.getUserContext().getUID(),"创建员工仓库"+resWare.getString("NAME"));
                    resWare.setBindId(processInstance.getId());
                    resWare.set("IS_DEFAULT",0);
                    resWare.set("IS_ACTIVE",1);
                    resWare.set("RESOURCE_ID",processExecutionContext.getUserContext().getUID());
                    SDK.getBOAPI().create("BO_EU_DNIVT_WAREHOUSE",resWare,processInstance, processExecutionContext.getUserContext(),conn);
                    // WAREHOUSE_ID now names the user's warehouse, while pickBO still holds the
                    // source warehouse used as the transfer's origin.
                    WAREHOUSE_ID = resWare.getId();
                }
            }else if(pickBO.getString("PICK_TYPE").equals("2")){
                STATUS_ID = 2159;
            }
            BO costProductBO = new BO();
            ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_6bc913271069455abbd516c556b26d31",processExecutionContext.getUserContext().getUID(),"合同产品物流管理");
            costProductBO.setBindId(processInstance.getId());
            costProductBO.set("WAREHOUSE_ID",WAREHOUSE_ID);
            costProductBO.set("CONTRACT_COST_ID",contractCostId);
            // QUANTITY and OLD_QUANTITY both take the raw PICK_QUANTITY value, so a fresh row
            // starts with them equal.
            costProductBO.set("QUANTITY",pickBO.get("PICK_QUANTITY"));
            costProductBO.set("SN",pick_sns);
            costProductBO.set("STATUS_ID",STATUS_ID);
            costProductBO.set("OLD_QUANTITY", costProductBO.get("QUANTITY"));
            //创建合同产品
            SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",costProductBO,processInstance, processExecutionContext.getUserContext(),conn);
            //修改合同状态
            int contractCostStatusId = 0;
            //获取合同数量
            contractCostQuantity =  ObjToInt(SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST").connection(conn).detailByField(contractCostId, "QUANTITY"));
            //获取合同拣货数量  ，未取消的
            contractProductPickQuantity = ObjToInt(DBSql.getString(conn,"SELECT SUM(QUANTITY) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=? AND CLOSED=0",new Object[]{contractCostId}));
            // When the open picks exactly fill the contract, any 2156 row gives 1235. Otherwise,
            // only 2157/2158 rows give 1236, only 2159 rows give 1237, and a mix gives 1236.
            // Example: one 2157 row and one 2159 row fail both count tests and end as 1236.
            if(contractCostQuantity == contractProductPickQuantity){
                if(DBSql.getInt(conn,"SELECT COUNT(1) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=? AND CLOSED=0 AND STATUS_ID=?",new Object[]{contractCostId,2156})>0){
                    contractCostStatusId = 1235;
                }else{
                    if(DBSql.getInt(conn,"SELECT COUNT(1) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=? AND CLOSED=0 AND STATUS_ID<>? AND STATUS_ID<>?",new Object[]{contractCostId,2157,2158}) == 0){
                        contractCostStatusId = 1236;
                    }else if(DBSql.getInt(conn,"SELECT COUNT(1) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=? AND CLOSED=0 AND STATUS_ID<>? ",new Object[]{contractCostId,2159}) == 0){
                        contractCostStatusId = 1237;
                    }else{
                        contractCostStatusId = 1236;
                    }
                }
            }else{
                // Short of the contract quantity, only a product that needs no procurement changes
                // status, to 1234. Otherwise the status stays 0 and the update below is skipped.
                if(DBSql.getInt(conn,"SELECT DOES_NOT_REQUIRE_PROCUREMENT FROM BO_EU_DNIVT_PRODUCT WHERE ID=?",new Object[]{pickBO.getString("PRODUCT_ID")})==1){
                    contractCostStatusId = 1234;
                }
            }
            if(contractCostStatusId!=0){
                //更新合同状态
                DBSql.update(conn, "UPDATE BO_EU_DNCTT_CONTRACT_COST SET STATUS_ID=? WHERE ID=?", new Object[]{contractCostStatusId,contractCostId});
            }
            //出入库
            if(pickBO.getString("PICK_TYPE").equals("1")){
                // Type "1" moves stock from the source warehouse to the chosen warehouse with
                // transfer code 1481. Type "2" sends it out with code 1482, no target warehouse,
                // and the contract cost's account, contract, project and task as destination.
                WarehouseProductService.getInstance().transfer(processExecutionContext.getUserContext(),conn,pickBO.getString("PRODUCT_ID"),pickBO.getString("WAREHOUSE_ID"),WAREHOUSE_ID,ObjToInt(pickBO.get("PICK_QUANTITY")),pick_sns,1481, null);
            }else if (pickBO.getString("PICK_TYPE").equals("2")){
                BO costBO = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST").connection(conn).addQuery("ID=", pickBO.getString("CONTRACT_COST_ID")).detail();
                Map<String ,Object> ivtTransfer = new HashMap<>();
                ivtTransfer.put("TO_ACCOUNT_ID",costBO.get("ACCOUNT_ID"));
                ivtTransfer.put("TO_CONTRACT_ID",costBO.get("CONTRACT_ID"));
                ivtTransfer.put("TO_PROJECT_ID",costBO.get("PROJECT_ID"));
                ivtTransfer.put("TO_TASK_ID",costBO.get("TASK_ID"));
                WarehouseProductService.getInstance().transfer(processExecutionContext.getUserContext(),conn,pickBO.getString("PRODUCT_ID"),pickBO.getString("WAREHOUSE_ID"),null,ObjToInt(pickBO.get("PICK_QUANTITY")),pick_sns,1482, ivtTransfer);

            }
            // Remaining quantity is the contract quantity minus the open picked rows. With no open
            // rows, the LEFT JOIN and ifnull give 0, so the full contract quantity remains. Zero
            // or less means fully picked.
            String sql = "SELECT a.QUANTITY-SUM(ifnull(b.QUANTITY,0)) FROM BO_EU_DNCTT_CONTRACT_COST a LEFT JOIN BO_EU_DNCTT_CONTRACT_COST_PRODUCT b ON a.ID=b.CONTRACT_COST_ID AND b.CLOSED = 0 WHERE a.ID=?";
            if(DBSql.getInt(conn,sql,new Object[]{contractCostId})<=0){
                BO costBO = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST").connection(conn).addQuery("ID=", contractCostId).detail();
                // Second status rule: any 2156 row gives 1235, any 2157 or 2158 row gives 1236,
                // and otherwise 1237. Unlike the rule above, open rows whose codes are all outside
                // 2156 to 2159 end as 1237 here rather than 1236.
                if(DBSql.getInt(conn,"select count(ID) from BO_EU_DNCTT_CONTRACT_COST_PRODUCT where CONTRACT_COST_ID=? AND STATUS_ID=2156  AND CLOSED=0",new Object[]{contractCostId}) > 0){
                    costBO.set("STATUS_ID",1235);
                }else{
                    if(DBSql.getInt(conn,"select count(ID) from BO_EU_DNCTT_CONTRACT_COST_PRODUCT where CONTRACT_COST_ID=? AND (STATUS_ID=2158 OR STATUS_ID=2157)  AND CLOSED=0",new Object[]{contractCostId}) > 0){
                        costBO.set("STATUS_ID",1236);
                    }else{
                        costBO.set("STATUS_ID",1237);
                    }
                }
                SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", costBO, conn);
            }
            conn.commit();
        }catch (Exception e){
            conn.rollback();
            // Every failure inside the transaction is reported with this one code and message; the
            // caught exception is not attached.
            throw new BPMNError("550", "库存转移失败");
        }finally {
            DBSql.close(conn);
        }
    }
    /**
     * Same conversion as in the other listeners: it cuts at the first dot, maps null and empty to
     * 0, and throws on other non-numeric text.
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
