/*
 * Serves request endpoints for inventory and purchasing forms: price totals for services, product
 * lookup, copying a form record, status changes on contract costs, goods receipt, reordering and
 * warehouse product deletion. Most actions read business objects through the SDK, create a new
 * process instance, write new objects bound to its id, and return either a JSON result built by
 * the base class's success/fail helpers or a portal form URL. Id lists arrive as comma-separated
 * text. They are escaped and spliced into quoted IN lists. The receipt flow joins purchase order
 * lines to stock and reservation data with a raw SQL query, then builds one main and several sub
 * receipt records.
 */
package com.jalmevik.user.apps.donenow_ivt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.TypeUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONObject;
import com.jalmevik.user.apps.donenow_ivt.constant.IVTConstant;
import com.jalmevik.user.apps.donenow_ivt.utils.BigDecimalUtil;

import dn.recordFormChanges;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.chanjar.weixin.common.util.StringUtils;

@Controller
public class IVTController extends BaseController {

	/**
	 * 获取所选服务的单价合计和成本合计
	 * 
	 * @param ids
	 * @param uc
	 * @param unitcost
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.queryprice")
	public String queryprice(String ids, UserContext uc, String unitcost) {
		System.out.println("unitcost:" + unitcost);
		if (StringUtils.isBlank(ids)) {
			return "";
		}
		if (StringUtils.isBlank(unitcost)) {
			unitcost = "0";
		}
		String arr[] = escapeSqlValue(ids).split(",");
		List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_SERVICE)
				.addQuery("ID IN ('" + org.apache.commons.lang3.StringUtils.join(arr, "','") + "')", null).list();
		String unitPriceTotal = "0";
		String unitCostTotal = "0";
		for (BO bo : list) {
			unitPriceTotal = BigDecimalUtil.add(unitPriceTotal, bo.getString("UNIT_PRICE"));
			unitCostTotal = BigDecimalUtil.add(unitCostTotal, bo.getString("UNIT_COST"));
		}
		JSONObject json = new JSONObject();
		json.put("unitPriceTotal", unitPriceTotal);
		json.put("unitCostTotal", unitCostTotal);
		return success(json);
	}

	/**
	 * 获取产品信息
	 * 
	 * @param id
	 * @param uc
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.queryproduct")
	public String queryproduct(String id, UserContext uc) {
		// Fails with a not-found message when no product has this id; otherwise returns every
		// field of the product as a map.
		BO detail = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_PRODUCT).detailById(id);
		if (null == detail) {
			return fail("未找到对应的产品");
		}
		return success(detail.asMap());
	}

	/**
	 * 产品调拨记录
	 * 
	 * @param commitmsg
	 * @param uc
	 * @param productBindId
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.updatereason")
	public String updatereason(String commitmsg, UserContext uc, String productBindId) {
		System.out.println("updatereason bindId:" + productBindId);
		System.out.println("commitmsg:" + commitmsg);
		System.out.println("UserContext:" + uc.getUID());
		// Reads the warehouse product form by its bind id. A new process instance is created, and
		// the transfer record is bound to its id. The record takes the product id and its full
		// current quantity, the caller's message as notes and TYPE_ID 1485.
		BO detail = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT).bindId(productBindId).detail();
		ProcessInstance createBOProcessInstance = SDK.getProcessAPI()
				.createBOProcessInstance(IVTConstant.obj_e15a8fedeaeb43dc85aa258a7e1cffcf, uc.getUID(), "");
		BO bo = new BO();
		bo.set("PRODUCT_ID", detail.getString("PRODUCT_ID"));
		bo.set("NOTES", commitmsg);
		bo.set("QUANTITY", detail.getString("QUANTITY"));
		bo.set("TYPE_ID", 1485);
		bo.setBindId(createBOProcessInstance.getId());
		SDK.getBOAPI().create(IVTConstant.BO_EU_DNIVT_TRANSFER, bo, createBOProcessInstance, uc);
		return success("");
	}

	/**
	 * 复制记录
	 * 
	 * @param bindId
	 * @param uc
	 * @param tableName
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.productcopy")
	public String productcopy(String bindId, UserContext uc, String tableName) {
		// The table name must match BO_EU_DNIVT_ followed by word characters. Any other name is
		// treated exactly like a missing record and ends in the same not-found failure.
		BO detail = tableName.matches("BO_EU_DNIVT_\\w+") ? SDK.getBOAPI().query(tableName).detailByBindId(bindId) : null;
		if (null == detail) {
			return fail("未找到对应的数据");
		}
		// The new instance uses the same process definition as the source instance, so the copy
		// opens in the same form.
		String processDefId = DBSql.getString("select processdefid from wfc_process where id=?", new Object[] { bindId });
		ProcessInstance createBOProcessInstance = SDK.getProcessAPI().createBOProcessInstance(processDefId,
				uc.getUID(), "");
		BO bo = new BO();
		// Every field is copied, then the id and bind id are replaced, so the copy is a separate
		// row owned by the new instance.
		bo.setAll(detail.asMap());
		bo.setId(UUIDGener.getUUID());
		bo.setBindId(createBOProcessInstance.getId());
		SDK.getBOAPI().create(tableName, bo, createBOProcessInstance, uc);
		String url = SDK.getFormAPI().getFormURL("", uc.getSessionId(), createBOProcessInstance.getId(), "", 1, "", "",
				"");
		// The returned form URL loses its first character and gets the portal URL plus "/r" in
		// front, giving an absolute link to open the new form.
		url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
		return url;
	}

	/**
	 * 产品成本，操作
	 * 
	 * @param ids
	 * @param uc
	 * @param type 要设置的状态
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.productcostapproval")
	public String productcostapproval(String ids, UserContext uc, String type) {
		// Every value of type, unchecked, is written as STATUS_ID on each matched contract cost.
		// Ids with no matching row are skipped without error.
		if (StringUtils.isEmpty(ids)) {
			return fail("数据id不允许为空");
		}
		// Expects a trailing separator: "a,b," loses its last character and becomes 'a','b'. A
		// single id with no trailing comma would lose its final character.
		ids = "'" + escapeSqlValue(ids.substring(0, ids.length() - 1)).replace(",", "','") + "'";
		List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNCTT_CONTRACT_COST).addQuery(" ID IN (" + ids + ")", null)
				.list();
		System.out.println("ids:" + ids);
		System.out.println("list.size:" + list.size());
		for (BO bo : list) {
			bo.set("STATUS_ID", type);
			SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST, bo);
		}
		return success("");
	}

	/**
	 * 成本项接单
	 * 
	 * @param ids
	 * @param uc
	 * @param type
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.receiveorder")
	public String receiveorder(String ids, UserContext uc, String type) {
		// Same steps as productcostapproval: strip the trailing separator, quote the ids, and set
		// STATUS_ID to type on each matching contract cost.
		if (StringUtils.isEmpty(ids)) {
			return fail("数据id不允许为空");
		}
		ids = "'" + escapeSqlValue(ids.substring(0, ids.length() - 1)).replace(",", "','") + "'";
		List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNCTT_CONTRACT_COST).addQuery(" ID IN (" + ids + ")", null)
				.list();
		System.out.println("ids:" + ids);
		System.out.println("list.size:" + list.size());
		for (BO bo : list) {
			bo.set("STATUS_ID", type);
			SDK.getBOAPI().update(IVTConstant.BO_EU_DNCTT_CONTRACT_COST, bo);
		}
		return success("");
	}

	/**
	 * 到货接收
	 * 
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.purchasereceive")
	public String purchasereceive(String ids, UserContext uc, String bindId) {
		System.out.print("idsids:" + ids);
		System.out.print("bindId:" + bindId);
		// Explicit ids win and lose their trailing separator. Without them, all order line ids of
		// the purchase order form are collected with GROUP_CONCAT, which joins them with commas so
		// the quoting below still works.
		if (StringUtils.isNotBlank(ids)) {
			ids = ids.substring(0, ids.length() - 1);
		} else if (StringUtils.isNotBlank(bindId)) {
			ids = DBSql.getString("SELECT GROUP_CONCAT(ID) from bo_eu_dnivt_order_product WHERE BINDID=?",
					new Object[] { bindId });
		} else {
			return fail("采购订单ID不能为空");
		}
		ids = "'" + escapeSqlValue(ids).replace(",", "','") + "'";
		System.out.print("idsids:" + ids);
		// One row per selected order line, kept only when both the line and its order have
		// isend=1. on_hand is the summed warehouse quantity of the product. reserve_pick_num adds
		// quote reservations and contract cost product quantities with status 2157. aviable_num is
		// on_hand minus both. parent_type is contract, project or ticket, depending on which
		// joined name is present.
		String sql = "  select op.CONTRACT_COST_ID,a.IS_SERIALIZED,o.CREATEDATE,o.FREIGHT_COST,op.WAREHOUSE_ID,op.product_id,op.id,c.id as contract_id,p.id as project_id,t.id as task_id,op.product_id,   "+ 
				" ifnull(c.account_id,ifnull(p.account_id,t.account_id))as account_id,  b.opportunity_id,   "+ 
				" o.vendor_account_id,if(c.name is not null,'contract',if(p.name is not null,  'project',   "+ 
				" 'ticket'))parent_type,op.name as product_name,(select name from bo_eu_dncrm_account where   "+ 
				" id=ifnull(c.account_id,ifnull(p.account_id,t.account_id))) account_name,   "+ 
				" (select name from bo_eu_dncrm_opportunity where id=b.opportunity_id)oppo_name,   "+ 
				" ifnull(c.name,ifnull(p.name,t.no))contrac_project_task_name,op.quantity,op.unit_cost*op.quantity as   "+ 
				" total_cost,  "+ 
				" ifnull((select sum(ifnull(quantity,0)) from bo_eu_dnivt_warehouse_product where   "+ 
				" product_id=op.product_Id ),0)as   "+ 
				" on_hand,  "+ 
				" ifnull((select sum(x.quantity) from bo_eu_dnivt_reserve x,  "+ 
				" bo_eu_dncrm_quote_item y where    "+ 
				" x.quote_item_id=y.id and y.object_id=op.product_id ),0)+  "+ 
				" ifnull((select sum(x.quantity) from bo_eu_dnctt_contract_cost_product x,bo_eu_dnctt_contract_cost y   "+ 
				" where   "+ 
				" x.status_id=2157 and x.contract_cost_id=y.id and y.product_id=op.product_id),0) as reserve_pick_num,   "+ 
				" ifnull((select sum(ifnull(quantity,0)) from bo_eu_dnivt_warehouse_product where product_id=op.product_Id   "+ 
				" ),0)    "+ 
				" -ifnull((select sum(x.quantity) from bo_eu_dnivt_reserve x,bo_eu_dncrm_quote_item y where   "+ 
				" x.quote_item_id=y.id and y.object_id=op.product_id ),0)   "+ 
				" -ifnull((select sum(x.quantity) from bo_eu_dnctt_contract_cost_product x,bo_eu_dnctt_contract_cost y   "+ 
				" where   "+ 
				" x.status_id=2157 and x.contract_cost_id=y.id and y.product_id=op.product_id),0)   "+ 
				" as aviable_num,   "+ 
				" (select y.name from bo_eu_dncrm_account y where y.id=o.vendor_account_id)vendor,    "+ 
				" a.manu_product_no as manu_product_no,a.sku,location_id as ship_to, op.estimated_arrival_date,   "+ 
				" o.purchase_order_no from  "+ 
				" bo_eu_dnivt_order_product op  "+ 
				" left   "+ 
				" join   "+ 
				" bo_eu_dnivt_order o on op.order_id=o.id left   "+ 
				" join   "+ 
				" bo_eu_dnivt_product a on op.product_id=a.id left   "+ 
				" join bo_eu_dnctt_contract_cost b on op.contract_cost_id=b.id   "+ 
				" LEFT   "+ 
				" join bo_eu_dnctt_contract c on c.id=b.contract_id    "+ 
				" LEFT   "+ 
				" join bo_eu_dnpro_project p on p.id=b.project_id   "+ 
				" LEFT   "+ 
				" join bo_eu_dnsdk_task t on t.id=b.task_id   "+ 
				" left   "+ 
				" join bo_eu_dncrm_sales_order so on b.opportunity_id=so.opportunity_id   "+
				" where " + 
				"  op.isend=1 and o.isend=1 AND op.id IN (" + ids + ")";
		System.out.print("SSSSQL:" + sql);
		List<RowMap> maps = DBSql.getMaps(sql);
		// No rows means the order or its lines did not pass the isend filter, so the user is told
		// to check approval.
		if (maps.size() == 0) {
			return fail("请检查采购订单是否未审批！");
		}
		ProcessInstance createBOProcessInstance = SDK.getProcessAPI()
				.createBOProcessInstance(IVTConstant.obj_3121af9039dc454aa776f9bdadf6b239, uc.getUID(), "");
		Set<String> set = new HashSet<>();
		List<BO> list = new ArrayList<BO>();
		// Collects the distinct non-blank purchase order numbers. Lines from orders PO-1 and PO-2
		// together give a set of two and are refused below.
		for (RowMap map : maps) {
			if (StringUtils.isNotBlank(map.getString("PURCHASE_ORDER_NO"))
					&& StringUtils.isNotBlank(map.getString("PURCHASE_ORDER_NO").trim())) {
				set.add(map.getString("PURCHASE_ORDER_NO"));
			}
		}
		// 只能接收同一个采购订单的采购项
		if (set.size() > 1) {
			System.out.println("setsetset:" + set);
			return fail("一次只能接收同一个采购订单的采购项");
		}
		for (RowMap orgMap : maps) {
			System.out.println("map:" + orgMap);
			// Keys are made upper case so the lookups below by QUANTITY, ID and other names match,
			// however the driver cases the column labels.
			Map<String, Object> map = convertKeysToUppercase(orgMap);
			Object purchaseQuantity = map.get("QUANTITY");
			System.out.println("purchaseQuantity:" + purchaseQuantity);
			// Lines with a missing, blank, zero or negative ordered quantity get no receipt sub
			// row.
			if (null == purchaseQuantity || StringUtils.isBlank(purchaseQuantity.toString())||Double.parseDouble(purchaseQuantity.toString())<=0) {
				// 采购数量为0时不做接收处理
				continue;
			}
			String unBack = "0";
			BO subBo = new BO();
			set.add(this.getString(map, "PURCHASE_ORDER_NO"));
			// Sums the quantity already received for this order line across all earlier receipts.
			RowMap rowMap = DBSql.getMap(
					"select ORDER_PRODUCT_ID,sum(QUANTITY_RECEIVED) QUANTITY_RECEIVED from BO_EU_DNIVT_RECEIVE WHERE  ORDER_PRODUCT_ID=? group by ORDER_PRODUCT_ID",
					new Object[] { this.getString(map, "ID") });
			if (null != rowMap) {
				// Backordered is ordered minus received so far: ordered 10 with 4 received gives
				// 6. With no earlier receipt, received is 0 and the full ordered quantity is
				// backordered.
				unBack = this.getUnBack(this.getString(map, "QUANTITY"), rowMap.getString("QUANTITY_RECEIVED"));
				if (Integer.valueOf(unBack) <= 0) {
				}
				subBo.set("QUANTITY_RECEIVED", rowMap.get("QUANTITY_RECEIVED"));
				subBo.set("QUANTITY_BACKORDERED", unBack);
			} else {
				subBo.set("QUANTITY_RECEIVED", 0);
				subBo.set("QUANTITY_BACKORDERED", map.get("QUANTITY"));
			}
			subBo.set("PRODUCT_NAME", map.get("PRODUCT_NAME"));
			subBo.set("IS_SERIALIZED", map.get("IS_SERIALIZED"));
			subBo.set("WAREHOUSE_ID", map.get("WAREHOUSE_ID"));
			subBo.set("ACCOUNT_NAME", map.get("ACCOUNT_NAME"));
			subBo.set("CONTRAC_PROJECT_TASK_NAME", map.get("CONTRAC_PROJECT_TASK_NAME"));
			subBo.set("QUANTITY", map.get("QUANTITY"));
			subBo.set("ON_HAND", map.get("ON_HAND"));
			subBo.set("PRODUCT_ID", map.get("PRODUCT_ID"));
			subBo.set("ORDER_PRODUCT_ID", map.get("ID"));
			// The quantity for this receipt starts at 0 and is filled in later on the form, for
			// example by the copydata action.
			subBo.set("NOW_COUNT", 0);
			subBo.set("CONTRACT_COST_ID", map.get("CONTRACT_COST_ID"));
			// 默认待接收
			subBo.set("STATUS", "待接收");
			subBo.setBindId(createBOProcessInstance.getId());
			list.add(subBo);
		}
		// An empty list means every selected line had no positive ordered quantity.
		if (list.size() == 0) {
			return fail("采购订单项都已经接收完毕");
		}
		// Header values come from the first row. The single-order check above makes all rows share
		// its purchase order number.
		RowMap rowMap = maps.get(0);
		// Looks up the order by purchase order number only to confirm it exists before anything is
		// written.
		BO detail = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_ORDER)
				.addQuery("PURCHASE_ORDER_NO=", rowMap.getString("purchase_order_no")).detail();
		if (null == detail) {
			return fail("未找到对应的订单");
		}
		BO bo = new BO();
		bo.setBindId(createBOProcessInstance.getId());
		bo.setId(UUIDGener.getUUID());
		bo.set("COMPANY", rowMap.getString("vendor"));
		bo.set("PURCHASE_ORDER_NO", rowMap.getString("purchase_order_no"));
		bo.set("SUBMIT_TIME", rowMap.get("CREATEDATE"));
		bo.set("VENDOR_INVOICE_NO", rowMap.get("VENDOR_INVOICE_NO"));
		bo.set("FREIGHT_COST", rowMap.get("FREIGHT_COST"));
		// The main record and its sub rows share the new instance's bind id, which links them on
		// the receipt form.
		SDK.getBOAPI().create(IVTConstant.BO_EU_DNIVT_RECEIVE_MAIN, bo, createBOProcessInstance, uc);
		SDK.getBOAPI().create(IVTConstant.BO_EU_DNIVT_RECEIVE_SUB, list, createBOProcessInstance, uc);
		String url = SDK.getFormAPI().getFormURL("", uc.getSessionId(), createBOProcessInstance.getId(), "", 1, "", "",
				"");
		url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
		return success(url);
	}

	// 将 RowMap 的键转换为大写的方法
	private static Map<String, Object> convertKeysToUppercase(RowMap originalMap) {
		Map<String, Object> newMap = new HashMap<>();

		// 处理 null 或空的 RowMap
		if (originalMap == null || originalMap.isEmpty()) {
			return newMap;
		}

		// 直接遍历 RowMap 的键值对
		Set<Map.Entry<String, Object>> entrySet = originalMap.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			String originalKey = entry.getKey();
			Object value = entry.getValue();

			// 转换键为大写（处理 null 键的情况）
			String upperKey = originalKey != null ? originalKey.toUpperCase() : null;
			// 将转换后的键值对放入新的 Map
			newMap.put(upperKey, value);
		}
		return newMap;
	}

	/**
	 * A missing or null value becomes "". Any other value is converted to text with TypeUtil.
	 */
	public String getString(Map<String, Object> map, String key) {
		Object value;
		return ((value = map.get(key)) == null ? "" : TypeUtil.convert(value, String.class));
	}

