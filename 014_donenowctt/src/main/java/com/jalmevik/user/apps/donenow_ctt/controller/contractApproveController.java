/*
 * Handles the approval and reversal of contract billing items, and generates and allocates
 * commission periods. The mapped endpoints either hand the work to the contractService singleton,
 * or read pending labor and expense rows themselves. For each pending row they resolve a tax
 * category (through the cost code), a tax region (through the account) and a rate, then create a
 * BO_EU_DNCRM_ACCOUNT_DEDUCTION record and stamp the source row with the approval date and user.
 * The revoke endpoints remove those deduction records and clear the stamps on one JDBC connection
 * with auto-commit off. The commission endpoints split a date range into periods anchored on the
 * start day of the month and insert one row per period, or one row per period per agent, into the
 * commission tables.
 */
package com.jalmevik.user.apps.donenow_ctt.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.Logger;
import com.jalmevik.user.apps.donenow_ctt.cttConstant;
import com.jalmevik.user.apps.donenow_ctt.service.contractService;

import dn.recordFormChanges;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; the only field is a static logger. Endpoints therefore share nothing
 * except the database, and any endpoint can be called in any order.
 */
@Controller
public class  contractApproveController  {
	
	/**
	 * Written to only by the three revoke endpoints, and only after the service reports success.
	 */
	private static final Logger contractLogger = SDK.getLogAPI().getLogger(contractApproveController.class);
	
	/** 审批新增收入 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_service")
	public ResponseObject approveService(UserContext uc,String approveDate,String approveIds) throws SQLException {
		    // 参数有效性校验
		    if (StringUtils.isBlank(approveDate) || StringUtils.isBlank(approveIds)) {
			    return ResponseObject.newErrResponse("参数错误");
		    }
		    // The service returns only a boolean, so any failure inside postRecurringServices
		    // reaches the caller as the same generic message, with no detail.
		    boolean result = contractService.getInstance().postRecurringServices(uc, approveDate, approveIds);
		    return result ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse("审批失败");
	}
	
	/** 审批里程碑 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_milestone")
	public ResponseObject approveMilestone(UserContext uc,String approveDate,String approveIds) throws SQLException {
		// 参数有效性校验
		if (StringUtils.isBlank(approveDate) || StringUtils.isBlank(approveIds)) {
			return ResponseObject.newErrResponse("参数错误");
		}
		// Same contract as approveService: both parameters must be non-blank, and the service
		// boolean decides between OK and the generic error.
		boolean result = contractService.getInstance().postMilestone(uc,approveDate,approveIds);
		return result ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse("审批失败");
	}
	
	/** 调整新增收入 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_updateExtendedPrice")
	public ResponseObject updateExtendedPrice(UserContext uc,Double periodPrice,String id, int type) throws SQLException {
		    // The subscription type has no handling here. Any type other than the two named
		    // constants also falls through to an OK response without touching data.
		    if(type == cttConstant.APPROVE_SUBSCRIPTIONS) {
		    	
		    }else if(type == cttConstant.APPROVE_RECURRING_SERVICES) {
		    	// The id is tried against three tables in a fixed order: contract, then service
		    	// adjustment, then service period. The first table that holds the id receives the
		    	// new price and the others are not checked. Only the adjusted column is written,
		    	// so restoreInitialPrice can copy the original back later.
		    	BO ccBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", id);
			    if(ccBO != null) {
			    	ccBO.set("ADJUST_SETUP_FEE",periodPrice);
			    	SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT", ccBO);
			    }else {
			    	BO ccsaBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST", id);
			    	if(ccsaBO != null) {
			    		ccsaBO.set("ADJUST_PRORATED_PRICE_CHANGE",periodPrice);
			    		SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST", ccsaBO);
			    	}else{
			    		// An id found in none of the three tables changes nothing, and the method
			    		// still returns OK.
			    		BO ccspBO = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", id);
			    		if(ccspBO != null) {
			    			ccspBO.set("PERIOD_ADJUSTED_PRICE",periodPrice);
					    	SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", ccspBO);
			    		}
			    	}
			    }
		    }
		    return ResponseObject.newOkResponse();
	}
	
	/** 还原新增收入 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_restoreInitialPrice")
	public ResponseObject restoreInitialPrice(UserContext uc,String ids,int type) throws SQLException {
		  if(type == cttConstant.APPROVE_SUBSCRIPTIONS) {
			
		  }else if(type == cttConstant.APPROVE_RECURRING_SERVICES) {
			  // ids is a comma-separated list and must not be null. Each id goes through the same
			  // three-table lookup order as updateExtendedPrice.
			  for(String id:ids.split(",")) {
				  BO ccBO =	SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT", id);
				  if(ccBO != null) {
					  // Copies the stored original into the adjusted column, undoing
					  // updateExtendedPrice: SETUP_FEE to ADJUST_SETUP_FEE, PRORATED_PRICE_CHANGE
					  // to ADJUST_PRORATED_PRICE_CHANGE, and PERIOD_PRICE to
					  // PERIOD_ADJUSTED_PRICE.
					  ccBO.set("ADJUST_SETUP_FEE",ccBO.get("SETUP_FEE"));
					  SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT", ccBO);
				  }else {
					  BO ccsaBO =	SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST", id);
					  if(ccsaBO != null) {
						  ccsaBO.set("ADJUST_PRORATED_PRICE_CHANGE",ccsaBO.get("PRORATED_PRICE_CHANGE"));
						  SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_ADJUST", ccsaBO);
					  }else {
						  BO ccspBO =	SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", id);
						  if(ccspBO != null) {
							  ccspBO.set("PERIOD_ADJUSTED_PRICE",ccspBO.get("PERIOD_PRICE"));
							  SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_SERVICE_PERIOD", ccspBO);
						  }
					  }
				  }
			 }
		  }
		  
		return ResponseObject.newOkResponse();
	}
	
	/** 资费审批*/
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_cost")
	public ResponseObject cost(UserContext uc,String approveDate,String approveIds) throws SQLException {
		// Blank parameters are passed to postCost unchanged, so any validation of them happens
		// inside the service.
		boolean result = contractService.getInstance().postCost(uc,approveDate,approveIds);
		return result ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse("审批失败");
	}
	
	/** 撤销定期服务 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.revoke_recurring_services")
	public ResponseObject revokeRecurringServices(UserContext uc,String ids) throws SQLException {
		// The service reports failure as a message string. A blank or null result means success,
		// and any other text is returned to the caller as the error.
		String result = contractService.getInstance().revokeRecurringServices(uc,ids);
		if(StringUtils.isNotBlank(result)) {
			return ResponseObject.newErrResponse(result);
		}
		contractLogger.info("撤销定期服务成功");
		return ResponseObject.newOkResponse();
	}
	
	/** 撤销里程碑 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.revoke_milestones")
	public ResponseObject revokeMilestones(UserContext uc,String ids) throws SQLException {
		// Follows the same convention as revokeRecurringServices: a non-blank string from the
		// service is the error message.
		String result = contractService.getInstance().revokeMilestones(uc,ids);
		if(StringUtils.isNotBlank(result)) {
			return ResponseObject.newErrResponse(result);
		}
		contractLogger.info("撤销里程碑成功");
		return ResponseObject.newOkResponse();
	}
	

	/** 撤销资费审批 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.revoke_cost")
	public ResponseObject revokeCost(UserContext uc,String ids) throws SQLException {
		// Follows the same convention again: an empty result from revokeCost means the cost
		// approvals were revoked.
		String result = contractService.getInstance().revokeCost(uc,ids);
		if(StringUtils.isNotBlank(result)) {
			return ResponseObject.newErrResponse(result);
		}
		contractLogger.info("撤销合同成本成功");
		return ResponseObject.newOkResponse();
	}
	
	 
	/** 修正合同税率/项目税率 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.modify_taxRate")
	public ResponseObject modifyTaxRate(UserContext uc,String id) throws SQLException {
		// The id must name an existing deduction record, because the getters below are called on
		// the loaded object without a null check.
		BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION",id);
		
		String account_id = bo.getString("ACCOUNT_ID");
		String extended_price = bo.getString("EXTENDED_PRICE");//合同金额
		
		String tax_category_id = bo.getString("TAX_CATEGORY_ID");
		String effective_tax_rate = bo.getString("EFFECTIVE_TAX_RATE");
		String tax_dollars = bo.getString("TAX_DOLLARS");
		
		// Lists every tax category configured for the account's tax region, each with its total
		// effective rate. The client can use it to recompute tax when the category changes.
		List<RowMap> effectiveTaxRateList = DBSql.getMaps("select tax_cate_id as taxCateId,total_effective_tax_rate as effectiveTaxRate"
				+" from bo_eu_dnd_tax_region_cate where tax_region_id IN (select tax_region_id from bo_eu_dncrm_account where id=?)"
				,new Object[] {account_id});
		// General table 44 supplies category names. Only open entries of the caller's company are
		// kept, and only categories that also appear in the account's tax region, so this list and
		// the rate list describe the same categories.
		List<RowMap> taxCateList = DBSql.getMaps("SELECT oid,NAME FROM bo_eu_dnd_general WHERE general_table_id=44 AND CLOSED=0 AND ORGID=?"+
				" AND oid in(select tax_cate_id from bo_eu_dnd_tax_region_cate where tax_region_id in (select tax_region_id from bo_eu_dncrm_account where id=?))"
				,new Object[] {uc.getCompanyModel().getId(),account_id});
		
		// Returns the current category, rate, tax amount and price next to both lists. The keys
		// match the parameter names that modifyTaxRateSave accepts.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("taxCateList", taxCateList);//税种
		map.put("effectiveTaxRateList", effectiveTaxRateList);
		map.put("taxCateId", tax_category_id);
		map.put("effectiveTaxRate", effective_tax_rate);
		map.put("taxDollars",tax_dollars);
		map.put("extendedPrice", extended_price);
	    ResponseObject responseObject = ResponseObject.newOkResponse();
	    responseObject.setData(map);
		return responseObject;
	}
	
	
	/** 保存税率税种变更 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.modify_taxRate_save")
	public ResponseObject modifyTaxRateSave(UserContext uc,String id,String taxCateId,String effectiveTaxRate,String taxDollars) throws SQLException {
		// Rate and tax amount are stored exactly as sent; nothing here recomputes TAX_DOLLARS from
		// the price. Keeping the three values consistent is left to the caller.
		BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION",id);
		bo.set("TAX_CATEGORY_ID",taxCateId);
		// The category name is denormalised onto the record so that it can be shown without a
		// join. This lookup is not limited to the caller's company.
		bo.set("tax_category_name",DBSql.getString("SELECT NAME FROM bo_eu_dnd_general WHERE general_table_id=44 AND oid=?", new Object[] {taxCateId}));
		bo.set("EFFECTIVE_TAX_RATE",effectiveTaxRate);
		bo.set("TAX_DOLLARS",taxDollars);

		SDK.getBOAPI().update("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo);
		return ResponseObject.newOkResponse();
	}
	    
	/** 审批提交工时 */ 
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_labor")
	public ResponseObject laborApprove(UserContext uc,String approveDate,String approveIds) {
		// Builds one placeholder per id. For example, "a,b,c" gives "IN(?,?,?)" after the trailing
		// comma is cut off. An empty string still splits into one empty id, so the SQL stays
		// valid.
		String[] IdArr = approveIds.split(",");
		String sql = "SELECT * FROM VIEW_EU_DNV_PENDING_LABOR WHERE ID IN(";
		for(int i=0;IdArr.length>i;i++) {sql+="?,";}
		sql = sql.substring(0,sql.length()-1)+")";
		List<RowMap> list =  DBSql.getMaps(sql,Arrays.stream(IdArr).toArray());
		
		String ORGID = uc.getCompanyModel().getId();
		// The approval date is parsed once, and every deduction created in this call gets the same
		// posted date.
		LocalDate thisDate = contractService.getLocalDate(approveDate);
		
		for(RowMap thisWorkEntry:list) {
			for(String key:thisWorkEntry.keySet()) {
				// Adds an upper-case copy of each column and turns nulls into empty strings. The
				// upper-case getString calls below then work whatever case the view returns, and
				// return "" instead of null.
				thisWorkEntry.put(key.toUpperCase(), thisWorkEntry.get(key)==null?"":thisWorkEntry.get(key));
			}
			
			// The stored work entry is loaded here for two reasons: it supplies the cost code, and
			// it is the object stamped and updated at the end of the loop.
			BO oldEntry = SDK.getBOAPI().get("BO_EU_DNSDK_WORK_ENTRY", thisWorkEntry.getString("ID"));
			String COST_CODE_ID = oldEntry.getString("COST_CODE_ID");
			System.out.println("COST_CODE_ID:"+COST_CODE_ID);
			RowMap thisTaxCate = null;
			// Tax category path: entry cost code, then the code's TAX_CATEGORY_ID, then the
			// general row within the caller's company. A break at any step leaves the category
			// null.
			if(StringUtils.isNotBlank(COST_CODE_ID)) {
				RowMap costCode = DBSql.getMap("SELECT * FROM BO_EU_DND_COST_CODE WHERE OID=? AND ORGID=?", new Object[] {COST_CODE_ID,ORGID});
				if(costCode != null && StringUtils.isNotBlank(costCode.getString("TAX_CATEGORY_ID"))) {
					thisTaxCate = DBSql.getMap("SELECT * FROM BO_EU_DND_GENERAL WHERE OID=?  AND ORGID=?", new Object[] {costCode.getString("TAX_CATEGORY_ID"),ORGID});
				}
			}
	
			System.out.println("TAX_CATEGORY_ID:"+(thisTaxCate==null?null:thisTaxCate.getString("OID")));
			
			// The rate stays 0 unless both category and region resolve and a region-category row
			// exists for this company.
			Double tax_rate = 0.00;
			RowMap thisTaxRegion = null;
			// The tax region comes from the account named on the pending row and is looked up in
			// the general table within the caller's company.
			RowMap thisAccount = DBSql.getMap("SELECT * FROM BO_EU_DNCRM_ACCOUNT WHERE ID=?", new Object[] {thisWorkEntry.getString("ACCOUNT_ID")});
			if(thisAccount != null && StringUtils.isNotBlank(thisAccount.getString("TAX_REGION_ID"))) {
				thisTaxRegion = DBSql.getMap("SELECT * FROM BO_EU_DND_GENERAL WHERE OID=? AND ORGID=?", new Object[] {thisAccount.getString("TAX_REGION_ID"),ORGID});
			}
			System.out.println("TAX_REGION_ID:"+(thisTaxRegion==null?null:thisTaxRegion.getString("OID")));
			
			if(thisTaxCate != null && thisTaxRegion != null) {
				RowMap thisTax = DBSql.getMap("SELECT * FROM BO_EU_DND_TAX_REGION_CATE WHERE TAX_REGION_ID=? AND TAX_CATE_ID=? AND ORGID=?"
						, new Object[] {thisTaxRegion.getString("OID"),thisTaxCate.getString("OID"),ORGID});
				if(thisTax!=null) {
					tax_rate = thisTax.getDouble("TOTAL_EFFECTIVE_TAX_RATE");
				}
				
			}
			
			// The multiplier is the contract's rate row for this role if one exists, otherwise the
			// role's HOURLY_FACTOR, and otherwise 0. It is recorded on the deduction but not used
			// in the price here.
			Double block_hour_multiplier = 0.00;
			RowMap thisConRole = DBSql.getMap("SELECT * FROM BO_EU_DNCTT_CONTRACT_RATE WHERE CONTRACT_ID=? AND ROLE_ID=?"
					, new Object[] {thisWorkEntry.getString("CONTRACT_ID"),thisWorkEntry.getString("ROLE_ID")});
			if(thisConRole != null) {
				block_hour_multiplier = thisConRole.getDouble("BLOCK_HOUR_MULTIPLIER");
			} else {
				RowMap thisRole = DBSql.getMap("SELECT * FROM BO_EU_DNSYS_ROLE WHERE ID=?",new Object[] {thisWorkEntry.getString("ROLE_ID")});
				if(thisRole != null) {
					block_hour_multiplier = thisRole.getDouble("HOURLY_FACTOR");
				}
			}
			
			BO thisDed = new BO();
			thisDed.set("TYPE_ID", "1318");
			thisDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
			thisDed.set("POSTED_DATE",thisDate);
			thisDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
			// The price is the view's DOLLARS column taken as is; no rate or multiplier is applied
			// in this method.
			thisDed.set("EXTENDED_PRICE", thisWorkEntry.getDouble("DOLLARS"));
			thisDed.set("ACCOUNT_ID", thisWorkEntry.getString("ACCOUNT_ID"));
			thisDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
			thisDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
			thisDed.set("BILL_ACCOUNT_ID", thisWorkEntry.getString("BILL_ACCOUNT_ID"));
			thisDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
			thisDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
			thisDed.set("EFFECTIVE_TAX_RATE", tax_rate);
			thisDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
			thisDed.set("QUANTITY", thisWorkEntry.get("QUANTITY"));
			thisDed.set("RATE", thisWorkEntry.get("RATE"));
			thisDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
			thisDed.set("EXTENDED_COST",thisWorkEntry.get("COST"));
			if(thisTaxCate != null) {
				thisDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
			}
			
			// The price is treated as tax-inclusive, so tax = price × (1 − 1/(1+rate)). For
			// example, 106 at 0.06 gives 106 × 0.0566 ≈ 6.00. The parenthesised test is false only
			// for a non-null exempt account, so a row with no account is still taxed when the rate
			// is above 0.
			if((thisAccount!=null && thisAccount.getString("IS_TAX_EXEMPT").equals("1"))==false && tax_rate > 0) {
				thisDed.set("TAX_DOLLARS", thisWorkEntry.getDouble("DOLLARS") * (1-(1/(1+tax_rate))));
			}
			
			// With no bill-to account on the pending row, the deduction is billed to its own
			// account.
			if(StringUtils.isBlank(thisDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisDed.getString("ACCOUNT_ID"))) {
				thisDed.set("BILL_ACCOUNT_ID", thisDed.get("ACCOUNT_ID"));
			}
			// The change is logged before the record is created, with the same label used for the
			// work entry update below.
			recordFormChanges.record(uc, thisDed,"审批提交工时");
			SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisDed, uc);
			
			
			// Marks the entry as approved. revokeLabor clears exactly these two fields when the
			// deduction is removed.
			oldEntry.set("APPROVE_AND_POST_DATE", thisDate);
			oldEntry.set("APPROVE_AND_POST_USER_ID", uc.getUID());
			recordFormChanges.record(uc, oldEntry,"审批提交工时");
			SDK.getBOAPI().update("BO_EU_DNSDK_WORK_ENTRY", oldEntry);
		}
		
