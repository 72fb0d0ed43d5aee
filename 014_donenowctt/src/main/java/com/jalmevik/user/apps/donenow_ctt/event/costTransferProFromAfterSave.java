/*
 * After the contract-product stock transfer form is saved, this listener reads the transfer record
 * for the current process and moves the picked stock to the target warehouse. It loads the
 * contract cost product line it points to, checks that the transfer quantity does not exceed the
 * picked quantity, and picks the destination warehouse. When TYPE is "1", the destination is the
 * current user's open warehouse, which is created if the user has none. The stock is then moved
 * through WarehouseProductService, and the cost product line is either repointed as a whole or
 * split in two. Every write shares one connection, which is committed at the end or rolled back
 * and rethrown on any exception.
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.jalmevik.user.apps.donenow_ivt.service.WarehouseProductService;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;

/**
 * 合同费用<br/>
 * 合同产品库存转移表单保存后<br/>
 * 修改相关库存<br/>
 */
public class costTransferProFromAfterSave extends ExecuteListener {
	
	@Override
	public String getDescription() {
		return "合同产品库存转移修改相关库存";
	}

	@Override
	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
		//获取移库BO
		BO transferProBO = SDK.getBOAPI().getByProcess("BO_EU_CTT_CONTRACT_PRODUCT_TRANSFER", processExecutionContext.getProcessInstance().getId());
		// ObjToInt turns a missing or empty QUANTITY into 0, so a blank transfer form moves zero
		// units instead of failing here.
		int transferQUANTITY = ObjToInt(transferProBO.get("QUANTITY"));
		//获取数据库连接 因为库存转移要,所以加事务
		Connection conn = null;
		try {
			conn = DBSql.open();
			// Turning off auto-commit lets warehouse creation, the stock transfer and both cost
			// product writes commit or roll back together.
			conn.setAutoCommit(false);
			//获取合同产品已拣货详细信息
			BO costProductBO = SDK.getBOAPI().query("BO_EU_DNCTT_CONTRACT_COST_PRODUCT").connection(conn).detailById(transferProBO.getString("COST_PRODUCT_ID"));
			int QUANTITY = ObjToInt(costProductBO.get("QUANTITY"));
			//判断移库数量是否大于已拣货数量
			if( transferQUANTITY > QUANTITY){
				throw new Exception("移库数量不能大于已拣货数量");
			}
			String FROM_WAREHOUSE_ID = costProductBO.getString("WAREHOUSE_ID");
			String TO_WAREHOUSE_ID = transferProBO.getString("TO_WAREHOUSE_ID");
			//转移到当前员工的仓库
			 if(transferProBO.getString("TYPE").equals("1")){
				 // The lookup matches the current user's UID and skips closed warehouses
				 // (CLOSED=0).
				 String resWareId = DBSql.getString(conn, "SELECT ID FROM BO_EU_DNIVT_WAREHOUSE WHERE RESOURCE_ID=? AND CLOSED=0 ", new Object[] {
	        		 processExecutionContext.getUserContext().getUID()
	        	 });
	        	if(StringUtils.isNotBlank(resWareId)){
	        		TO_WAREHOUSE_ID = resWareId;
	        	}else{
	        		//没有则创建
	        		BO resWare = new BO();
					resWare.set("NAME", "员工：" + processExecutionContext.getUserContext().getUserName());
					// The new warehouse record is bound to its own new process instance and
					// written on the same connection, so a later failure also undoes its creation.
					ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e10413dd6e034d22aac787a35917814c", processExecutionContext.getUserContext().getUID(), "创建员工仓库" + resWare.getString("NAME"));
			        resWare.setBindId(processInstance.getId());
			        resWare.set("IS_DEFAULT", 0);
			        resWare.set("IS_ACTIVE", 1);
			        resWare.set("RESOURCE_ID", processExecutionContext.getUserContext().getUID());
			        SDK.getBOAPI().create("BO_EU_DNIVT_WAREHOUSE", resWare, processInstance, processExecutionContext.getUserContext(), conn);
			        
			        // The id of the just-created warehouse BO becomes the destination for both the
			        // stock transfer and the cost product update.
			        TO_WAREHOUSE_ID = resWare.getId();
	        	}
			 }
			//表里的序列号
			String SERIAL_NUMBERS = transferProBO.getString("SERIAL_NUMBERS");
			//库存转移
			WarehouseProductService.getInstance().transfer(processExecutionContext.getUserContext(), conn, transferProBO.getString("PRODUCT_ID"), FROM_WAREHOUSE_ID, TO_WAREHOUSE_ID, transferQUANTITY, SERIAL_NUMBERS, 1481, null);
			// Moving everything only repoints the existing line; a partial move keeps the
			// remainder on the original line and adds a new line for the moved part.
			if( transferQUANTITY == QUANTITY){
				//全部移库
				costProductBO.set("WAREHOUSE_ID", TO_WAREHOUSE_ID);
				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", costProductBO, conn);
			}else{
				//移库部分
				//修改原本的货
				costProductBO.set("QUANTITY", ObjToInt(costProductBO.get("QUANTITY")) - transferQUANTITY);
				if(StringUtils.isNotBlank(SERIAL_NUMBERS)){
					String[] serialNumbers = SERIAL_NUMBERS.split(",");
					String sns = costProductBO.getString("SN");
					sns = "," + sns + ",";
					for (int i = 0; i < serialNumbers.length; i++) {
						sns = sns.replace("," + serialNumbers[i] +",", ",");
					}
					costProductBO.set("SN", sns.substring(1, sns.length() - 1));
				}
				// OLD_QUANTITY is set to the reduced quantity, so it matches QUANTITY after the
				// split.
				costProductBO.set("OLD_QUANTITY", costProductBO.get("QUANTITY"));
				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", costProductBO, conn);
				// The new line carries the moved quantity and serials to the destination
				// warehouse, has status 2157, and is bound to a fresh process instance.
				BO toCostProductBO = new BO();
				ProcessInstance processInstance = SDK.getProcessAPI().createBOProcessInstance("obj_6bc913271069455abbd516c556b26d31", processExecutionContext.getUserContext().getUID(), "合同产品物流管理");
				toCostProductBO.setBindId(processInstance.getId());
				toCostProductBO.set("WAREHOUSE_ID", TO_WAREHOUSE_ID);
				toCostProductBO.set("CONTRACT_COST_ID", costProductBO.get("CONTRACT_COST_ID"));
				toCostProductBO.set("QUANTITY", transferQUANTITY );
				toCostProductBO.set("SN", SERIAL_NUMBERS);
				toCostProductBO.set("STATUS_ID", 2157);
				toCostProductBO.set("OLD_QUANTITY", toCostProductBO.get("QUANTITY"));
				SDK.getBOAPI().createDataBO("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", toCostProductBO, processExecutionContext.getUserContext(), conn);
			}
			// Committing only here means a failure at any earlier step leaves no partial transfer
			// in the database.
			conn.commit();
		} catch (Exception e) {
			// The exception is rethrown after the rollback so the engine still sees the save as
			// failed.
			conn.rollback();
			throw e;
		} finally {
			DBSql.close(conn);
		}
		
	}
	/**
	 * 将 Object 转化为 int
	 * */
	private int ObjToInt(Object obj){
		// Null or empty input gives 0, and a decimal part is cut off rather than rounded ("3.9"
		// gives 3). Any other non-numeric text throws NumberFormatException.
		if( obj == null )
			return 0;
		String objStr = obj.toString();
		if( objStr.equals("") )
			return 0;
		if(objStr.contains(".")){
			objStr = objStr.substring(0, objStr.indexOf("."));
		}
		return Integer.parseInt(objStr);
	}
	
}
