/*
 * Copies values from a saved purchase order's product lines onto the contract cost products linked
 * to that order. The order BO is loaded by process instance id, its lines by the order's bind id,
 * and the cost products by ORDER_ID equal to the order's ID. Each cost product takes the line with
 * a matching CONTRACT_COST_ID, and a cost product with no match is left unchanged. A matched cost
 * product gets the line's WAREHOUSE_ID and UNIT_COST, and its QUANTITY goes into both QUANTITY and
 * OLD_QUANTITY.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.sdk.local.SDK;

import java.util.List;

/**
 * 采购订单表单保存后，数据处理事件
 */
public class ivtOrderFormAfter extends ExecuteListener {
    public ivtOrderFormAfter() {
    }
    @Override
    public String getDescription() {
        return "采购订单表单保存后，数据处理事件";
    }
    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        BO orderBO = SDK.getBOAPI().getByProcess("BO_EU_DNIVT_ORDER",processExecutionContext.getProcessInstance().getId());
        List<BO> orderProducts = SDK.getBOAPI().query("BO_EU_DNIVT_ORDER_PRODUCT").bindId(orderBO.getBindId()).list();
        List<BO> costProducts =  SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST_PRODUCT").addQuery("ORDER_ID=",orderBO.getId()).list();
        for (BO costProduct : costProducts) {
            // Lines with a null CONTRACT_COST_ID never match, and when several lines share one,
            // only the first in list order is used.
            BO orderProduct = orderProducts.stream().filter(op->op.getString("CONTRACT_COST_ID")!=null && op.getString("CONTRACT_COST_ID").equals(costProduct.getString("CONTRACT_COST_ID"))).findFirst().orElse(null);
            if(orderProduct==null) continue;
            costProduct.set("WAREHOUSE_ID",orderProduct.get("WAREHOUSE_ID"));
            costProduct.set("QUANTITY",orderProduct.get("QUANTITY"));
            costProduct.set("UNIT_COST",orderProduct.get("UNIT_COST"));
            costProduct.set("QUANTITY",orderProduct.get("QUANTITY"));
            costProduct.set("OLD_QUANTITY",orderProduct.get("QUANTITY"));
            SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", costProduct);
        }

    }
}
