/*
 * Runs before a pick form is saved and blocks the save by throwing BPMNError with a distinct code
 * for each failed check. The checks cover stock available in the source warehouse, the contract
 * quantity not being exceeded, a positive pick quantity, and, for serialized products, a serial
 * count matching the quantity. The form values come from the $FORMDATA parameter. When every check
 * passes, the change log is written and returning true lets the save go on.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;

import dn.recordFormChanges;

import org.apache.commons.lang3.StringUtils;

public class costPickFormBeforeSave extends InterruptListener {
    public String getDescription() {
        return "合同产品拣货保存前，校验库存";
    }
    @Override
    public boolean execute(ProcessExecutionContext param) throws Exception {
        param.getParameterOfString("$BOID");
        param.getParameterOfString("$FORMID");
        param.getParameterOfString("$BONAME");
        BO formData = (BO) param.getParameter("$FORMDATA");

        String warehouseProductId = formData.getString("WAREHOUSE_PRODUCT_ID");
        String contractCostId = formData.getString("CONTRACT_COST_ID");
        int PICK_QUANTITY = ObjToInt(formData.get("PICK_QUANTITY"));
        //仓库产品可用数量
        int warehouseProductAvailableQuantity = ObjToInt(DBSql.getString("SELECT SUM(AVAILABLE) FROM VIEW_EU_DNINVT_PRODUCT_INVENTORY where ID=?",new Object[]{warehouseProductId}));
        if(warehouseProductAvailableQuantity<=0){
            throw new BPMNError("pickError1","库存数量不足");
        }
        if(PICK_QUANTITY>warehouseProductAvailableQuantity){
            throw new BPMNError("pickError1","库存数量不足");
        }
        //获取合同数量
        int contractCostQuantity =  ObjToInt(SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST",contractCostId,"QUANTITY"));
        //获取合同拣货数量  ，未取消的
        int contractProductPickQuantity = ObjToInt(DBSql.getString("SELECT SUM(QUANTITY) FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID=?  AND CLOSED=0",new Object[]{contractCostId}));
        if(contractProductPickQuantity+PICK_QUANTITY>contractCostQuantity){
            throw new BPMNError("pickError2","拣货数量超出合同数量");
        }
        String SERIAL_NUMBERS = formData.getString("SERIAL_NUMBERS");
        String PICKED_SNS = formData.getString("PICKED_SNS");
        int snCnt = 0;
        if(StringUtils.isNotBlank(SERIAL_NUMBERS)){
            snCnt = SERIAL_NUMBERS.split(",").length;
        }
        // PICKED_SNS replaces the SERIAL_NUMBERS count rather than adding to it: SERIAL_NUMBERS
        // "A,B" with PICKED_SNS "C" gives 1.
        if(StringUtils.isNotBlank(PICKED_SNS)){
            snCnt = PICKED_SNS.split(",").length;
        }
        // Placed after the stock checks, so when there is no stock a zero quantity is reported as
        // a stock shortage instead.
        if(PICK_QUANTITY<=0){
            throw new BPMNError("pickError3","拣货数量不能小于0");
        }
        // With no serials given at all, the count check is skipped, and a mismatch is refused only
        // when the product's IS_SERIALIZED is "1". Example: quantity 3 with "A,B" fails for a
        // serialized product and passes otherwise.
        if(snCnt>0){
            if(snCnt != PICK_QUANTITY){
                if(DBSql.getString("SELECT IS_SERIALIZED FROM BO_EU_DNIVT_PRODUCT WHERE ID=?",new Object[]{formData.getString("PRODUCT_ID") }).equals("1")){
                    throw new BPMNError("pickError4","请填写序列号");
                }
            }
        }
        //表单操作日志记录
        recordFormChanges.execute(param);
        return true;
    }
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
