/*
 * After a contract cost product is saved with IS_SHIP "1", ships it out of stock in one database
 * transaction. A partial shipment is split: the saved record keeps the shipped part and a new
 * record in its own process holds the remainder. It then creates a delivery transfer and lowers
 * the warehouse quantity. It takes stock lots by serial number or by quantity, in oldest-first or
 * newest-first order, adding up their cost. It also creates or reopens a shipping cost when a cost
 * code is set, and recomputes the parent cost once none of its open products has a status below
 * 2159. Any exception rolls back every write and is rethrown as BPMNError "550".
 */
package com.jalmevik.user.apps.donenow_ctt.event;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.BPMNError;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import dn.recordFormChanges;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class costProductShipFormAfterSave extends ExecuteListener {
	public String getDescription() {
		return "合同产品库存配送";
	}

	public void execute(ProcessExecutionContext processExecutionContext) throws Exception {
		BO productBO=SDK.getBOAPI().getByProcess("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", processExecutionContext.getProcessInstance().getId());
		
		// Any other IS_SHIP value returns before a connection is opened, so a record already
		// marked "2" is not shipped again.
		if (!productBO.getString("IS_SHIP").equals("1")) {
			return;
		}

		Connection conn =null;
		try {
			conn = DBSql.open();
			// Every write below passes this connection, so they commit together at the end or are
			// all undone in the catch block.
			conn.setAutoCommit(false);
			//1.合同成本产品配送后
			//(1)配送数量及老数量处理
			int shipQuantity=ObjToInt(productBO.get("QUANTITY"));//当前要发货数量
			// Example: OLD_QUANTITY 10 and QUANTITY 4 leave 6 unshipped; 0 means the whole
			// quantity ships.
			int notShipQuantity= ObjToInt(productBO.get("OLD_QUANTITY"))-shipQuantity;//计算未配送的数量
			
			String SN = productBO.getString("SN");//序列号配送的单子会有

			String SHIPPING_SN = productBO.getString("SHIPPING_SN");

			if (StringUtils.isNotBlank(SN) && StringUtils.isBlank(SHIPPING_SN)) {
				throw new BPMNError("请选择要配送的产品");
			}

			String notShipSN = "";

			if (StringUtils.isNotBlank(SN) && StringUtils.isNotBlank(SHIPPING_SN)) {
				// Wrapping in commas lets each serial match whole. Example: SN "A,B,C" and
				// SHIPPING_SN "B" give ",A,B,C," then ",A,C," then "A,C"; if every serial ships,
				// ",," remains and becomes "".
				notShipSN ="," +SN+ ",";

				for (String spsn : SHIPPING_SN.split(",")) {
					notShipSN = notShipSN.replaceAll("," + spsn + ",", ",");
				}
				if (StringUtils.isNotBlank(notShipSN) && notShipSN.length() > 1 
					&& !notShipSN.equals(",,")) {
					notShipSN = notShipSN.substring(1, notShipSN.length() - 1);
				} else {
					notShipSN = "";
				}
			}
			String oldStatusId=productBO.getString("STATUS_ID");
			// Full shipment only flips the flags; otherwise the record is cut down to the shipped
			// serials and quantity, and a new unshipped record (IS_SHIP "0") keeps the remainder
			// and the previous status.
			if (ObjToInt(productBO.get("OLD_QUANTITY"))==shipQuantity) {//如果就等于要配送的数量
				
				productBO.set("IS_SHIP", "2");
				productBO.set("STATUS_ID", 2159);
			}else {
				//拆分出新的产品，新生产的是未配送出去的，所以状态应该是老的状态
				productBO.set("SN", SHIPPING_SN);
				productBO.set("IS_SHIP", "2");
				productBO.set("QUANTITY", shipQuantity);
				productBO.set("OLD_QUANTITY",shipQuantity);
				productBO.set("STATUS_ID", 2159);
				//新数据
				BO toCostProductBO=new BO();
				ProcessInstance processInstance=SDK.getProcessAPI().createBOProcessInstance("obj_6bc913271069455abbd516c556b26d31", processExecutionContext.getUserContext().getUID(), "合同产品物流管理");
				toCostProductBO.setBindId(processInstance.getId());
				toCostProductBO.set("IS_SHIP", "0");
				toCostProductBO.set("WAREHOUSE_ID", productBO.get("WAREHOUSE_ID"));
				toCostProductBO.set("CONTRACT_COST_ID", productBO.get("CONTRACT_COST_ID"));
				toCostProductBO.set("QUANTITY", notShipQuantity);
				toCostProductBO.set("ORDER_ID", productBO.getString("ORDER_ID"));
				toCostProductBO.set("STATUS_ID", oldStatusId);
				toCostProductBO.set("OLD_QUANTITY",notShipQuantity);
				toCostProductBO.set("SN", notShipSN);
				toCostProductBO.set("SHIPPING_SN", notShipSN);
				recordFormChanges.record(processExecutionContext.getUserContext(), productBO, "新增",conn);
				SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_COST_PRODUCT",toCostProductBO,processInstance, processExecutionContext.getUserContext(), conn);
			}
			//(2)配送单操作
			
			//取得成本产品信息
			BO costBO=SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", productBO.getString("CONTRACT_COST_ID"));
			// The transfer of type 1482 moves the full shipped quantity and serials from the
			// product's warehouse to the account, contract, project and task of the parent cost.
			ProcessInstance transfeProcessIns=SDK.getProcessAPI().createBOProcessInstance("obj_e15a8fedeaeb43dc85aa258a7e1cffcf",processExecutionContext.getUserContext().getUID(),"配送给客户");
			BO ivtTransfer=new BO();
			ivtTransfer.setBindId(transfeProcessIns.getId());
			ivtTransfer.set("FROM_WAREHOUSE_ID",productBO.get("WAREHOUSE_ID"));
			ivtTransfer.set("PRODUCT_ID", costBO.get("PRODUCT_ID"));
			ivtTransfer.set("TO_ACCOUNT_ID", costBO.get("ACCOUNT_ID"));
			ivtTransfer.set("TO_CONTRACT_ID", costBO.get("CONTRACT_ID"));
			ivtTransfer.set("TO_PROJECT_ID", costBO.get("PROJECT_ID"));
			ivtTransfer.set("TO_TASK_ID", costBO.get("TASK_ID"));
			ivtTransfer.set("QUANTITY", shipQuantity);
			ivtTransfer.set("TYPE_ID", 1482);//1482：配送类型
			ivtTransfer.set("SN", SHIPPING_SN);
			SDK.getBOAPI().create("BO_EU_DNIVT_TRANSFER", ivtTransfer, transfeProcessIns, processExecutionContext.getUserContext(), conn);
			
			//2.库存处理
			//(1)修改产品库存换取成本
			BO fromWarehouseProductBO=SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT").connection(conn).addQuery("PRODUCT_ID=", costBO.getString("PRODUCT_ID"))
					.addQuery("WAREHOUSE_ID=", productBO.get("WAREHOUSE_ID")).detail();
			// This runs before the lot loop because that loop lowers shipQuantity as it takes
			// stock.
			fromWarehouseProductBO.set("QUANTITY",ObjToInt(fromWarehouseProductBO.get("QUANTITY"))-ObjToInt(shipQuantity));
			SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT", fromWarehouseProductBO, conn);
			
			//(2)计算成本并减少库存(这里传入库存)
			List<BO> lots=null;
			// OUT_RULE also chooses how the parent cost's unit cost is recomputed further down.
			String OUT_RULE=DBSql.getString(conn, "SELECT OUT_RULE FROM BO_EU_DNIVT_PRODUCT WHERE ID=?", new Object[] {fromWarehouseProductBO.getString("PRODUCT_ID")});
			if (OUT_RULE != null && OUT_RULE.equals("1032")) {//后进先出
				// Rule 1032 takes lots with stock newest first; any other rule, including null,
				// takes them oldest first.
				lots = SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT")
                        .addQuery("BINDID=", fromWarehouseProductBO.getBindId())
                        .addQuery("QUANTITY>0", null).orderByCreated().desc().list();

            } else {//默认先进先出
                lots = SDK.getBOAPI().query("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT")
                        .addQuery("BINDID=", fromWarehouseProductBO.getBindId())
                        .addQuery("QUANTITY>0", null).orderByCreated().asc().list();
            }
			
			double totalCost=0.0;
			int cnt=0;
			String[] shipSerials = SHIPPING_SN.split(",");
			// With shipping serials, each lot loses exactly the serials it holds; without them,
			// lots are drained by quantity until the shipped amount is covered.
			for (BO lot : lots) {
				if (StringUtils.isNotBlank(SHIPPING_SN)) {
					boolean isIn = false;
					String lotSN = lot.getString("SN");
					lotSN = "," + lotSN + ",";
					List<String> toSN = new ArrayList<>();
					for (String sn : shipSerials) {
						// Example: lot SN "A,B,C" and serials "B,D": ",B," matches, so lotSN
						// becomes ",A,C,", toSN is [B] and cnt is 1, while D stays unfound for a
						// later lot.
						if (lotSN.contains("," + sn + ",")) {
							isIn = true;
							lotSN = lotSN.replace("," + sn + ",", ",");
							toSN.add(sn);
							cnt++;
						}
						// cnt counts matches over all lots, so both loops stop once every shipping
						// serial is found.
						if (cnt >= shipSerials.length) {
							break;
						}
					}
					if (isIn) {
						// Strips leading and trailing commas and collapses runs, so ",A,C,"
						// becomes "A,C".
						lotSN = lotSN.replaceAll("^,+|,+$", "").replaceAll(",+", ",");
						if (StringUtils.isNotBlank(lotSN)) {
							// Remaining quantity is commas plus one: "A,C" gives 2, and an empty
							// list gives 0.
							int count = (int) lotSN.chars().filter(index -> index == (int) (',')).count();
							lot.set("SN", lotSN);
							lot.set("QUANTITY", count + 1);
						} else {
							lot.set("SN", "");
							lot.set("QUANTITY", 0);
						}

						// Only the serials taken from this lot are costed, at this lot's
						// UNIT_COST.
						totalCost += toSN.size() * Double.parseDouble(lot.getString("UNIT_COST"));
						lot.set("SHIPPED_SN", StringUtils.join(toSN, ","));

						SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", lot, conn);
					}
					if (cnt >= shipSerials.length) {
						break;
					}
				} else {
					// Example: lots of 3 and 5 with 4 to ship: the first goes to 0 and adds 3
					// times its cost, the second goes to 4 and adds 1 times its cost, and the loop
					// stops.
					int QUANTITY=Integer.parseInt(lot.get("QUANTITY").toString());
					int toQu=QUANTITY;

					if (QUANTITY > shipQuantity) {
						lot.set("QUANTITY",QUANTITY - shipQuantity);
						toQu=shipQuantity;
						shipQuantity = 0;
					}else {
						lot.set("QUANTITY",0);
						toQu=QUANTITY;
						shipQuantity -= QUANTITY;
					}
					totalCost+=toQu * Double.parseDouble(lot.getString("UNIT_COST"));
					SDK.getBOAPI().update("BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT", lot, conn);
					if (shipQuantity <= 0) {
						break;
					}
				}
			}
			
			//(3)修改成本数据
			productBO.set("UNIT_COST",totalCost/Integer.parseInt(productBO.getString("QUANTITY")));
			// The UNIT_COST set just above divides the total by the record's QUANTITY, which after
			// a split is the shipped amount; e.g. 3*10 + 1*12 = 42 over 4 gives 10.5.
			recordFormChanges.record(processExecutionContext.getUserContext(), productBO, "产品配送后",conn);
			SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST_PRODUCT", productBO,conn);

			//(4)处理配送的成本项
			if (StringUtils.isNotBlank(productBO.getString("COST_CODE_ID"))) {
				BO costShipBO = null;
				ProcessInstance costShipProcessIns = null;
				// With no linked shipping cost a new cost record and process are made; otherwise
				// the linked cost is loaded and reopened by setting CLOSED to 0.
				if (StringUtils.isBlank(productBO.getString("SHIPPING_CONTRACT_COST_ID"))) {
					costShipProcessIns = SDK.getProcessAPI().createBOProcessInstance("obj_87c6ef75d18f44cc8e85d3d4e818c303", processExecutionContext.getUserContext().getUID(), "合同产品-生成运费成本");
					costShipBO = new BO();
					costShipBO.setBindId(costShipProcessIns.getId());
				} else {
					costShipBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_COST", productBO.getString("SHIPPING_CONTRACT_COST_ID"));
					costShipBO.set("CLOSED", 0);
				}
				// The shipping cost is one billable unit with no product, priced and costed from
				// the product's cost-code fields; its name is looked up by cost-code OID and the
				// user's company.
				costShipBO.set("PRODUCT_ID",null);
				costShipBO.set("CONTRACT_ID", costBO.get("CONTRACT_ID")); 
				costShipBO.set("COST_CODE_ID",productBO.get("COST_CODE_ID"));
				costShipBO.set("COST_CODE_NAME",productBO.get("COST_CODE_NAME"));
				costShipBO.set("NAME",DBSql.getString("select NAME from BO_EU_DND_COST_CODE where OID=? AND ORGID=?",new Object[]{productBO.get("COST_CODE_ID"),processExecutionContext.getUserContext().getCompanyModel().getId()}));
				costShipBO.set("DATE_PURCHASED", LocalDate.now()); 
				costShipBO.set("COST_TYPE_ID", 1228);
				costShipBO.set("STATUS_ID",1237);
				costShipBO.set("IS_BILLABLE", 1);
				costShipBO.set("QUANTITY",1);
				costShipBO.set("UNIT_PRICE",productBO.get("COST_CODE_PRICE"));
				costShipBO.set("UNIT_COST", productBO.get("COST_CODE_COST"));
				costShipBO.set("EXTENDED_PRICE", productBO.get("COST_CODE_PRICE"));
				costShipBO.set("SUB_CATE_ID", costBO.get("SUB_CATE_ID"));
				costShipBO.set("PROJECT_ID", costBO.get("PROJECT_ID"));
				costShipBO.set("ACCOUNT_ID",costBO.get("ACCOUNT_ID"));
				costShipBO.set("BILL_ACCOUNT_ID", costBO.get("BILL_ACCOUNT_ID"));
				// A process instance exists only in the new-record branch, so it decides between
				// create and update.
				if (costShipProcessIns!=null) {
					SDK.getBOAPI().create("BO_EU_DNCTT_CONTRACT_COST", costShipBO, costShipProcessIns, processExecutionContext.getUserContext(),conn);
				}else {
					SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", costShipBO,conn);
				}
				// The new or reused cost ID is written back so the next shipment of this product
				// updates the same cost instead of creating another.
				DBSql.update(conn, "update BO_EU_DNCTT_CONTRACT_COST_PRODUCT set SHIPPING_CONTRACT_COST_ID=? where ID=?", new Object[] {costShipBO.getId(),productBO.getId()});
			}
			
			//(5)判断如果配送干净了，状态就变成配送完毕
			if (DBSql.getInt(conn,"select count(ID) from BO_EU_DNCTT_CONTRACT_COST_PRODUCT where CONTRACT_COST_ID=? AND STATUS_ID<2159  AND CLOSED=0", new Object[] {costBO.getId()})==0) {
				costBO.set("STATUS_ID",1237);
				//修改最新的成本单价和成本价格
				Double UNIT_COST=0.00;
				// Rule 1030 takes the product's average cost; otherwise it takes the
				// quantity-weighted average over the cost's open products, e.g. 4 at 10.5 and 6 at
				// 11 give (42+66)/10 = 10.8.
				if (OUT_RULE != null && OUT_RULE.equals("1030")) {//平均成本法
					UNIT_COST= DBSql.getDouble(conn,"SELECT UNIT_COST_AVG FROM BO_EU_DNIVT_PRODUCT WHERE ID='"+fromWarehouseProductBO.getString("PRODUCT_ID")+"'","UNIT_COST_AVG"); 
				}else {
					UNIT_COST=DBSql.getDouble(conn,"SELECT SUM(UNIT_COST*QUANTITY)/SUM(QUANTITY) AS UNIT_COST FROM BO_EU_DNCTT_CONTRACT_COST_PRODUCT WHERE CONTRACT_COST_ID='"+costBO.getId()+"' AND CLOSED=0","UNIT_COST");
				}
				costBO.set("UNIT_COST", UNIT_COST.toString());
				// The extended cost is that unit cost times the parent cost's QUANTITY.
				Double EXTENDED_COST = UNIT_COST * Integer.parseInt(costBO.getString("QUANTITY"));
				costBO.set("EXTENDED_COST",EXTENDED_COST.toString());
				System.out.println("UNIT_COST="+UNIT_COST);
				System.out.println("EXTENDED_COST="+EXTENDED_COST);
				recordFormChanges.record(processExecutionContext.getUserContext(), costBO, "产品配送后",conn);
				SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_COST", costBO,conn);
			}
			
			conn.commit();
		} catch (Exception e) {
			// Rolls back every write, including splits and lot changes, and replaces any error,
			// even the one thrown above, with code "550".
			conn.rollback();
			e.printStackTrace();
			throw new BPMNError("550", "库存转移失败");
		}finally {
			DBSql.close(conn);
		}
		
	}
	
	/**
	 * Turns a field value into an int: null or "" give 0, and anything after the first '.' is
	 * dropped, so "4.00" gives 4 and "-2.7" gives -2; other text throws NumberFormatException.
	 */
	private int ObjToInt(Object obj) {
	    if (obj == null) {
	        return 0; 
	    }
	    String objStr = obj.toString();
	    if (objStr.equals("")) {
	        return 0;
	    }

	    if (objStr.contains(".")) {
	        objStr = objStr.substring(0, objStr.indexOf("."));
	    }

	    return Integer.parseInt(objStr);
	}

}
