/*
 * When the process finishes, this sets the order bound to the instance to status 2152 and links
 * each product bound to the same instance to that order by ID. For a product that names a contract
 * cost, it removes the earlier cost-product row for this order and cost. It then creates a
 * replacement under a new process instance, copying the product's quantity, warehouse and the
 * joined serials of its received lots. Finally it recomputes the cost's open quantity over
 * unclosed cost-product rows and updates the cost's status when nothing is left.
 */
package com.jalmevik.user.apps.donenow_ivt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;

import dn.recordFormChanges;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程完成后事件：采购订单完成后触发
 *
 */
 
public class ivtOrderProcessAfterComplete extends ExecuteListener {
	
	/*
	 * 不检查变更内容的字段
	 */
	private final String[] excludesArray = new String[] {"ID","ORGID","BINDID","CREATEDATE","CREATEUSER","UPDATEDATE","UPDATEUSER"}; 
	
	@Override
	public String getDescription() {
        return "流程结束事件：采购订单审批完成后触发";
    }

    @Override
    public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
        // 获取流程实例ID，用于关联采购订单和采购产品
        String BINDID = processExecutionContext.getProcessInstance().getId();
        UserContext uc = processExecutionContext.getUserContext();
        // 获取并更新采购订单状态
        BO purchaseOrder = SDK.getBOAPI().getByProcess("BO_EU_DNIVT_ORDER", BINDID);
        purchaseOrder.set("STATUS_ID", "2152");  // 设置采购订单的状态ID
        SDK.getBOAPI().update("BO_EU_DNIVT_ORDER", purchaseOrder);
        
        // 获取并处理所有采购产品
        List<BO> orderProducts = SDK.getBOAPI().query("BO_EU_DNIVT_ORDER_PRODUCT").bindId(BINDID).list();
        // Products are matched to the order only through the shared process instance ID; an empty
        // list leaves just the order status change.
        for (BO orderProduct : orderProducts) {
            
            // 采购产品关联采购订单ID
            orderProduct.set("ORDER_ID",purchaseOrder.getId());
            SDK.getBOAPI().update("BO_EU_DNIVT_ORDER_PRODUCT", orderProduct);
            
            if (StringUtils.isNotBlank(orderProduct.getString("CONTRACT_COST_ID"))) {
            	
				// A product that names a contract cost marks that cost 1235 only when the remaining
				// quantity checked below is used up; a partly ordered cost keeps its status.
				BO cost = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", orderProduct.getString("CONTRACT_COST_ID"));
				
				// DELETE历史数据
				String sql = "SELECT ID FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE ORDER_ID=? AND CONTRACT_COST_ID=?";
		    	// DBSql.getString yields one ID, so at most one earlier row for this order and
		    	// cost is removed before the new one is added; a rerun replaces that row instead
		    	// of adding a second one.
		    	String id = DBSql.getString(sql, new Object[] {purchaseOrder.getId(),cost.getId()});
		    	SDK.getBOAPI().remove("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", id);
		    	
				// Each new cost-product row is bound to its own new process instance, created for
				// the current user.
				ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_6bc913271069455abbd516c556b26d31", processExecutionContext.getUserContext().getUID(), "合同产品物流管理");
				BO costProduct = new BO();
				costProduct.setBindId(processInstance.getId());
				costProduct.set("ORDER_ID",purchaseOrder.getId());
				costProduct.set("CONTRACT_COST_ID",cost.getString("ID"));
				costProduct.set("STATUS_ID","2156");
		    	costProduct.set("QUANTITY",orderProduct.get("QUANTITY"));
		    	costProduct.set("WAREHOUSE_ID",orderProduct.get("WAREHOUSE_ID"));
		    	// Serial numbers of all warehouse lots received for this order product are joined
		    	// into one comma-separated string.
		    	costProduct.set("SN",DBSql.getString("SELECT GROUP_CONCAT(SN) FROM BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT WHERE ORDER_PRODUCT_ID=?", new Object[] {orderProduct.getId()}));				
				// A new row starts with OLD_QUANTITY equal to QUANTITY.
				costProduct.set("OLD_QUANTITY",costProduct.get("QUANTITY"));
				
				costProduct.set("SHIPPING_TYPE_ID",null);
				
				// The change record is taken from the row as built, before it is stored.
				recordFormChanges.record(uc, costProduct, "采购产品审批后新增");
				
				SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", costProduct, processInstance, uc);
				
				// 检查应付成本预留明细合计是否等于合同应付成本，如果相等则将应付成本的状态设为完成
		    	String needsql = "SELECT a.QUANTITY-SUM(ifnull(b.QUANTITY,0)) FROM BO_EU_DNCTT_CONTRACT_COST a LEFT JOIN BO_EU_DNCTT_CONTRACT_COST_PRODUCT b ON a.ID=b.CONTRACT_COST_ID AND b.CLOSED = 0 WHERE a.ID=?";
		    	// The query subtracts the QUANTITY of every cost-product row with CLOSED = 0, now
		    	// including the row just created, from the cost's QUANTITY. For example, cost 10
		    	// with open rows of 6 and 4 gives 0, so the status changes; with only the 6 it
		    	// gives 4 and the status stays.
		    	int need = DBSql.getInt(needsql, new Object[] {cost.getId()});
		    	if (need<=0) {
		    		cost.set("STATUS_ID",1235);
		    		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", cost);             		
		    	}	             	
            }        	            
        }
    }
}