	/**
	 * A blank ordered quantity gives "0" and a blank received amount counts as 0. The result is
	 * the difference from BigDecimalUtil.sub and can be negative, for example ordered 5 and
	 * received 7.
	 */
	public String getUnBack(String quantity, String received) {
		if (StringUtils.isBlank(quantity)) {
			return "0";
		}
		if (StringUtils.isBlank(received)) {
			received = "0";
		}
		return BigDecimalUtil.sub(quantity, received);
	}

	// 转义拼入 SQL 字符串字面量的值
	private static String escapeSqlValue(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 将欠收数量复制为本次接收数量
	 * 
	 * @param bindId 接收流程实例ID
	 * @param uc
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.copydata")
	public String receiveorder(String bindId, UserContext uc) {
		List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_RECEIVE_SUB).bindId(bindId).list();
		for (BO bo : list) {
			bo.set("BEN_RECEIVE", bo.get("QUANTITY_BACKORDERED"));
			SDK.getBOAPI().update(IVTConstant.BO_EU_DNIVT_RECEIVE_SUB, bo);
		}
		return success("");
	}

	/**
	 * 重新下单
	 * 
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.purchaseorder")
	public String purchaseorder(String bindId, UserContext uc, String ids) {
		// The ids are bind ids of warehouse product forms, with one trailing separator dropped as
		// in the other list actions.
		ids = "'" + escapeSqlValue(ids.substring(0, ids.length() - 1)).replace(",", "','") + "'";
		List<BO> list = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT)
				.addQuery(" BINDID IN (" + ids + ")", null).list();
		ProcessInstance createBOProcessInstance = SDK.getProcessAPI()
				.createBOProcessInstance(IVTConstant.obj_795cb3601f3a4b919b5896cf5b076a3a, uc.getUID(), "");
		BO bo = new BO();
		bo.setId(UUIDGener.getUUID());
		bo.setBindId(createBOProcessInstance.getId());
		// The order header is created empty and only gets its id and bind id; the lines below
		// attach to it through the same instance.
		SDK.getBOAPI().create(IVTConstant.BO_EU_DNIVT_ORDER, bo, createBOProcessInstance, uc);
		for (BO productBo : list) {
			BO subBo = new BO();
			subBo.set("WAREHOUSE_ID", productBo.get("WAREHOUSE_ID"));
			subBo.set("PRODUCT_ID", productBo.get("PRODUCT_ID"));
			// Reorder quantity is maximum stock minus current stock, floored at zero. Maximum 50
			// and current 35 give 15; current 60 gives 0.
			double sub = BigDecimalUtil.sub(BigDecimalUtil.getDouble(productBo.getString("QUANTITY_MAXIMUM")),
					BigDecimalUtil.getDouble(productBo.getString("QUANTITY")));
			subBo.set("QUANTITY", sub > 0 ? sub : 0);
			subBo.setBindId(createBOProcessInstance.getId());
			SDK.getBOAPI().create(IVTConstant.BO_EU_DNIVT_ORDER_PRODUCT, subBo, createBOProcessInstance, uc);
		}
		// Starts the new order process before its form URL is built and returned.
		TaskInstance taskInst = SDK.getProcessAPI().start(createBOProcessInstance).fetchActiveTasks()
				.get(0);
		String url = SDK.getFormAPI().getFormURL("", uc.getSessionId(), createBOProcessInstance.getId(), "", 1, "", "",
				"");
		url = SDK.getPortalAPI().getPortalUrl() + "/r" + url.substring(1);
		return url;
	}

	/**
	 * 仓库产品删除 删除2张表-「仓库产品管理和仓库产品批次管理」,都为当前表单最新数据
	 * 
	 * @param uc
	 * @param bindId
	 * @return
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ivt.warehouse_product_del")
	public String warehouseProductDel(UserContext uc, String bindId) {
		if (org.apache.commons.lang3.StringUtils.isBlank(bindId)) {
			return fail("请选择要删除的行");
		}

		BO bo = SDK.getBOAPI().query(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT).bindId(bindId).detail();
		if (null == bo) {
			return fail("未找到对应的行");
		}

		// QUANTITY is compared as text with "0", so only a row whose quantity reads exactly "0"
		// can be deleted.
		if (!bo.getString("QUANTITY").equals("0")) {
			return fail("库存数量不为零，不能删除！");
		}

		Connection conn = null;
		try {
			// Auto-commit is switched off so that both record calls and both removals, all made on
			// this one connection, take effect together at commit.
			conn = DBSql.open();
			//开启手动提交事务
			conn.setAutoCommit(false);
			// The record calls run before the removals so the rows still exist when their changes
			// are logged, first for the product table and then for its lot table.
			recordFormChanges.deleteByBindidBeforeRecord(uc, IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT, bindId, "删除",
					conn);
			recordFormChanges.deleteByBindidBeforeRecord(uc, IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT, bindId,
					"删除", conn);

			// 删除唯一代码对应的整行
			SDK.getBOAPI().removeByBindId(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT, bindId, conn);
			SDK.getBOAPI().removeByBindId(IVTConstant.BO_EU_DNIVT_WAREHOUSE_PRODUCT_LOT, bindId, conn);
			//事务提交
			conn.commit();
		} catch (SQLException e) {
			// Any failure rolls back the whole transaction when the connection is still open, so
			// neither table is left half deleted. Errors during rollback itself are ignored, and
			// the user gets a generic failure message.
			e.printStackTrace();
			try {
				if (conn != null && !conn.isClosed()) {
					conn.rollback();  // 回滚前检查连接状态
				}
			} catch (SQLException ex) {
			}
			return fail("删除失败！");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (conn != null && !conn.isClosed()) {
					conn.rollback();
				}
			} catch (SQLException ex) {
			}
			return fail("删除失败！");
		} finally {
			// The connection is closed on every path, success or failure.
			if (conn != null) {
				DBSql.close(conn);
			}
		}

		return success("删除成功！");
	}

}