		return ResponseObject.newOkResponse();
	}
	
	/**
	 * Alternative labor approval that prices the work itself instead of using the view's DOLLARS.
	 * It resolves the contract and account, gets a labor rate from the database function, and then
	 * picks one path. Entries inside the contract dates on a type 1203 contract are charged
	 * against the contract's active blocks. Entries with a zero rate on type 1203 or 1202 get a
	 * zero-price record. All other entries get one hourly deduction. Every entry is stamped as
	 * approved at the end.
	 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_labor2")
	public ResponseObject laborApprove2(UserContext uc,String approveDate,String approveIds) {
		// Builds the IN clause the same way as laborApprove: one placeholder per comma-separated
		// id.
		String[] IdArr = approveIds.split(",");
		String sql = "SELECT * FROM VIEW_EU_DNV_PENDING_LABOR WHERE ID IN(";
		for(int i=0;IdArr.length>i;i++) {sql+="?,";}
		sql = sql.substring(0,sql.length()-1)+")";
		List<RowMap> list = DBSql.getMaps(sql,Arrays.stream(IdArr).toArray());
		
		String ORGID = uc.getCompanyModel().getId();
		
		for(RowMap rowMap:list) {
			// The case-tolerant getString helper is used because the view's column case is not
			// normalised in this method.
			String COST_CODE_ID = getString(rowMap, "COST_CODE_ID");
			RowMap thisTaxCate = null;
			if(StringUtils.isNotBlank(COST_CODE_ID)) {
				RowMap costCode = DBSql.getMap("SELECT * FROM BO_EU_DND_COST_CODE WHERE OID=? AND ORGID=?", new Object[] {COST_CODE_ID,ORGID});
				if(costCode != null && StringUtils.isNotBlank(costCode.getString("TAX_CATEGORY_ID"))) {
					thisTaxCate = DBSql.getMap("SELECT * FROM BO_EU_DND_GENERAL WHERE OID=?  AND ORGID=?", new Object[] {costCode.getString("TAX_CATEGORY_ID"),ORGID});
				}
			}
			
			RowMap thisContract = null;
			RowMap thisAccount = null;
			// The account starts as the contract's account. The task lookup below runs later, so
			// the task's account replaces it whenever both exist.
			String CONTRRACT_ID = getString(rowMap, "CONTRACT_ID");
			if(StringUtils.isNotBlank(CONTRRACT_ID)) {
				thisContract = DBSql.getMap("SELECT * FROM BO_EU_DNCTT_CONTRACT WHERE ID=?", new Object[] {CONTRRACT_ID});
				RowMap thatAccount = DBSql.getMap("SELECT * FROM BO_EU_DNCRM_ACCOUNT WHERE ID IN (SELECT ACCOUNT_ID FROM BO_EU_DNCTT_CONTRACT WHERE ID=?)", new Object[] {CONTRRACT_ID});
				if(thatAccount!=null) {
					thisAccount = thatAccount;
				}
			}
			
			RowMap thisTaxRegion = null;
			Double tax_rate = 0.00;
			String TASK_ID = rowMap.getString("TASK_ID");
			if(StringUtils.isNotBlank(TASK_ID)) {
				RowMap thatAccount = DBSql.getMap("SELECT * FROM BO_EU_DNCRM_ACCOUNT WHERE ID IN (SELECT ACCOUNT_ID FROM BO_EU_DNSDK_TASK WHERE ID=?)", new Object[] {TASK_ID});
				if(thatAccount!=null) {
					thisAccount = thatAccount;
				}
			}
			
			// When there is no contract, the literal string "null" stands in for the id. It is
			// used only in the notify-rule query.
			String thisContractId = (thisContract == null)? "null":thisContract.getString("ID");
			String ROLE_ID = rowMap.getString("ROLE_ID");
			Double laborRate = 0.00;
			// Any failure inside the rate function is printed and swallowed, and the rate stays 0.
			// A missing row or blank value also gives 0 through queryDouble. Both cases lead to
			// the zero-rate paths below.
			try {
				laborRate = queryDouble("SELECT f_get_labor_rate(?,?,?,?) as laborRate"
						, new Object[] {thisContract == null ? null : thisContract.getString("ID"), COST_CODE_ID, ROLE_ID, ORGID}, "laborRate");
			}catch(Exception e) {
				System.out.println("获取费率异常"+e.getMessage());
			}
			
			// The tax region is taken from whichever account was resolved last, task before
			// contract.
			if(thisAccount!=null&&StringUtils.isNotBlank(thisAccount.getString("TAX_REGION_ID"))) {
				thisTaxRegion = DBSql.getMap("SELECT * FROM BO_EU_DND_GENERAL WHERE OID=? AND ORGID=?", new Object[] {thisAccount.getString("TAX_REGION_ID"),ORGID});
			}
			if(thisTaxCate != null && thisTaxRegion != null) {
				RowMap thisTax = DBSql.getMap("SELECT * FROM BO_EU_DND_TAX_REGION_CATE WHERE TAX_REGION_ID=? AND TAX_CATE_ID=? AND ORGID=?"
						, new Object[] {thisTaxRegion.getString("OID"),thisTaxCate.getString("OID"),ORGID});
				if(thisTax!=null) {
					tax_rate = thisTax.getDouble("TOTAL_EFFECTIVE_TAX_RATE");
				}
			}
			
			LocalDate thisDate = contractService.getLocalDate(approveDate);
		
			// The multiplier is computed only when both a contract and a role are present;
			// otherwise it stays 0, which makes the hourly price below 0 as well.
			Double block_hour_multiplier = 0.00;
			if(thisContract != null && StringUtils.isNotBlank(ROLE_ID)) {
				RowMap thisConRole = DBSql.getMap("SELECT * FROM BO_EU_DNCTT_CONTRACT_RATE WHERE CONTRACT_ID=? AND ROLE_ID=?"
						, new Object[] {thisContract.getString("ID"),ROLE_ID});
				if(thisConRole != null) {
					block_hour_multiplier = thisConRole.getDouble("BLOCK_HOUR_MULTIPLIER");
				} else {
					RowMap thisRole = DBSql.getMap("SELECT * FROM BO_EU_DNSYS_ROLE WHERE ID=?",new Object[] {ROLE_ID});
					if(thisRole != null) {
						block_hour_multiplier = thisRole.getDouble("HOURLY_FACTOR");
					}
				}
			}
			
			
			
			// block holds only blocks with a positive remaining amount, while blockRate holds
			// every matched block. Both are HashMaps, so blocks are consumed in the map's
			// iteration order, not in date order.
			Map<String,Double> block = new HashMap<String,Double>();//合同块id--使用金额
			Map<String,Double> blockRate = new HashMap<String,Double>();//合同块id--费率
			// Reloads the full work entry from its table, because the pending view row may not
			// carry fields such as START_TIME, IS_BILLABLE or HOURS_BILLED_DEDUCTION.
			RowMap thisWorkEntry = DBSql.getMap("select * from BO_EU_DNSDK_WORK_ENTRY where ID=?", new Object[] {getString(rowMap, "ID")});
			LocalDate thisEntryDate = contractService.getLocalDate(getString(thisWorkEntry,"START_TIME"));//工时开始日期
			// When START_TIME is blank, the end date is set to the start value instead of parsing
			// END_TIME.
			LocalDate thisEntryEndDate =StringUtils.isBlank(getString(thisWorkEntry,"START_TIME"))?thisEntryDate: contractService.getLocalDate(getString(thisWorkEntry,"END_TIME"));//工时结束日期
			// Contract dates are java.util.Date values and are converted to LocalDate in the JVM's
			// default time zone before they are compared with the entry dates.
			LocalDate thisContractStartDate = thisContract==null?null:thisContract.getDate("START_DATE").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();//合同开始日期
			LocalDate thisContractEndDate = thisContract==null?null:thisContract.getDate("END_DATE").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();//合同结束日期
			// Hours come from the deduction override when it is filled in, otherwise from
			// HOURS_BILLED.
			Double totalHours = StringUtils.isBlank(thisWorkEntry.getString("HOURS_BILLED_DEDUCTION"))?thisWorkEntry.getDouble("HOURS_BILLED"):thisWorkEntry.getDouble("HOURS_BILLED_DEDUCTION");
			// The entry must lie wholly inside the contract. For example, a contract from
			// 2024-01-01 to 2024-12-31 admits an entry from 2024-03-05 to 2024-03-06, but not one
			// ending 2025-01-02; that entry goes to the hourly posting at the end.
			if(thisContract!=null && thisEntryDate!=null && thisContractStartDate.compareTo(thisEntryDate)<=0 && thisContractEndDate.compareTo(thisEntryEndDate)>=0 ) {
				// Despite its name, endDate is the entry's start date. Both block-query bounds
				// therefore use that single day, and only blocks whose range covers it match.
				String endDate = thisEntryDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
				Double totalMoney = StringUtils.isBlank(thisWorkEntry.getString("HOURS_BILLED_DEDUCTION"))?thisWorkEntry.getDouble("HOURS_BILLED"):thisWorkEntry.getDouble("HOURS_BILLED_DEDUCTION");//工时金额
				// The work value is hours times a rate: the override rate when one is set,
				// otherwise the labor rate. For example, 3 hours at 100 gives 300.
				totalMoney = totalMoney*(StringUtils.isBlank(thisWorkEntry.getString("HOURS_RATE_DEDUCTION"))?laborRate:thisWorkEntry.getDouble("HOURS_RATE_DEDUCTION"));
				if(laborRate!=null && !(laborRate<=0)) {
					if(thisContract!=null && thisContract.getString("TYPE_ID").equals("1203")) {
						// For each active block covering the day, the query computes round(block
						// rate / laborRate − deductions already posted against that block, 2) and
						// sums the results. Multiplying by laborRate converts the sum back into
						// money. For example, a block rate of 1000 with a labor rate of 100 and 4
						// already posted gives round(10 − 4, 2) = 6, then 600.
						Double extended_price = queryDouble("SELECT sum(round(b.rate/? - ifnull((SELECT sum(extended_price)FROM bo_eu_dncrm_account_deduction WHERE contract_block_id = b.id ),0),2)) AS RATE FROM bo_eu_dnctt_contract_block b WHERE b.contract_id=? and b.status_id=1 and b.start_date <=? and b.end_date >=?"
								, new Object[] {laborRate, thisContract.getString("ID"), thisEntryDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), endDate}, "RATE");
						extended_price = extended_price*laborRate;//折算后的金额
						// Runs the same expression once per block, so each block's remaining
						// amount can be consumed and closed on its own.
						List<RowMap> block_hours =  DBSql.getMaps("SELECT b.ID,(round(b.rate/? - ifnull((SELECT sum(extended_price)FROM bo_eu_dncrm_account_deduction WHERE contract_block_id = b.id ),0),2)) AS RATE FROM bo_eu_dnctt_contract_block b WHERE b.contract_id=? and b.status_id=1 and b.start_date <=? and b.end_date >=?"
								,new Object[] {laborRate, thisContract.getString("ID"), thisEntryDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), endDate});
						for(RowMap block_hour:block_hours){
							if(block_hour.get("RATE")!=null && block_hour.getDouble("RATE")>0) {
								block.put(block_hour.getString("ID"), block_hour.getDouble("RATE"));
							}
							blockRate.put(block_hour.getString("ID"), block_hour.getDouble("RATE"));
						}
						// This branch runs when the work fits within the blocks' remaining total;
						// otherwise the notify-rule branch below runs.
						if(totalMoney==null || totalMoney<=extended_price) {//判断工时是否超过剩余买的时间金额
							if(totalMoney!=null) {
								Double extend = 0.00;
								for(String key:block.keySet()) {
									extend +=block.get(key);
									// extend is the running total of remaining amounts. For
									// example, with blocks of 6 and 5 and work of 8, the first
									// block (running total 6) is posted in full and closed. The
									// second (running total 11) exceeds 8, so it goes to the
									// partial branch.
									if(extend<=totalMoney) {//工时金额有可能占两个时间块
										BO thisBlockDed = new BO();
										thisBlockDed.set("TYPE_ID", "1318");
										thisBlockDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
										thisBlockDed.set("POSTED_DATE", thisDate);
										thisBlockDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
										thisBlockDed.set("EXTENDED_PRICE", block.get(key));
										thisBlockDed.set("ACCOUNT_ID", thisWorkEntry.getString("ACCOUNT_ID"));
										thisBlockDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
										thisBlockDed.set("BILL_CREATE_USER_ID", thisWorkEntry.getString("CREATEUSER"));
										thisBlockDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
										thisBlockDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
										thisBlockDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
										thisBlockDed.set("EFFECTIVE_TAX_RATE", tax_rate);
										thisBlockDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
										thisBlockDed.set("QUANTITY",totalHours);//工时
										thisBlockDed.set("RATE", blockRate.get(key));
										thisBlockDed.set("CONTRACT_BLOCK_ID",key);//合同块id
										thisBlockDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
										thisBlockDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
										if(thisTaxCate != null) {
											thisBlockDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
										}
										// Non-billable entries keep the record but have the price
										// forced to 0. This happens after EXTENDED_PRICE was set,
										// so it overrides it.
										if(thisWorkEntry.getString("IS_BILLABLE").equals("0")) {
											thisBlockDed.set("EXTENDED_PRICE", 0);
										}
										// Tax is based on HOURS_BILLED × laborRate, not on this
										// block's amount. The account must have resolved here,
										// because it is dereferenced without a null check.
										if(thisAccount.getString("IS_TAX_EXEMPT").equals("1")==false) {
											thisBlockDed.set("TAX_DOLLARS", thisWorkEntry.getDouble("HOURS_BILLED")*laborRate * (1-(1/(1+tax_rate))));
										}
										if(StringUtils.isBlank(thisBlockDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisBlockDed.getString("ACCOUNT_ID"))) {
											thisBlockDed.set("BILL_ACCOUNT_ID", thisBlockDed.get("ACCOUNT_ID"));
										}
										recordFormChanges.record(uc, thisBlockDed,"审批提交工时");
										SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisBlockDed, uc);
										
										// A block used up in full is set to status 0, which takes
										// it out of the status_id=1 filter of later block queries.
										BO thisBlock = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_BLOCK",key);
										if(thisBlock!=null) {
											thisBlock.set("STATUS_ID", 0);//修改合同块状态
											recordFormChanges.record(uc, thisBlock,"修改预付费信息");
											SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_BLOCK", thisBlock);
										}
										// 工时金额正好用完则结束
										if(extend.doubleValue()==totalMoney.doubleValue()) {
											break;
										}
										
									}else {
										// Partial use of the last needed block. The block is not
										// closed, no TAX_DOLLARS is set, and the loop ends after
										// this record.
										BO thisBlockDed = new BO();
										thisBlockDed.set("TYPE_ID", "1318");
										thisBlockDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
										thisBlockDed.set("POSTED_DATE", thisDate);
										thisBlockDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
										thisBlockDed.set("EXTENDED_PRICE", block.get(key));
										thisBlockDed.set("ACCOUNT_ID", thisWorkEntry.getString("ACCOUNT_ID"));
										thisBlockDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
										thisBlockDed.set("BILL_CREATE_USER_ID", thisWorkEntry.getString("CREATEUSER"));
										thisBlockDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
										thisBlockDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
										thisBlockDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
										thisBlockDed.set("EFFECTIVE_TAX_RATE", tax_rate);
										thisBlockDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
										thisBlockDed.set("QUANTITY",totalHours);//工时
										thisBlockDed.set("RATE", blockRate.get(key));
										thisBlockDed.set("CONTRACT_BLOCK_ID",key);//合同块id
										thisBlockDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
										thisBlockDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
										if(thisTaxCate != null) {
											thisBlockDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
										}
										// Continuing the example: 5 − (11 − 8) = 2, the part of
										// the second block still needed. This goes into the
										// lower-case key, while EXTENDED_PRICE was set to the
										// block's full remaining amount.
										thisBlockDed.set("extended_price", block.get(key)-(extend-totalMoney));
										if(thisWorkEntry.getString("IS_BILLABLE").equals("0")) {
											thisBlockDed.set("EXTENDED_PRICE", 0);
										}
										
										if(StringUtils.isBlank(thisBlockDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisBlockDed.getString("ACCOUNT_ID"))) {
											thisBlockDed.set("BILL_ACCOUNT_ID", thisBlockDed.get("ACCOUNT_ID"));
										}
										recordFormChanges.record(uc, thisBlockDed,"审批提交工时");
										SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisBlockDed, uc);
										break;
									}
								}
							}else{//工时金额为空
								// Without a work value, the record carries hours, rate and cost
								// but no EXTENDED_PRICE, unless the non-billable rule sets it to
								// 0.
								BO thisBlockDed = new BO();
								thisBlockDed.set("TYPE_ID", "1318");
								thisBlockDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
								thisBlockDed.set("POSTED_DATE", thisDate);
								thisBlockDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
								thisBlockDed.set("ACCOUNT_ID", thisWorkEntry.getString("ACCOUNT_ID"));
								thisBlockDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
								thisBlockDed.set("BILL_CREATE_USER_ID", thisWorkEntry.getString("CREATEUSER"));
								thisBlockDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
								thisBlockDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
								thisBlockDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
								thisBlockDed.set("EFFECTIVE_TAX_RATE", tax_rate);
								thisBlockDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
								thisBlockDed.set("QUANTITY",totalHours);//工时
								thisBlockDed.set("RATE", thisWorkEntry.get("HOURS_RATE_DEDUCTION")!=null?thisWorkEntry.get("HOURS_RATE_DEDUCTION"):laborRate);
								thisBlockDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
								thisBlockDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
								if(thisTaxCate != null) {
									thisBlockDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
								}
								if(thisWorkEntry.getString("IS_BILLABLE").equals("0")) {
									thisBlockDed.set("EXTENDED_PRICE", 0);
								}
								
								if(StringUtils.isBlank(thisBlockDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisBlockDed.getString("ACCOUNT_ID"))) {
									thisBlockDed.set("BILL_ACCOUNT_ID", thisBlockDed.get("ACCOUNT_ID"));
								}
								recordFormChanges.record(uc, thisBlockDed,"审批提交工时");
								SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisBlockDed, uc);
							}
						}else{
							// The work exceeds the blocks' balance. A contract notify rule with a
							// positive RATE decides between using up every block and posting a
							// single hourly deduction.
							RowMap ccnr = DBSql.getMap("select * from BO_EU_DNCTT_CONTRACT_NOTIFY_RULE where contract_id=?",new Object[] {thisContractId});
							if(ccnr!=null&&ccnr.get("RATE")!=null&&ccnr.getDouble("RATE")>0) {
								Double extend = 0.00;
								// Every positive block is posted in full and closed, whatever the
								// work value. The loop stops only when all blocks are used.
								for(String key:block.keySet()) {
									extend+=block.get(key);
									BO thisBlockDed = new BO();
									thisBlockDed.set("TYPE_ID", "1318");
									thisBlockDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
									thisBlockDed.set("POSTED_DATE", thisDate);
									thisBlockDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
									thisBlockDed.set("EXTENDED_PRICE", block.get(key));
									thisBlockDed.set("ACCOUNT_ID", thisWorkEntry.getString("ACCOUNT_ID"));
									thisBlockDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
									thisBlockDed.set("BILL_CREATE_USER_ID", thisWorkEntry.getString("CREATEUSER"));
									thisBlockDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
									thisBlockDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
									thisBlockDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
									thisBlockDed.set("EFFECTIVE_TAX_RATE", tax_rate);
									thisBlockDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
									thisBlockDed.set("QUANTITY",totalHours);//工时
									thisBlockDed.set("RATE", blockRate.get(key));
									thisBlockDed.set("CONTRACT_BLOCK_ID",key);//合同块id
									thisBlockDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
									thisBlockDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
									if(thisTaxCate != null) {
										thisBlockDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
									}
									
									if(thisWorkEntry.getString("IS_BILLABLE").equals("0")) {
										thisBlockDed.set("EXTENDED_PRICE", 0);
									}
									
									if(thisAccount.getString("IS_TAX_EXEMPT").equals("1")==false) {
										thisBlockDed.set("TAX_DOLLARS", thisWorkEntry.getDouble("HOURS_BILLED")*laborRate * (1-(1/(1+tax_rate))));
									}
									
									if(StringUtils.isBlank(thisBlockDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisBlockDed.getString("ACCOUNT_ID"))) {
										thisBlockDed.set("BILL_ACCOUNT_ID", thisBlockDed.get("ACCOUNT_ID"));
									}
									recordFormChanges.record(uc, thisBlockDed,"审批提交工时");
									SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisBlockDed, uc);
									
									BO thisBlock = SDK.getBOAPI().get("BO_EU_DNCTT_CONTRACT_BLOCK",key);
									if(thisBlock!=null) {
										thisBlock.set("STATUS_ID", 0);//修改合同块状态
										recordFormChanges.record(uc, thisBlock,"修改合同成本预付时间或费用");
										SDK.getBOAPI().update("BO_EU_DNCTT_CONTRACT_BLOCK", thisBlock);
									}
								}
								
								if((extend-totalMoney)<=0) {//判断工时是否超过合同买的时间
									System.out.println("合同金额不足");
									System.out.println("后面怎么处理。。。。。。。。");
								}
							}else {
								
								// Without a usable notify rule, the whole entry is billed hourly:
								// HOURS_BILLED × laborRate × multiplier. The account id comes from
								// the resolved account, which must not be null here.
								BO thisDed = new BO();
								thisDed.set("TYPE_ID", "1318");
								thisDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
								thisDed.set("POSTED_DATE", thisDate);
								thisDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
								thisDed.set("EXTENDED_PRICE", thisWorkEntry.getDouble("HOURS_BILLED")*laborRate*block_hour_multiplier);
								thisDed.set("ACCOUNT_ID", thisAccount.getString("ID"));
								thisDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
								thisDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
								thisDed.set("BILL_ACCOUNT_ID", thisWorkEntry.getString("BILL_ACCOUNT_ID"));
								thisDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
								thisDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
								thisDed.set("EFFECTIVE_TAX_RATE", tax_rate);
								thisDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
								thisDed.set("QUANTITY",totalHours);//工时
								thisDed.set("RATE", thisWorkEntry.get("HOURS_RATE_DEDUCTION")!=null?thisWorkEntry.get("HOURS_RATE_DEDUCTION"):laborRate);
								thisDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
								thisDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
								if(thisTaxCate != null) {
									thisDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
								}
								
								if(thisWorkEntry.getString("IS_BILLABLE").equals("0")) {
									thisDed.set("EXTENDED_PRICE", 0);
								}
								
								if(thisAccount.getString("IS_TAX_EXEMPT").equals("1")==false) {
									thisDed.set("TAX_DOLLARS", thisWorkEntry.getDouble("HOURS_BILLED")*laborRate * (1-(1/(1+tax_rate))));
								}
								
								if(StringUtils.isBlank(thisDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisDed.getString("ACCOUNT_ID"))) {
									thisDed.set("BILL_ACCOUNT_ID", thisDed.get("ACCOUNT_ID"));
								}
								recordFormChanges.record(uc, thisDed,"审批提交工时");
								SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisDed, uc);
							}
						}
					}
				}else if(thisContract.getString("TYPE_ID").equals("1203") || thisContract.getString("TYPE_ID").equals("1202")) {//费率为空或不大于0，计费金额为0
					BO thisBlockDed = new BO();
					thisBlockDed.set("TYPE_ID", "1318");
					thisBlockDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
					thisBlockDed.set("POSTED_DATE", thisDate);
					thisBlockDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
					thisBlockDed.set("ACCOUNT_ID", thisAccount.getString("ID"));
					thisBlockDed.set("QUANTITY",totalHours);//工时
					thisBlockDed.set("BILL_CREATE_USER_ID", thisWorkEntry.getString("CREATEUSER"));
					thisBlockDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
					thisBlockDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
					thisBlockDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
					thisBlockDed.set("EFFECTIVE_TAX_RATE", tax_rate);
					thisBlockDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
					thisBlockDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
					thisBlockDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
					if(thisTaxCate != null) {
						thisBlockDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
					}
					thisBlockDed.set("EXTENDED_PRICE", 0);
					
					// Unlike the other branches, the bill-to account is copied from the work entry
					// first and only then defaults to the account.
					thisBlockDed.set("BILL_ACCOUNT_ID",thisWorkEntry.get("BILL_ACCOUNT_ID"));
					if(StringUtils.isBlank(thisBlockDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisBlockDed.getString("ACCOUNT_ID"))) {
						thisBlockDed.set("BILL_ACCOUNT_ID", thisBlockDed.get("ACCOUNT_ID"));
					}
					recordFormChanges.record(uc, thisBlockDed,"审批提交工时");
					SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisBlockDed, uc);
				}
			}      
			
			// 无合同、非预付合同，或工时超出合同时间时按工时计费
			if(thisContract==null || !thisContract.getString("type_id").equals("1203") && !thisContract.getString("TYPE_ID").equals("1202")
					|| thisContractStartDate.compareTo(thisEntryDate)>0 || thisContractEndDate.compareTo(thisEntryEndDate)<0) {
				// && binds tighter than ||, so this reads: no contract, or a type that is neither
				// 1203 nor 1202, or an entry starting before or ending after the contract. The
				// contract-date comparisons are reached only when a contract exists, because the
				// first test short-circuits. For type 1203 inside the contract dates this is
				// false, so the block postings above are not duplicated.
				BO thisDed = new BO();
				thisDed.set("TYPE_ID", "1318");
				thisDed.set("OBJECT_ID", thisWorkEntry.getString("ID"));
				thisDed.set("POSTED_DATE", thisDate);
				thisDed.set("TASK_ID", thisWorkEntry.getString("TASK_ID"));
				// The price uses HOURS_BILLED, not the override hours, times the labor rate and
				// the multiplier. For example, 2 hours at 100 with a multiplier of 1.5 gives 300.
				// The RATE field, in contrast, records the override rate when one exists.
				thisDed.set("EXTENDED_PRICE", thisWorkEntry.getDouble("HOURS_BILLED")*laborRate*block_hour_multiplier);
				thisDed.set("ACCOUNT_ID", thisAccount==null?null:thisAccount.getString("ID"));
				thisDed.set("CONTRACT_ID", thisWorkEntry.getString("CONTRACT_ID"));
				thisDed.set("PURCHASE_ORDER_NO",thisWorkEntry.getString("PURCHASE_ORDER_NO"));
				thisDed.set("BILL_ACCOUNT_ID", thisWorkEntry.getString("BILL_ACCOUNT_ID"));
				thisDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
				thisDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
				thisDed.set("EFFECTIVE_TAX_RATE", tax_rate);
				thisDed.set("ROLE_ID", thisWorkEntry.getString("ROLE_ID"));
				thisDed.set("QUANTITY",totalHours);//工时
				thisDed.set("RATE", thisWorkEntry.get("HOURS_RATE_DEDUCTION")!=null?thisWorkEntry.get("HOURS_RATE_DEDUCTION"):laborRate);
				thisDed.set("BLOCK_HOUR_MULTIPLIER", block_hour_multiplier);
				thisDed.set("EXTENDED_COST",contractService.GetEntryCost(thisWorkEntry.getString("ID")));
				if(thisTaxCate != null) {
					thisDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
				}
				
				if(thisWorkEntry.getString("IS_BILLABLE").equals("0")) {//是否计费
					thisDed.set("EXTENDED_PRICE", 0);
				}
				
				// Tax is set whenever the account is missing or not exempt. With a rate of 0 the
				// formula gives 0, so the field is still written.
				if(thisAccount==null || thisAccount.getString("IS_TAX_EXEMPT").equals("1")==false) {
					thisDed.set("TAX_DOLLARS", thisWorkEntry.getDouble("HOURS_BILLED")*laborRate * (1-(1/(1+tax_rate))));
				}
				
				if(StringUtils.isBlank(thisDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisDed.getString("ACCOUNT_ID"))) {
					thisDed.set("BILL_ACCOUNT_ID", thisDed.get("ACCOUNT_ID"));
				}
				recordFormChanges.record(uc, thisDed,"审批提交工时");
				SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisDed, uc);
			}
			
			
			// Every entry in the list is stamped, whichever posting branch ran, so revokeLabor can
			// clear the stamp by following OBJECT_ID.
			BO oldEntry = SDK.getBOAPI().get("BO_EU_DNSDK_WORK_ENTRY", thisWorkEntry.getString("ID"));
			oldEntry.set("APPROVE_AND_POST_DATE", thisDate);
			oldEntry.set("APPROVE_AND_POST_USER_ID", uc.getUID());
			recordFormChanges.record(uc, oldEntry,"审批提交工时");
			SDK.getBOAPI().update("BO_EU_DNSDK_WORK_ENTRY", oldEntry);
		} 
		return ResponseObject.newOkResponse();
	}
	
	/**
	 * Returns 0.00 when there is no row, the column is absent, or its value is blank; otherwise it
	 * parses the trimmed text. Text that is not a number makes Double.parseDouble throw to the
	 * caller.
	 */
	private Double queryDouble(String sql, Object[] params, String key) {
		RowMap rowMap = DBSql.getMap(sql, params);
		String value = rowMap == null ? null : getString(rowMap, key);
		return StringUtils.isBlank(value) ? 0.00 : Double.parseDouble(value.trim());
	}
	
	/**
	 * Tries the key as given, then in upper case, then in lower case, and finally scans all keys
	 * ignoring case. It returns null only when none match. rowMap must not be null.
	 */
	private String getString(RowMap rowMap,String key) {
		if(rowMap.containsKey(key)) {
			return rowMap.getString(key);
		}else if(rowMap.containsKey(key.toUpperCase())) {
			return rowMap.getString(key.toUpperCase());
		}else if(rowMap.containsKey(key.toLowerCase())) {
			return rowMap.getString(key.toLowerCase());
		}
		key = key.toUpperCase();
		for(String s:rowMap.keySet()) {
			if(s.toUpperCase().equals(key)) {
				return rowMap.getString(s);
			}
		}
		return null;
	}
	
	/** 审批提交费用 */
	@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_expense")
	public ResponseObject expenseApprove(UserContext uc,String approveDate,String approveIds) {
		// Builds the IN clause the same way as laborApprove: one placeholder per id.
		String[] IdArr = approveIds.split(",");
		String sql = "SELECT * FROM VIEW_EU_DNV_PENDING_EXPENSE WHERE ID IN(";
		for(int i=0;IdArr.length>i;i++) {sql+="?,";}
		sql = sql.substring(0,sql.length()-1)+")";
		List<RowMap> list = DBSql.getMaps(sql,Arrays.stream(IdArr).toArray());
		
		for(RowMap rowMap:list) {
			String expenseId = getString(rowMap, "ID");
			// Reads the stored expense, because project, task, billability and amounts come from
			// the table, not from the view row.
			RowMap oldExp = DBSql.getMap("SELECT * FROM BO_EU_DNSDK_EXPENSE WHERE ID=?", new Object[] {expenseId});
			RowMap thisTaxCate = null;
			RowMap thisTaxRegion = null;
			Double tax_rate = 0.00;
			String contract_id = null;
			if(StringUtils.isNotBlank("COST_CODE_ID")) {
				// The cost code is read from the pending row and looked up within the caller's
				// company. A missing code finds no row, and the tax category stays null.
				RowMap thisCost = DBSql.getMap("SELECT * FROM BO_EU_DND_COST_CODE WHERE OID=? AND ORGID=?"
						, new Object[] {getString(rowMap, "COST_CODE_ID"),uc.getCompanyModel().getId()});
				if(thisCost != null && StringUtils.isNotBlank(thisCost.getString("TAX_CATEGORY_ID"))) {
					thisTaxCate = DBSql.getMap("SELECT * FROM BO_EU_DND_GENERAL WHERE OID=?  AND ORGID=?"
							, new Object[] {thisCost.getString("TAX_CATEGORY_ID"),uc.getCompanyModel().getId()});
				}
			} 
			RowMap thisAccount = DBSql.getMap("SELECT * FROM BO_EU_DNCRM_ACCOUNT WHERE ID=?", new Object[] {getString(rowMap, "ACCOUNT_ID")});
			if(thisAccount != null && StringUtils.isNotBlank(thisAccount.getString("TAX_REGION_ID"))) {
				thisTaxRegion = DBSql.getMap("SELECT * FROM BO_EU_DND_GENERAL WHERE OID=? AND ORGID=?"
						, new Object[] {thisAccount.getString("TAX_REGION_ID"),uc.getCompanyModel().getId()});
			}
			if(thisTaxRegion != null && thisTaxCate != null) {
				// The rate comes through queryDouble, so a region-category pair with no row gives
				// 0.00 instead of null.
				tax_rate = queryDouble("SELECT TOTAL_EFFECTIVE_TAX_RATE FROM BO_EU_DND_TAX_REGION_CATE "
						+ "WHERE tax_region_id=? "
								+ "and tax_cate_id=?"
										+ " and ORGID=?", 
								new Object[] {thisTaxRegion.getString("OID"), thisTaxCate.getString("OID"), uc.getCompanyModel().getId()},
								"TOTAL_EFFECTIVE_TAX_RATE");
			}
			
			LocalDate thisDate = contractService.getLocalDate(approveDate);
			
			// The contract is taken from the project, then replaced by the task's contract when
			// the task has one, so a task contract outranks a project contract.
			if(StringUtils.isNotBlank(oldExp.getString("PROJECT_ID"))) {
				String projectRateContractId = DBSql.getString("SELECT CONTRACT_ID FROM BO_EU_DNPRO_PROJECT WHERE ID=?", new Object[] {oldExp.getString("PROJECT_ID")});
				if(StringUtils.isNotBlank(projectRateContractId)) {
					contract_id = projectRateContractId;
				}
			}
			
			if(StringUtils.isNotBlank(oldExp.getString("TASK_ID"))) {
				String taskRateContractId = DBSql.getString("SELECT CONTRACT_ID FROM BO_EU_DNSDK_TASK WHERE ID=?", new Object[] {oldExp.getString("TASK_ID")});
				if(StringUtils.isNotBlank(taskRateContractId)) {
					contract_id = taskRateContractId;
				}
			}
			// Only billable expenses get a price: AMOUNT_DEDUCTION when it is positive, else
			// AMOUNT when it is positive, else 0. For example, an amount of 80 with a deduction
			// amount of 50 bills 50.
			Double extended_price = 0.0;
			if(oldExp.getString("IS_BILLABLE").equals("1")) {
				if(oldExp.get("AMOUNT_DEDUCTION")!=null && oldExp.getDouble("AMOUNT_DEDUCTION")>0) {
					extended_price = oldExp.getDouble("AMOUNT_DEDUCTION");
				} else if(oldExp.get("AMOUNT")!=null && oldExp.getDouble("AMOUNT")>0) {
					extended_price = oldExp.getDouble("AMOUNT");
				}
			}
			
			// Expense deductions use type 1322 and a quantity of 1, and their cost is always the
			// raw AMOUNT, whatever was billed.
			BO thisDed = new BO();
			thisDed.set("CONTRACT_ID", contract_id);
			thisDed.set("OBJECT_ID", oldExp.getString("ID"));
			thisDed.set("TYPE_ID", "1322");
			thisDed.set("POSTED_DATE",thisDate);
			thisDed.set("TASK_ID", oldExp.getString("TASK_ID"));
			thisDed.set("EXTENDED_PRICE", extended_price);
			thisDed.set("EXTENDED_COST", oldExp.get("AMOUNT"));
			thisDed.set("ACCOUNT_ID", oldExp.getString("ACCOUNT_ID"));
			thisDed.set("QUANTITY", 1);
			thisDed.set("BILL_CREATE_USER_ID", oldExp.getString("CREATEUSER"));
			thisDed.set("PURCHASE_ORDER_NO",oldExp.getString("PURCHASE_ORDER_NO"));
			thisDed.set("TAX_CATEGORY_NAME",thisTaxCate==null?null:thisTaxCate.getString("NAME"));
			thisDed.set("TAX_REGION_NAME", thisTaxRegion==null?null:thisTaxRegion.getString("NAME"));
			thisDed.set("EFFECTIVE_TAX_RATE", tax_rate);
			
			// Uses the same tax-inclusive formula as labor: 53 at 0.06 gives 53 × (1 − 1/1.06) =
			// 3.00. A missing account counts as not exempt.
			if((thisAccount!=null && thisAccount.getString("IS_TAX_EXEMPT").equals("1"))==false && tax_rate>0) {
				thisDed.set("TAX_DOLLARS", extended_price * (1-(1/(1+tax_rate))));
			}
			
			if(thisTaxCate != null) {
				thisDed.set("TAX_CATEGORY_ID", thisTaxCate.getString("OID"));
			}
			
			
			// BILL_ACCOUNT_ID is never set earlier in this method, so it always becomes the
			// account id when one exists.
			if(StringUtils.isBlank(thisDed.getString("BILL_ACCOUNT_ID")) && StringUtils.isNotBlank(thisDed.getString("ACCOUNT_ID"))) {
				thisDed.set("BILL_ACCOUNT_ID", thisDed.get("ACCOUNT_ID"));
			}
			recordFormChanges.record(uc, thisDed,"审批提交费用");
			SDK.getBOAPI().createDataBO("BO_EU_DNCRM_ACCOUNT_DEDUCTION", thisDed, uc);
			
			// Reloads the expense as an object so that the approval stamp can be written through
			// the object API, which revokeExpense reverses.
			BO oldExpense = SDK.getBOAPI().get("BO_EU_DNSDK_EXPENSE", oldExp.getString("ID"));
			oldExpense.set("APPROVE_AND_POST_DATE", thisDate);
			oldExpense.set("APPROVE_AND_POST_USER_ID", uc.getUID());
			recordFormChanges.record(uc, oldExpense,"审批提交费用");
			SDK.getBOAPI().update("BO_EU_DNSDK_EXPENSE", oldExpense);
		}
		return ResponseObject.newOkResponse();
	}
	
	@Mapping("com.jalmevik.user.apps.donenow_ctt.revoke_labor")
	 public ResponseObject revokeLabor(UserContext uc,String ids) throws SQLException {
	        // ids are deduction record ids, not work entry ids; each record's OBJECT_ID leads back
	        // to its work entry. The removal and the entry update run on one connection with
	        // auto-commit off. Only a SQLException triggers rollback and an error response. Any
	        // other exception propagates, and the finally block still closes the connection.
	        Connection connUpdate = null;
	        try{
	        	connUpdate = DBSql.open();
	        	connUpdate.setAutoCommit(false);
	        	String[] ODIds = ids.split(",");
	        	for(String id:ODIds) {
	        		BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION",id);
	        		// CLOSED is set only on the in-memory object that is logged; the row itself is
	        		// then removed instead of updated.
	        		bo.set("CLOSED", 1);
					recordFormChanges.record(uc, bo, "撤销工时审批"); //记录表单变化
					SDK.getBOAPI().remove("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo.getId(), connUpdate); // 移除当前业务对象，使用事务
					
					// The entry must still exist, because it is updated without a null check;
					// clearing both fields returns it to its pre-approval state.
					BO oldEntry = SDK.getBOAPI().get("BO_EU_DNSDK_WORK_ENTRY", bo.getString("OBJECT_ID"));
					oldEntry.set("APPROVE_AND_POST_DATE", null);
					oldEntry.set("APPROVE_AND_POST_USER_ID", null);
					recordFormChanges.record(uc, oldEntry, "撤销工时审批");
					SDK.getBOAPI().update("BO_EU_DNSDK_WORK_ENTRY", oldEntry, connUpdate);
	        	}
	     		connUpdate.commit();
		    } catch (SQLException e) {
		        if (connUpdate != null && !connUpdate.isClosed()) {
		            try {
		            	connUpdate.rollback();
		            } catch (SQLException ex) {
		                ex.printStackTrace();
		            }
		        }
		        return ResponseObject.newErrResponse("撤销失败：" + e.getMessage());
		    } finally {
		        if (connUpdate != null && !connUpdate.isClosed()) {
		        	DBSql.close(connUpdate);
		        }
		    }
			return ResponseObject.newOkResponse();
		    	
	}
	
	
	@Mapping("com.jalmevik.user.apps.donenow_ctt.revoke_expense")
	 public ResponseObject revokeExpense(UserContext uc,String ids) throws SQLException {
	        // Mirrors revokeLabor for expenses: the deduction's OBJECT_ID names a
	        // BO_EU_DNSDK_EXPENSE row, whose approval stamp is cleared in the same transaction.
	        Connection connUpdate = null;
	        try{
	        	connUpdate = DBSql.open();
	        	connUpdate.setAutoCommit(false);
	        	String[] ODIds = ids.split(",");
	        	for(String id:ODIds) {
	        		BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION",id);
	        		bo.set("CLOSED", 1);
					recordFormChanges.record(uc, bo, "撤销费用审批"); //记录表单变化
						SDK.getBOAPI().remove("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo.getId(), connUpdate); // 移除当前业务对象，使用事务
					BO oldEntry = SDK.getBOAPI().get("BO_EU_DNSDK_EXPENSE", bo.getString("OBJECT_ID"));
					oldEntry.set("APPROVE_AND_POST_DATE", null);
					oldEntry.set("APPROVE_AND_POST_USER_ID", null);
					recordFormChanges.record(uc, oldEntry,"撤销费用审批");
					SDK.getBOAPI().update("BO_EU_DNSDK_EXPENSE", oldEntry, connUpdate);
	        	}
	     		connUpdate.commit();
		    } catch (SQLException e) {
		        if (connUpdate != null && !connUpdate.isClosed()) {
		            try {
		            	connUpdate.rollback();
		            } catch (SQLException ex) {
		                ex.printStackTrace();
		            }
		        }
		        return ResponseObject.newErrResponse("撤销失败：" + e.getMessage());
		    } finally {
		        if (connUpdate != null && !connUpdate.isClosed()) {
		        	DBSql.close(connUpdate);
		        }
		    }
			return ResponseObject.newOkResponse();
	}
	
	@Mapping("com.jalmevik.user.apps.donenow_ctt.updateCommissionPeriodEndDate")
	public ResponseObject updateCommissionPeriodEndDate(UserContext uc, String id, String periodEndDate) {
		if (StringUtils.isBlank(id)) {
			return ResponseObject.newErrResponse("id 不能为空");
		}
		if (StringUtils.isBlank(periodEndDate)) {
			return ResponseObject.newErrResponse("PERIOD_END_DATE 不能为空");
			}
			try {
				// The date string is written as received, with no format check. An unknown id
				// updates 0 rows, and the response is still OK with updatedRows set to 0.
				String updateSql = "UPDATE BO_EU_DNCTT_COMMISSION SET PERIOD_END_DATE = ? WHERE ID = ?";
				int rows = DBSql.update(updateSql, new Object[] {
						periodEndDate,
						id
				});
				Map<String,Object> result = new HashMap<String,Object>();
				result.put("id", id);
				result.put("periodEndDate", periodEndDate);
				result.put("updatedRows", rows);
				ResponseObject responseObject = ResponseObject.newOkResponse();
				responseObject.setData(result);
				return responseObject;
			} catch (Exception e) {
				e.printStackTrace();
				return ResponseObject.newErrResponse("更新失败：" + e.getMessage());
		}
	}
	
	// 按月生成，每月结束日是开始的天数往后推一个月减一天
	@Mapping("com.jalmevik.user.apps.donenow_ctt.insertMonthlyCommission")
	public ResponseObject insertMonthlyCommission(UserContext uc, String bindid, String startDate, String endDate, String amount) {
		// The last argument is the period length in months: 1 here, 3 for quarterly, 12 for
		// yearly.
		return insertCommissionByPeriod(uc, bindid, startDate, endDate, amount, 1);
	}
	// 按季度生成，每季度结束日是开始的天数往后推一个季度减一天
	@Mapping("com.jalmevik.user.apps.donenow_ctt.insertQuarterlyCommission")
	public ResponseObject insertQuarterlyCommission(UserContext uc, String bindid, String startDate, String endDate, String amount) {
		return insertCommissionByPeriod(uc, bindid, startDate, endDate, amount, 3);
	}
	// 按年生成，每年结束日是开始的天数往后推一年减一天
	@Mapping("com.jalmevik.user.apps.donenow_ctt.insertYearlyCommission")
	public ResponseObject insertYearlyCommission(UserContext uc, String bindid, String startDate, String endDate, String amount) {
		return insertCommissionByPeriod(uc, bindid, startDate, endDate, amount, 12);
	}

	// 一次性生成，只生成再给定时间区间内的数据
	@Mapping("com.jalmevik.user.apps.donenow_ctt.insertOneTimeCommission")
	public ResponseObject insertOneTimeCommission(UserContext uc, String bindid, String startDate, String endDate, String amount) {
		     // 1. 参数校验
		     if (StringUtils.isBlank(bindid)) {
			     return ResponseObject.newErrResponse("bindid不能为空");
		     }
		     if (StringUtils.isBlank(startDate)) {
		         return ResponseObject.newErrResponse("开始日期不能为空");
		     }
		     if (StringUtils.isBlank(endDate)) {
		         return ResponseObject.newErrResponse("结束日期不能为空");
		     }
		     if (StringUtils.isBlank(amount)) {
		         return ResponseObject.newErrResponse("金额不能为空");
		     }

		     try {
		        // 转换日期格式
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        // Both dates must parse as yyyy-MM-dd. A ParseException falls into the generic
		        // catch and is returned as an insert failure.
		        Date start = sdf.parse(startDate);
		        Date end = sdf.parse(endDate);

		        // 2. 校验开始日期不能晚于结束日期
		        if (start.after(end)) {
			        return ResponseObject.newErrResponse("开始日期不能晚于结束日期");
			     }

		        // 3. 直接执行插入
		        String insertSql = "INSERT INTO BO_EU_DNCTT_COMMISSION_PERIOD (ID, ORGID, BINDID, PERIOD_BEGIN_DATE, PERIOD_END_DATE, COMMISSION_DOLLARS, PERIOD_ADJUSTED_PRICE) VALUES (UUID(), ?, ?, ?, ?, ?, ?)";
		        // The database generates the id through UUID(). Commission and adjusted price both
		        // start as the full amount, and the dates are inserted as the original strings.
		        int rows = DBSql.update(insertSql, new Object[] {
		        	uc.getCompanyModel().getId(), // orgid
						bindid,
						startDate,
						endDate,
						amount,
						amount
		        });

		        Map<String,Object> result = new HashMap<String,Object>();
				result.put("bindid", bindid);
				result.put("rows", rows);
				ResponseObject responseObject = ResponseObject.newOkResponse();
				responseObject.setData(result);
				return responseObject;
				
		     } catch (Exception e) {
		        e.printStackTrace();
		        return ResponseObject.newErrResponse("插入失败：" + e.getMessage());
		     }
		}
	
	/**
	 * Only bindid is checked here. Blank or malformed dates fail in parsing and come back as an
	 * error. If the start is after the end, the loop never runs, and the response is OK with rows
	 * set to 0.
	 */
	private ResponseObject insertCommissionByPeriod(UserContext uc, String bindid, String startDate, String endDate, String amount, int periodIncrement) {
	     // 1. 校验参数
		if (StringUtils.isBlank(bindid)) {
	         return ResponseObject.newErrResponse("bindid不能为空");
	     }
		try {
	         // 2. 日期处理
	         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	         Calendar cal = Calendar.getInstance();
			 cal.setTime(sdf.parse(startDate));
			 // The start's day of the month fixes the settlement day for every later period. Short
			 // months clamp it to their last day.
			 int settleDay = cal.get(Calendar.DATE); // 原始起始日期的号数，用于固定结算日
			 Calendar endCal = Calendar.getInstance();
	         endCal.setTime(sdf.parse(endDate));
	         // 3. 循环生成周期数据
	         String insertSql = "INSERT INTO BO_EU_DNCTT_COMMISSION_PERIOD (ID, ORGID, BINDID, PERIOD_BEGIN_DATE, PERIOD_END_DATE, COMMISSION_DOLLARS, PERIOD_ADJUSTED_PRICE) VALUES (UUID(), ?, ?, ?, ?, ?, ?)";
			 int rows = 0;

			 Calendar currentCal = Calendar.getInstance();
			 currentCal.setTime(sdf.parse(startDate));
				// Example with a monthly period from 2024-01-15 to 2024-03-31: the periods are Jan
				// 15–Feb 14, Feb 15–Mar 14 and Mar 15–Mar 31. The last period would end on Apr 14
				// but is cut at the end date. Every period, including a shortened last one, gets
				// the full amount.
				while (true) {
					Date periodStart = currentCal.getTime();
					if (periodStart.after(endCal.getTime())) break;
					// 计算区间结束日：下一个计费月的同日 - 1 天，确保与下一期严格不重叠
					currentCal.add(Calendar.MONTH, periodIncrement);
					// Adding months already clamps a day such as the 31st. Resetting to
					// min(settleDay, month length) restores the original day when the target month
					// is long enough.
					currentCal.set(Calendar.DATE, Math.min(settleDay, currentCal.getActualMaximum(Calendar.DATE)));
					// Stepping back one day makes a period end the day before the next settlement
					// date, so consecutive periods never overlap.
					currentCal.add(Calendar.DATE, -1);
					Date periodEnd = currentCal.getTime();
					if (periodEnd.after(endCal.getTime())) {
						periodEnd = endCal.getTime();
					}
					rows += DBSql.update(insertSql, new Object[] {
							uc.getCompanyModel().getId(),
							bindid,
							sdf.format(periodStart),
							sdf.format(periodEnd),
							amount,
							amount
					});
					// 下一期从下一个结算日开始
					currentCal.add(Calendar.DATE, 1);
					// After the step forward, the day is reset to the settlement day so the next
					// period starts exactly where this one ended plus one day.
					currentCal.set(Calendar.DATE, Math.min(settleDay, currentCal.getActualMaximum(Calendar.DATE)));
	         }

	         Map<String,Object> result = new HashMap<String,Object>();
	         result.put("rows", rows);
			 ResponseObject responseObject = ResponseObject.newOkResponse();
			 responseObject.setData(result);
			 return responseObject;
	     } catch (Exception e) {
	         e.printStackTrace();
	         return ResponseObject.newErrResponse("插入失败：" + e.getMessage());
	     }
	}
		
	 // 辅助方法：按bindid逐条查询代理及其分佣比例
	 private List<Map<String, Object>> queryAgentList(String bindid) {
		     // Reads the agents one row at a time with LIMIT 1 OFFSET n and stops at the first
		     // empty result. n agents therefore cost n+1 queries. Without ORDER BY, the row order
		     // is whatever the database returns.
		     List<Map<String, Object>> agentList = new ArrayList<>();
		     int offset = 0;
		     while (true) {
			     // LIMIT 1 OFFSET [offset] 依次查询每条数据
			     String querySql = "SELECT AGENT, RATIO FROM BO_EU_DNCTT_COMMISSION_AGENT WHERE bindid = ? LIMIT 1 OFFSET ?";
			     RowMap agentMap = DBSql.getMap(querySql, new Object[] { bindid, offset });

			     // 查询为空则退出循环
			     if (agentMap == null) {
				     break;
				 }

			     // 解析数据并校验
			     String agent = agentMap.getString("AGENT");
			     BigDecimal ratio = parseRatio(agentMap.get("RATIO"));
			     if (ratio == null) {
				     // A null ratio aborts the whole list. The RuntimeException reaches the
				     // callers' catch blocks and becomes an error response, before any row is
				     // inserted.
				     throw new RuntimeException("代理 " + agent + " 的比例为空");
				 }

			     Map<String, Object> agentInfo = new HashMap<>();
			     agentInfo.put("AGENT", agent);
			     agentInfo.put("RATIO", ratio);
			     agentList.add(agentInfo);

			     offset++;
			 }
		     return agentList;
		 }
				
	// 辅助方法：比例解析
	private BigDecimal parseRatio(Object ratioObj) {
			 // Null is returned for the caller to reject. A Double goes through
			 // BigDecimal.valueOf, which uses its shortest decimal form, so 0.1 stays 0.1. Other
			 // types are parsed from toString, and text that fails to parse is wrapped in a
			 // RuntimeException that keeps the cause.
			 if (ratioObj == null) {
				return null;
			}
			 try {
				 if (ratioObj instanceof BigDecimal) {
					return (BigDecimal) ratioObj;
				} else if (ratioObj instanceof Double) {
					return BigDecimal.valueOf((Double) ratioObj);
				} else if (ratioObj instanceof Float) {
					return BigDecimal.valueOf((Float) ratioObj);
				} else if (ratioObj instanceof Integer) {
					return BigDecimal.valueOf((Integer) ratioObj);
				} else {
					return new BigDecimal(ratioObj.toString());
				}
				} catch (Exception e) {
					throw new RuntimeException("比例格式错误：" + ratioObj, e);
				}
	 }
		
	 // 按期循环生成明细（每个代理每期金额 = amount * ratio/100）
	 private ResponseObject batchInsertAgentByPeriod(UserContext uc, String bindid,
				String startDate, String endDate, String amount, int periodIncrement) {
		 // All four inputs must be non-blank, and at least one agent must exist, before any date
		 // is parsed.
		 try {
			 if (StringUtils.isBlank(bindid) || StringUtils.isBlank(startDate) || 
					 StringUtils.isBlank(endDate) || StringUtils.isBlank(amount)) {
						return ResponseObject.newErrResponse("bindid、日期、金额不能为空");
				}

			  List<Map<String, Object>> agentList = queryAgentList(bindid);
			  if (agentList.isEmpty()) {
					return ResponseObject.newErrResponse("未找到二级代理数据");
				}

			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			  Calendar cal = Calendar.getInstance();
				cal.setTime(sdf.parse(startDate));
			  int settleDay = cal.get(Calendar.DATE);
			  Calendar endCal = Calendar.getInstance();
			  endCal.setTime(sdf.parse(endDate));
			  BigDecimal baseAmount = new BigDecimal(amount); // 父账单金额

			  String insertSql = "INSERT INTO BO_EU_DNCTT_COMMISSION_PERIOD_AGENT " +
							"(ID, AGENT, ORGID, BINDID, PERIOD_BEGIN_DATE, PERIOD_END_DATE, " +
							"COMMISSION_DOLLARS, PERIOD_ADJUSTED_PRICE) " +
							"VALUES (UUID(), ?, ?, ?, ?, ?, ?, ?)";

			  int totalRows = 0;
				for (Map<String, Object> agentInfo : agentList) {
					String agent = (String) agentInfo.get("AGENT");
					BigDecimal ratio = (BigDecimal) agentInfo.get("RATIO");
					// Each agent gets amount × ratio/100. For example, 1000 at a ratio of 15 gives
					// 150.00. Dividing by 100 always terminates, so the unbounded BigDecimal
					// divide cannot throw.
					BigDecimal realCommission = baseAmount.multiply(ratio.divide(new BigDecimal("100")));

					// The period walk restarts for every agent and uses the same anchoring rules
					// as insertCommissionByPeriod. Each agent therefore gets an identical set of
					// periods, all carrying that agent's fixed amount.
					Calendar currentCal = Calendar.getInstance();
					currentCal.setTime(sdf.parse(startDate));
					while (true) {
						Date periodStart = currentCal.getTime();
						if (periodStart.after(endCal.getTime())) break;
						// 计算区间结束日：下一个结算日 - 1 天
									currentCal.add(Calendar.MONTH, periodIncrement);
									currentCal.set(Calendar.DATE, Math.min(settleDay, currentCal.getActualMaximum(Calendar.DATE)));
									currentCal.add(Calendar.DATE, -1);
									Date periodEnd = currentCal.getTime();
										if (periodEnd.after(endCal.getTime())) {
										periodEnd = endCal.getTime();
									}
									totalRows += DBSql.update(insertSql, new Object[] {
										agent,
										uc.getCompanyModel().getId(),
										bindid,
										sdf.format(periodStart),
										sdf.format(periodEnd),
										realCommission.toPlainString(),
										realCommission.toPlainString()
								});
									// 下一期开始为"下一个计费日"
									currentCal.add(Calendar.DATE, 1);
									currentCal.set(Calendar.DATE, Math.min(settleDay, currentCal.getActualMaximum(Calendar.DATE)));
						}
					}

			  Map<String, Object> result = new HashMap<String, Object>();
			  result.put("bindid", bindid);
			  result.put("rows", totalRows);
				// agentCount is the number of agents read. rows is the total inserted, which is
				// agents × periods when every insert succeeds.
				result.put("agentCount", agentList.size());
			  ResponseObject responseObject = ResponseObject.newOkResponse();
			  responseObject.setData(result);
				return responseObject;
			} catch (Exception e) {
				e.printStackTrace();
				return ResponseObject.newErrResponse("插入失败：" + e.getMessage());
			}
		}
	 @Mapping("com.jalmevik.user.apps.donenow_ctt.batchInsertAgentMonthly")
		public ResponseObject batchInsertAgentMonthly(UserContext uc, String bindid,
				String startDate, String endDate, String amount) {
			// Monthly agent split; the quarterly and yearly variants below differ only in the
			// period length passed.
			return batchInsertAgentByPeriod(uc, bindid, startDate, endDate, amount, 1);
		}

		@Mapping("com.jalmevik.user.apps.donenow_ctt.batchInsertAgentQuarterly")
		public ResponseObject batchInsertAgentQuarterly(UserContext uc, String bindid,
				String startDate, String endDate, String amount) {
			return batchInsertAgentByPeriod(uc, bindid, startDate, endDate, amount, 3);
		}

		@Mapping("com.jalmevik.user.apps.donenow_ctt.batchInsertAgentYearly")
		public ResponseObject batchInsertAgentYearly(UserContext uc, String bindid,
				String startDate, String endDate, String amount) {
			return batchInsertAgentByPeriod(uc, bindid, startDate, endDate, amount, 12);
	}
		
	 // 一次性生成，只生成再给定时间区间内的数据，每个代理按比例分佣
		@Mapping("com.jalmevik.user.apps.donenow_ctt.batchInsertAgentOneTime")
		public ResponseObject batchInsertAgentOneTime(UserContext uc, String bindid, 
			    String startDate, String endDate, String amount) {
			// Unlike the periodic agent variant, this one also rejects a start date later than the
			// end date. It does so before querying agents.
			try {
			    // 参数校验
			    if (StringUtils.isBlank(bindid) || StringUtils.isBlank(startDate) || 
					    StringUtils.isBlank(endDate) || StringUtils.isBlank(amount)) {
				       return ResponseObject.newErrResponse("bindid、日期、金额不能为空");
				}
			    // 校验开始日期不能晚于结束日期
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			    Date start = sdf.parse(startDate);
			    Date end = sdf.parse(endDate);
			    if (start.after(end)) {
			       return ResponseObject.newErrResponse("开始日期不能晚于结束日期");
			    }
				// 获取所有代理基本信息
			    List<Map<String, Object>> agentList = queryAgentList(bindid);
			    if (agentList.isEmpty()) {
			       return ResponseObject.newErrResponse("未找到二级代理数据");
					}

			    String insertSql = "INSERT INTO BO_EU_DNCTT_COMMISSION_PERIOD_AGENT " +
			                        "(ID, AGENT, ORGID, BINDID, PERIOD_BEGIN_DATE, PERIOD_END_DATE, " +
			                        "COMMISSION_DOLLARS, PERIOD_ADJUSTED_PRICE) " +
			                        "VALUES (UUID(), ?, ?, ?, ?, ?, ?, ?)";

			    int totalRows = 0;
				    BigDecimal baseAmount = new BigDecimal(amount); // 父账单基准金额

				    // 按代理循环生成明细，每个代理固定比例
				    for (Map<String, Object> agentInfo : agentList) {
				        String agent = (String) agentInfo.get("AGENT");
				        BigDecimal ratio = (BigDecimal) agentInfo.get("RATIO");
				        BigDecimal realCommission = baseAmount.multiply(ratio.divide(new BigDecimal("100"))); // 金额为原金额*比例

				        // 一次性插入，覆盖传入的时间区间
				        totalRows += DBSql.update(insertSql, new Object[]{
						                agent,
						                uc.getCompanyModel().getId(),
						                bindid,
						                startDate,
						                endDate,
						                realCommission.toPlainString(),
						                realCommission.toPlainString()
					          });
				      }
				      Map<String, Object> result = new HashMap<String, Object>();
					      result.put("bindid", bindid);
				      result.put("rows", totalRows);
					      result.put("agentCount", agentList.size());
				      
					      ResponseObject responseObject = ResponseObject.newOkResponse();
					      responseObject.setData(result);
					      return responseObject;
				   } catch (Exception e) {
				       e.printStackTrace();
					      return ResponseObject.newErrResponse("插入失败：" + e.getMessage());
				   }
				}
		
		@Mapping("com.jalmevik.user.apps.donenow_ctt.checkCommissionPeriodExists2")
		public ResponseObject checkCommissionPeriodExists2(UserContext uc, String bindid, 
					String startDate, String endDate) {
			try {
					// 统计bindid在 【startDate,endDate】 区间内有无明细
					String checkSql = "SELECT COUNT(1) FROM BO_EU_DNCTT_COMMISSION_PERIOD " +
							    "WHERE BINDID = ? AND PERIOD_BEGIN_DATE <= ? AND PERIOD_END_DATE >= ?";
					int existCount = DBSql.getInt(checkSql, new Object[] {
							bindid,
							endDate,
							startDate
							});
					Map<String,Object> result = new HashMap<String,Object>();
					result.put("exists", existCount > 0);
					ResponseObject responseObject = ResponseObject.newOkResponse();
					responseObject.setData(result);
					return responseObject;
					} catch (Exception e) {
						e.printStackTrace();
						return ResponseObject.newErrResponse("查询失败：" + e.getMessage());
					}
		}

		// 检查二级代理佣金分配是否存在
		@Mapping("com.jalmevik.user.apps.donenow_ctt.checkAgentCommissionPeriodExists")
		public ResponseObject checkAgentCommissionPeriodExists(UserContext uc, String bindid, 
					String startDate, String endDate) {
			try {
					// 统计bindid下有无代理明细
					String checkSql = "SELECT COUNT(1) FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE BINDID = ?";
					int existCount = DBSql.getInt(checkSql, new Object[] {
							bindid
							});
					Map<String,Object> result = new HashMap<String,Object>();
					result.put("exists", existCount > 0);
					ResponseObject responseObject = ResponseObject.newOkResponse();
					responseObject.setData(result);
					return responseObject;
					} catch (Exception e) {
						e.printStackTrace();
						return ResponseObject.newErrResponse("查询失败：" + e.getMessage());
					}
		}

		// 二级代理佣金录入后更新
		@Mapping("com.jalmevik.user.apps.donenow_ctt.updateAgentCommissionById")
		public ResponseObject updateAgentCommissionById(UserContext uc, 
			// 前端可能传递的所有参数
			String ids,                 
			String commissionPayId,
			String agent,
			String ACCOUNT_PAY_DATE,
		    BigDecimal totalPayAmount,                  
		    String payer,
		    String remark,
			String invoiceTypeId,
			String agentInvoiceNo,
			String invoiceFile
) throws SQLException {
			// Splits totalPayAmount across the selected agent rows in proportion to each row's
			// PERIOD_ADJUSTED_PRICE, and stamps each row with the payment fields. All updates
			// share one connection and are committed together.
			Connection connUpdate = null;
		    try {
		        // 基础参数校验
		        if (StringUtils.isBlank(ids)) {
		            return ResponseObject.newErrResponse("ids不能为空");
		        }
		        if (StringUtils.isBlank(commissionPayId)) {
		            return ResponseObject.newErrResponse("commissionPayId不能为空");
		        }
		        if (totalPayAmount == null || totalPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
		            return ResponseObject.newErrResponse("总支付金额不能为空且需大于0");
		        }
		        // 解析逗号分隔的ID集合
		        String[] idArr = ids.split(",");

		        // ========== 第一步：查询所有ID对应的PERIOD_ADJUSTED_PRICE ==========
		        String querySql = "SELECT ID, PERIOD_ADJUSTED_PRICE FROM BO_EU_DNCTT_COMMISSION_PERIOD_AGENT WHERE ID IN (" 
		                        + String.join(",", Collections.nCopies(idArr.length, "?")) + ")";
		        List<Object> queryParams = new ArrayList<>(Arrays.asList(idArr));
		        List<RowMap> periodList = DBSql.getMaps(querySql, queryParams.toArray());

		        // 存储ID -> 周期金额
		        Map<String, BigDecimal> idPeriodAmountMap = new HashMap<>();
		        // 初始化总周期金额
		        BigDecimal totalPeriodAmount = BigDecimal.ZERO;

		        // 处理查询结果：校验周期金额合法性 + 累加总金额
		        for (RowMap row : periodList) {
		            String id = row.getString("ID");
		            String periodAmountStr = row.getString("PERIOD_ADJUSTED_PRICE");

		            // 校验周期金额：非空 + 是数字 + >0
		            BigDecimal periodAmount = null;
		            // Amounts that are unparsable, blank or not positive are skipped. Their ids
		            // are absent from the map, so they get no update and do not count toward the
		            // total.
		            if (periodAmountStr != null && !periodAmountStr.trim().isEmpty()) {
		                try {
		                	periodAmount = new BigDecimal(periodAmountStr.trim());
		                } catch (NumberFormatException e) {
		                    System.out.println("周期金额格式错误，ID：" + id + "，值：" + periodAmountStr);
		                    continue; 
		                }
		            }

		            // 仅保留金额>0的有效数据
		            if (periodAmount != null && periodAmount.compareTo(BigDecimal.ZERO) > 0) {
		                idPeriodAmountMap.put(id, periodAmount);
		                totalPeriodAmount = totalPeriodAmount.add(periodAmount); // 累加总金额
		            } else {
		                System.out.println("周期金额非法（空或<=0），ID：" + id);
		            }
		        }

		        // 总周期金额为0，直接返回
		        if (totalPeriodAmount.compareTo(BigDecimal.ZERO) <= 0) {
		        	Map<String, Object> result = new HashMap<String, Object>();
		            result.put("totalMatched", periodList.size());
		            result.put("updateCount", 0);
		            result.put("message", "选中周期的总金额为0，无法计算比例");
		            ResponseObject responseObject = ResponseObject.newOkResponse();
		            responseObject.setData(result);
		            return responseObject;
		        }

		        // ========== 第二步：按比例分配总支付金额 ==========
		        connUpdate = DBSql.open();
		        connUpdate.setAutoCommit(false); // 开启事务
		        int updateCount = 0; // 实际更新成功的记录数

		        // 循环更新每条记录，按比例分配金额
		        for (String id : idArr) {
		            // 跳过未查询到周期金额的ID
		            if (!idPeriodAmountMap.containsKey(id)) {
		                System.out.println("跳过未查询到周期金额的ID：" + id);
		                continue;
		            }

		            // 核心：计算比例 = 当前周期金额 / 总周期金额（保留6位小数，防精度丢失）
		            BigDecimal periodAmount = idPeriodAmountMap.get(id);
		            // Example: rows of 100, 200 and 300 give a total of 600; a payment of 90 gives
		            // ratios 0.166667, 0.333333 and 0.5, so 15.00, 30.00 and 45.00. Because each
		            // row is rounded on its own, the parts can differ from the payment by a few
		            // cents.
		            BigDecimal ratio = periodAmount.divide(totalPeriodAmount, 6, BigDecimal.ROUND_HALF_UP);
		            // 分配金额 = 总支付金额 × 比例（保留2位小数）
		            BigDecimal allocatedAmount = totalPayAmount.multiply(ratio).setScale(2, BigDecimal.ROUND_HALF_UP);

		            // 拼接UPDATE语句
		            StringBuilder updateSql = new StringBuilder("UPDATE BO_EU_DNCTT_COMMISSION_PERIOD_AGENT  SET ");
		            List<Object> updateParams = new ArrayList<>();

		            // These five columns are always written, so null parameters overwrite existing
		            // values. The optional columns below are added only when non-blank, so blank
		            // input leaves those stored values untouched.
		            updateSql.append("COMMISSION_PAY_ID = ?, ");
		            updateSql.append("AGENT = ?, ");
		            updateSql.append("ACCOUNT_PAY_DATE = ?, ");
		            updateSql.append("PAY_AMOUNT =  ?, ");
		            updateSql.append("PAYER = ?, ");
		            updateParams.add(commissionPayId.trim());
		            updateParams.add(agent);
		            updateParams.add(ACCOUNT_PAY_DATE);
		            updateParams.add(allocatedAmount); // 存入分配后的金额
		            updateParams.add(payer);

		            if (remark != null && !remark.trim().isEmpty()) {
		                updateSql.append("REMARK = ?, ");
		                updateParams.add(remark.trim());
		            }
		            if (invoiceTypeId != null && !invoiceTypeId.trim().isEmpty()) {
		                updateSql.append("INVOICE_TYPE_ID = ?, ");
		                updateParams.add(invoiceTypeId.trim());
		            }
		            if (agentInvoiceNo != null && !agentInvoiceNo.trim().isEmpty()) {
		                updateSql.append("AGENT_INVOICE_NO = ?, ");
		                updateParams.add(agentInvoiceNo.trim());
		            }
		            if (invoiceFile != null && !invoiceFile.trim().isEmpty()) {
		                updateSql.append("INVOICE_FILE = ?, ");
		                updateParams.add(invoiceFile.trim());
		            }

		            // 去掉末尾多余的逗号
		            if (updateSql.charAt(updateSql.length() - 2) == ',') {
		                updateSql.setLength(updateSql.length() - 2);
		            }
		            updateSql.append(" WHERE ID = ?");
		            updateParams.add(id.trim());

		            // 执行UPDATE
		            int affectedRows = DBSql.update(connUpdate, updateSql.toString(), updateParams.toArray());
		            // updateCount counts only statements that changed a row. A duplicate id in the
		            // input is updated again with the same amount.
		            if (affectedRows > 0) {
		                updateCount++;
		            }
		        }

		        // ========== 第三步：提交事务 ==========
		        connUpdate.commit();
		        Map<String, Object> result = new HashMap<String, Object>();
		        // totalMatched here is the number of ids sent, not the number of rows found.
		        result.put("totalMatched", idArr.length); // 总提交ID数
		        result.put("updateCount", updateCount);   // 实际更新成功数
		        result.put("totalPayAmount", totalPayAmount); // 总支付金额
		        result.put("totalPeriodAmount", totalPeriodAmount); // 总周期金额
		        result.put("message", "按比例分配更新完成，共更新" + updateCount + "条记录");

		        ResponseObject responseObject = ResponseObject.newOkResponse();
		        responseObject.setData(result);
		        return responseObject;

		    } catch (SQLException e) {
		        // 异常回滚
		        if (connUpdate != null && !connUpdate.isClosed()) {
		            try {
		                connUpdate.rollback();
		            } catch (SQLException ex) {
		                ex.printStackTrace();
		            }
		        }
		        e.printStackTrace();
		        return ResponseObject.newErrResponse("更新失败：" + e.getMessage());
		    } finally {
		        // 关闭连接
		        if (connUpdate != null && !connUpdate.isClosed()) {
		            DBSql.close(connUpdate);
		        }
		    }
		}
		
		
		/** 审批提交佣金 */
		@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_commission")
		public ResponseObject approveCommission(UserContext uc,String approveDate,String approveIds) throws SQLException {
			// 参数有效性校验
			if (StringUtils.isBlank(approveDate) || StringUtils.isBlank(approveIds)) {
				return ResponseObject.newErrResponse("参数错误");
			}
			// Both parameters must be non-blank; the service's boolean alone decides between OK
			// and the generic error.
			boolean result = contractService.getInstance().approveCommission(uc,approveDate,approveIds);
			return result ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse("审批失败");
		}
		
		@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_updateCommissionPrice")
		public ResponseObject updateCommissionPrice(UserContext uc, String id, String periodPrice) {
			RowMap period = DBSql.getMap("select * from BO_EU_DNCTT_COMMISSION_PERIOD where ID=?", new Object[] {id});
			String APPROVE_AND_POST_DATE = period.getString("APPROVE_AND_POST_DATE");
			System.out.println("APPROVE_AND_POST_DATE------------"+APPROVE_AND_POST_DATE);
			// A period that already carries an approval date is locked: price changes are refused
			// until the approval is revoked.
			if(StringUtils.isNotBlank(APPROVE_AND_POST_DATE)) {
				return ResponseObject.newErrResponse("已审批不允许修改");
			}
			// The factor must be computed before the parent row is updated, because it takes the
			// old PERIOD_ADJUSTED_PRICE as its second argument.
			BigDecimal rate = contractService.divideToBigDecimal(periodPrice, period.get("PERIOD_ADJUSTED_PRICE"));
			String COMMISSION_BINDID = period.getString("BINDID");
			// The begin date is formatted as yyyy-MM-dd so that it can be matched by equality
			// against the child rows of the same bindid.
			String PERIOD_BEGIN_DATE = period.getDate("PERIOD_BEGIN_DATE").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			List<BO> commissionSalesBOs = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_PERIOD_SALES")
				.addQuery("BINDID =", COMMISSION_BINDID)
				.addQuery("PERIOD_BEGIN_DATE =", PERIOD_BEGIN_DATE)
				.list();
			for(BO commissionSalesBO:commissionSalesBOs) {
				// Every sales row for the same bindid and period start has its adjusted price
				// scaled by the same factor, so the split keeps its proportions.
				commissionSalesBO.set("PERIOD_ADJUSTED_PRICE",contractService.multiply(commissionSalesBO.get("PERIOD_ADJUSTED_PRICE"), rate));
				SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD_SALES", commissionSalesBO);
			}
			List<BO> commissionAGENTBOs = SDK.getBOAPI().query("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT")
					.addQuery("BINDID =", COMMISSION_BINDID)
					.addQuery("PERIOD_BEGIN_DATE =", PERIOD_BEGIN_DATE)
					.list();
				// The agent rows for that bindid and period start are scaled the same way.
				for(BO commissionAGENTBO:commissionAGENTBOs) {
					commissionAGENTBO.set("PERIOD_ADJUSTED_PRICE",contractService.multiply(commissionAGENTBO.get("PERIOD_ADJUSTED_PRICE"), rate));
					SDK.getBOAPI().update("BO_EU_DNCTT_COMMISSION_PERIOD_AGENT", commissionAGENTBO);
				}
			
			// The parent row is written last and receives the new price exactly as sent.
			DBSql.update("update BO_EU_DNCTT_COMMISSION_PERIOD set PERIOD_ADJUSTED_PRICE=? where ID=?", new Object[] {periodPrice,id});
			return ResponseObject.newOkResponse();
		}
		
		@Mapping("com.jalmevik.user.apps.donenow_ctt.approve_initCommissionPrice")
		public ResponseObject initCommissionPrice(UserContext uc, String ids) {
			// The ids are processed in order, without a transaction. An approved id stops the loop
			// with an error, and any ids before it have already been reset to COMMISSION_DOLLARS.
			for(String id :ids.split(",")) {
				RowMap period = DBSql.getMap("select * from BO_EU_DNCTT_COMMISSION_PERIOD where ID=?", new Object[] {id});
				String APPROVE_AND_POST_DATE = period.getString("APPROVE_AND_POST_DATE");
				System.out.println("APPROVE_AND_POST_DATE------------"+APPROVE_AND_POST_DATE);
				if(StringUtils.isNotBlank(APPROVE_AND_POST_DATE)) {
					return ResponseObject.newErrResponse("已审批不允许修改");
				}
				DBSql.update("update BO_EU_DNCTT_COMMISSION_PERIOD set PERIOD_ADJUSTED_PRICE=COMMISSION_DOLLARS where ID=?", new Object[] {id});
			}
			return ResponseObject.newOkResponse();
		}
		
		@Mapping("com.jalmevik.user.apps.donenow_ctt.revoke_commission")
		public ResponseObject revokeCommission(UserContext uc,String ids) throws SQLException {
			 // The deduction's OBJECT_ID names the commission period. Removing the deduction and
			 // clearing the period's approval stamp run on the same connection, so they commit or
			 // roll back together.
			 Connection connUpdate = null;
		        try{
		        	 connUpdate = DBSql.open();
		        	 connUpdate.setAutoCommit(false);
				for(String id : ids.split(",")) {
					BO bo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION",id);
					    bo.set("CLOSED", 1);
						recordFormChanges.record(uc, bo, "撤销佣金审批"); //记录表单变化
						SDK.getBOAPI().remove("BO_EU_DNCRM_ACCOUNT_DEDUCTION", bo.getId(), connUpdate); // 移除当前业务对象，使用事务
						DBSql.update(connUpdate, "update BO_EU_DNCTT_COMMISSION_PERIOD set APPROVE_AND_POST_DATE=null,APPROVE_AND_POST_USER_ID=null where ID=?", new Object[] {bo.getString("OBJECT_ID")});
				}
		     		connUpdate.commit();
			    } catch (SQLException e) {
			        if (connUpdate != null && !connUpdate.isClosed()) {
			            try {
			                connUpdate.rollback();
			            } catch (SQLException ex) {
			                ex.printStackTrace();
			            }
			        }
			        return ResponseObject.newErrResponse("撤销失败：" + e.getMessage());
			    } finally {
			        if (connUpdate != null && !connUpdate.isClosed()) {
			        	DBSql.close(connUpdate);
			        }
			    }
				return ResponseObject.newOkResponse();
		}
		 /**
	     * 按总部账期批量匹配并更新佣金核对表
	     * 业务逻辑：通过账号+设备ID+规则编号+费用期关联3张表，批量更新C表字段
	     * @param uc 用户上下文
	     * @param headquartersFeePeriod 总部账期（必填）
	     * @return 更新结果统计
	     */
	    @Mapping("com.jalmevik.user.apps.donenow_ctt.matchBillByHeadquartersFeePeriod2")
	    public ResponseObject matchBillByHeadquartersFeePeriod2(UserContext uc, String headquartersFeePeriod) throws SQLException {
	        // Copies imported figures into matching commission periods for one fee period. An
	        // imported row matches a commission by account number, device id and rule number. The
	        // commission's bindid and the shared fee date then lead to the period row. All updates
	        // are committed in one transaction.
	        Connection connUpdate = null;
	        try {
	            // 1. 总部账期校验
	            if (StringUtils.isBlank(headquartersFeePeriod)) {
	                return ResponseObject.newErrResponse("总部费用账期不能为空");
	            }
	            String feePeriod = headquartersFeePeriod.trim();

	            // 2. 核心关联查询SQL
	            String querySql = "SELECT " +
	                    "a.ID AS a_id, " +        // A表id
	                    "a.COMMISSION_DOLLARS AS 佣金, " +
	                    "a.TOTAL_DOLLARS AS 基数, " +
	                    "a.RATIO AS 比例, " +
	                    "a.ZB_BILLING_DATE AS 账单日期, " +
	                    "c.ID AS c_id " +         // C表id
	                    "FROM BO_EU_DNCTT_COMMISSION_IMPORT a " +
	                    "JOIN BO_EU_DNCTT_COMMISSION b " +
	                    "ON a.ACCOUNT_USER_NO = b.NEW_ACCOUNT " +
	                    "AND a.DEVICE_ID = b.DEVICE_ID " +
	                    "AND a.RULE_NO = b.RULE_NO " +
	                    "JOIN BO_EU_DNCTT_COMMISSION_PERIOD c " +
	                    "ON a.ZB_FEE_DATE = c.ZB_FEE_DATE " +
	                    "AND b.bindid = c.bindid " +
	                    "WHERE a.ZB_FEE_DATE = ?";

	            // 3. 执行查询
	            List<RowMap> matchRecords = DBSql.getMaps(querySql, new Object[]{feePeriod});
	            // No match returns OK with totalMatched set to 0 instead of an error, and no
	            // connection is opened.
	            if (matchRecords == null || matchRecords.isEmpty()) {
	                Map<String, Object> result = new HashMap<String, Object>();
	                result.put("totalMatched", 0);
	                result.put("message", "未找到对应账期的记录");
	                
	                ResponseObject responseObject = ResponseObject.newOkResponse();
	                responseObject.setData(result);
	                return responseObject;
	            }

	            // 4. 事务更新
	            connUpdate = DBSql.open();
	            connUpdate.setAutoCommit(false);
	            int updateCount = 0;

	            // 循环处理每一条关联记录
	            for (RowMap record : matchRecords) {
	                // 字段大小写兼容
	                for (String key : record.keySet()) {
	                    // Upper-casing leaves the Chinese aliases unchanged, and a_id and c_id are
	                    // still read under their original lower-case keys.
	                    record.put(key.toUpperCase(), record.get(key) == null ? "" : record.get(key));
	                }

	                // 获取关联键值（双表）
	                String aId = record.getString("a_id");    // A表唯一标识
	                String cId = record.getString("c_id");    // C表唯一标识

	                // 仅校验关联表c的标识
	                if (StringUtils.isBlank(cId)) {
	                    System.out.println("跳过无c表ID的记录：" + record);
	                    continue;
	                }

	                // ------------------- 字段预处理 -------------------
	                Double commission = record.getDouble("佣金");
	                Double total = record.getDouble("基数");
	                String ratioStr = record.getString("比例");
	                String zbBillingDate = record.getString("账单日期");

	                // 佣金乘以1.06，保留2位小数
	                if (commission != null) {
	                	BigDecimal commissionBd = new BigDecimal(commission);
	                	BigDecimal resultBd = commissionBd.multiply(new BigDecimal("1.06"));
	                	resultBd = resultBd.setScale(2, BigDecimal.ROUND_HALF_UP);
	                	commission = resultBd.doubleValue();
	                }

	                // 比例转换（Double兼容）
	                Double ratio = 0.0;
	                // A trailing percent sign is stripped, so "12.5%" becomes 12.5. Anything that
	                // cannot be parsed leaves the ratio at 0.0, and the row is still updated.
	                if (StringUtils.isNotBlank(ratioStr)) {
	                    String pureRatio = ratioStr.replace("%", "").trim();
	                    if (StringUtils.isNumeric(pureRatio) || pureRatio.contains(".")) {
	                        try {
	                            ratio = Double.parseDouble(pureRatio);
	                        } catch (NumberFormatException e) {
	                            System.out.println("比例格式错误（使用默认值0.0）：" + ratioStr);
	                        }
	                    } else {
	                        System.out.println("比例非数字（使用默认值0.0）：" + ratioStr);
	                    }
	                }

	                // ------------------- 更新C表（按记录逐行更新） -------------------
	                DBSql.update(connUpdate,
	                        "UPDATE BO_EU_DNCTT_COMMISSION_PERIOD SET " +
	                                "COMMISSION_DOLLARS_IMPORT = ?, " +
	                                "TOTAL_DOLLARS_IMPORT = ?, " +
	                                "RATIO_IMPORT = ?, " +
	                                "ZB_BILLING_DATE = ?, " +
	                                "COMMISSION_IMPORT_ID = ? " +
	                                "WHERE ID = ?",
	                        new Object[]{
	                                commission, total, ratio, zbBillingDate,
	                                aId,             // A表的唯一ID
	                                cId              // C表的唯一ID
	                        }
	                );
	                // Counts statements executed, not rows changed, so it equals the number of
	                // records that had a period id.
	                updateCount++;
	            }

	            // 5. 事务提交
	            connUpdate.commit();
	            Map<String, Object> result = new HashMap<String, Object>();
	            result.put("totalMatched", matchRecords.size()); // 总匹配记录数
	            result.put("updateCount", updateCount);          // 实际更新行数
	            result.put("message", "已按 revoke_commission 风格完成更新");

	            ResponseObject responseObject = ResponseObject.newOkResponse();
	            responseObject.setData(result);
	            return responseObject;

	        } catch (SQLException e) {
	            // 事务回滚
	            if (connUpdate != null && !connUpdate.isClosed()) {
	                try {
	                    connUpdate.rollback();
	                } catch (SQLException ex) {
	                    ex.printStackTrace();
	                }
	            }
	            e.printStackTrace();
	            return ResponseObject.newErrResponse("处理失败：" + e.getMessage());
	        } finally {
	            // 关闭连接
	            if (connUpdate != null && !connUpdate.isClosed()) {
	                DBSql.close(connUpdate);
	            }
	        }
	    }
}
