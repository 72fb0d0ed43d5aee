/*
 * Generates invoices from account-deduction records, and later confirms, voids or deletes them,
 * through one shared instance. processInvoice loads posted rows and deduction rows for the given
 * IDs and groups the deductions by billing account, then by purchase order. It calls
 * createInvoiceAndDetails once per group. That method sums the posted rows through
 * calculateSummary, starts a process instance, stores the invoice and one detail per posted row,
 * and optionally links each deduction to the new invoice. invoiceUpdate works on invoices that
 * already exist: it relinks or unlinks their deductions, sets the void fields, or removes an
 * invoice that has nothing left.
 */
package com.jalmevik.user.apps.donenow_ctt.service;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;

import dn.recordFormChanges;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票处理服务类，单例实现
 */
public class InvoiceService {
    // 单例实例
    private static volatile InvoiceService instance;

    // 私有构造函数
    private InvoiceService() {}

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists.
     * The volatile field makes the fully built object visible to other threads.
     */
    public static InvoiceService getInstance() {
        if (instance == null) {
        	synchronized (InvoiceService.class) {
        		if (instance == null) {
                	instance = new InvoiceService();
                }
        	}
        }
        return instance;
    }

    /**
     * Builds invoices for a comma-separated list of deduction IDs and returns the IDs of those
     * created; blank input returns an empty list. With isDeal false, invoices and details are
     * still stored, but the deductions are not linked to them.
     */
    public List<String> processInvoice(UserContext uc, String accDeduIds, InvoiceDealDto param, boolean isDeal) {
        System.out.println("处理发票生成");
        System.out.println("accDeduIds:" + accDeduIds);
        if(StringUtils.isBlank(accDeduIds)) {
        	return new ArrayList<String>();
        }
        String[] dedIdArr = accDeduIds.split(",");
        // Builds one placeholder per ID, e.g. "7,8,9" gives "(?,?,?)". The earlier blank check
        // guarantees at least one element. The same string and ID array feed both queries, so the
        // two result sets cover the same IDs.
        StringBuilder where = new StringBuilder("(");
        for (int i = 0; i < dedIdArr.length; i++) {
        	where.append("?").append(i < dedIdArr.length - 1 ? "," : ")");
        }
        // Posted rows are kept only when they are not attached to an invoice that still exists
        // unvoided, have a billing account, and belong to the user's company. The deduction query
        // below has none of these filters.
        String sqlWhere = where.toString();
        // 1. 使用IN子句提前过滤
        List<RowMap> postedDataList = DBSql.getMaps("SELECT * FROM VIEW_EU_DNV_POSTED_ALL d "
                + "WHERE d.ID IN " + sqlWhere + " "
        		+ " AND ("
        		+ " d.invoice_id is null"
        		+ " OR d.invoice_id=''"
        		+ " OR NOT EXISTS(SELECT 1 FROM bo_eu_dnctt_invoice i WHERE i.id=d.invoice_id AND IS_VOIDED=0)"
        		+ ") "
        		+ " AND "
        		+ " d.bill_account_id is NOT NULL "
                + " AND d.ORGID='" + uc.getCompanyModel().getId() + "'"
                + " ORDER BY ACCOUNT_ID,BILL_ACCOUNT_ID", dedIdArr);
        // Adds an upper-case copy of every column key, so later lookups such as
        // getString("PURCHASE_ORDER_NO") work whatever case comes back. A blank BILL_ACCOUNT_ID is
        // replaced by the row's ACCOUNT_ID, so posted rows can match a group through either
        // column.
        postedDataList.forEach(row -> {
            row.forEach((key, value) -> {
                if(key.toUpperCase().equals("BILL_ACCOUNT_ID")) {
                	if(value != null  && ! StringUtils.isBlank(value.toString())) {
                		row.put(key.toUpperCase(), value);
                	}else {
                		row.put(key.toUpperCase(), row.get("ACCOUNT_ID"));
                	}
                }else {
                	row.put(key.toUpperCase(), value);
                }
            });
        });
        // Deduction rows decide which invoices are made. A deduction whose posted row was filtered
        // out above still joins a group, but it produces no detail line.
        List<RowMap> accountDedList = DBSql.getMaps("SELECT * FROM BO_EU_DNCRM_ACCOUNT_DEDUCTION "
        		+ " WHERE ID IN " + sqlWhere + " "
        		+ " ORDER BY ACCOUNT_ID,BILL_ACCOUNT_ID", dedIdArr);
        // 2. 预加载物品类型字典
        List<RowMap> itemTypeDict = DBSql.getMaps("SELECT OID,NAME FROM BO_EU_DND_GENERAL WHERE GENERAL_TABLE_ID='121' AND ORGID=?", uc.getCompanyModel().getId());
        
        // 3. 按 BILL_ACCOUNT_ID 分组（一级分组）
        Map<String, List<RowMap>> customerDedMap = accountDedList.stream()
            .filter(ded -> ded.get("BILL_ACCOUNT_ID") != null)
            .collect(Collectors.groupingBy(ded -> ded.get("BILL_ACCOUNT_ID").toString()));
        // Returns null rather than an empty list when no loaded deduction carries a
        // BILL_ACCOUNT_ID.
        if (customerDedMap.isEmpty()) {
            return null;
        }
        List<String> invoiceIds = new ArrayList<String>();
        // 4. 处理每个 ACCOUNT 分组
        for (Map.Entry<String, List<RowMap>> entry : customerDedMap.entrySet()) {
            // Despite its name, this key is the billing account ID, and the customer loaded below
            // is that billing account.
            String ACCOUNT_ID = entry.getKey();
            List<RowMap> customerDedList = entry.getValue();
            
            // 获取客户信息
            RowMap customer = DBSql.getMap("SELECT * FROM BO_EU_DNCRM_ACCOUNT WHERE ID = ?", ACCOUNT_ID);
            // A billing account that is missing or has no RESOURCE_ID gets no invoice, and its
            // deductions are skipped without notice.
            if (customer == null || StringUtils.isBlank(customer.getString("RESOURCE_ID"))) {
                continue;
            }
            
            // 按 PURCHASE_ORDER_NO 分组（二级分组）
            // 5. 先处理 PURCHASE_ORDER_NO 为空的 customerDedList 记录
            List<RowMap> noPoDedList = customerDedList.stream()
                .filter(ded -> StringUtils.isBlank(ded.getString("PURCHASE_ORDER_NO")))
                .collect(Collectors.toList());
            
            // All deductions without a purchase order for this account share one invoice, created
            // with an empty PO number.
            if (!noPoDedList.isEmpty()) {
                // 获取该 ACCOUNT 下 PO 为空的 posted 记录
                List<RowMap> noPoPostedList = postedDataList.stream()
                    .filter(p -> StringUtils.isBlank(p.getString("PURCHASE_ORDER_NO")))
                    .filter(p -> ACCOUNT_ID.equals(p.get("ACCOUNT_ID")) || ACCOUNT_ID.equals(p.get("BILL_ACCOUNT_ID")))
                    .collect(Collectors.toList());
                
                // 创建单个发票和发票明细
                String noPoInvoiceId = createInvoiceAndDetails(uc, customer, noPoPostedList, noPoDedList, 
                                                              itemTypeDict,
                                                              param, isDeal, "");
                // A null ID means creation failed inside createInvoiceAndDetails, so it is left
                // out of the result.
                if(StringUtils.isNotBlank(noPoInvoiceId)) {
                	invoiceIds.add(noPoInvoiceId);
                }
            }
            // Each distinct purchase order number becomes its own invoice. For example, POs A and
            // B plus some blank-PO rows on one account give three invoices.
            Map<String, List<RowMap>> poDedMap = customerDedList.stream()
                    .filter(ded -> StringUtils.isNotBlank(ded.getString("PURCHASE_ORDER_NO")))
                    .collect(Collectors.groupingBy(ded -> ded.getString("PURCHASE_ORDER_NO")));
                
            // 6. 处理 PURCHASE_ORDER_NO 不为空的记录
            for (Map.Entry<String, List<RowMap>> poEntry : poDedMap.entrySet()) {
                String poNo = poEntry.getKey();
                List<RowMap> poDedList = poEntry.getValue();
                
                // 获取该 PO 下的 posted 记录
                List<RowMap> poPostedList = postedDataList.stream()
                    .filter(p -> poNo.equals(p.getString("PURCHASE_ORDER_NO")))
                    .filter(p -> ACCOUNT_ID.equals(p.get("ACCOUNT_ID")) || ACCOUNT_ID.equals(p.get("BILL_ACCOUNT_ID")))
                    .collect(Collectors.toList());
                
                // 创建单个发票和发票明细
                String poInvoiceId = createInvoiceAndDetails(uc, customer, poPostedList, poDedList,
                                                            itemTypeDict,
                                                            param, isDeal, poNo);
                if(StringUtils.isNotBlank(poInvoiceId)) {
                	invoiceIds.add(poInvoiceId);
                }
            }
        }
        return invoiceIds;
    }

    /**
     * Totals the posted rows: e.g. DOLLARS 100 and 50 with TAX_DOLLARS 10 and 5 give totalMoney
     * 150, totalTax 15 and totalPrice 135. Hours are split by whether BILLABLE is blank. Prepaid
     * hours count rows with a contract block, so they overlap one of the other two sums.
     */
    private InvoiceSummary calculateSummary(List<RowMap> postedList) {
        InvoiceSummary summary = new InvoiceSummary();
        summary.totalMoney = postedList.stream().mapToDouble(p -> p.getDouble("DOLLARS")).sum();
        summary.totalTax = postedList.stream().mapToDouble(p -> p.getDouble("TAX_DOLLARS")).sum();
        summary.totalPrice = summary.totalMoney - summary.totalTax;
        summary.noBillHours = postedList.stream().filter(p -> StringUtils.isBlank(p.getString("BILLABLE"))).mapToDouble(p -> p.getDouble("BILLABLE_HOURS")).sum();
        summary.billHours = postedList.stream().filter(p -> StringUtils.isNotBlank(p.getString("BILLABLE"))).mapToDouble(p -> p.getDouble("BILLABLE_HOURS")).sum();
        summary.prepaidHours = postedList.stream().filter(p -> StringUtils.isNotBlank(p.getString("CONTRACT_BLOCK_ID"))).mapToDouble(p -> p.getDouble("BILLABLE_HOURS")).sum();
        return summary;
    }

    /**
     * Creates one invoice for a group and returns its ID, or null when any step throws. Posted
     * rows are matched to deductions by ID, because both queries in processInvoice select by the
     * same deduction IDs.
     */
    private String createInvoiceAndDetails(UserContext uc, RowMap customer, List<RowMap> postedList, 
    		List<RowMap> dedList,
            List<RowMap> itemTypeDict,
    		InvoiceDealDto param, boolean isDeal, String poNo) {

    	try {
	        InvoiceSummary summary = calculateSummary(postedList);
	        
	        // 创建发票
	        String invoiceNo = SDK.getRuleAPI().executeAtScript("B@left(@date,4)@mid(@date,6,2).@mid(@sequenceMonth(@companyId_invoice,4,0,1),7)", uc);
	        ProcessInstance pi = SDK.getProcessAPI().createProcessInstance("obj_a7d46a9dd4df40b899ddcf02113fe0d2", uc.getUID() , "新增账单" + invoiceNo);
	        
	        BO invoice = new BO();
            invoice.set("INVOICE_NO", invoiceNo);
            invoice.set("ACCOUNT_ID", customer.getString("ID"));
            invoice.set("ACCOUNT_NAME", customer.getString("NAME"));
            invoice.set("OWNER_RESOURCE_NAME",
            		DBSql.getString("SELECT USERNAME FROM orguser WHERE USERID=?", customer.getString("RESOURCE_ID")));
            
            invoice.set("INVOICE_DATE", param.getInvoiceDate());
            invoice.set("TOTAL", summary.totalMoney);
            invoice.set("TAX_VALUE", summary.totalTax);
            invoice.set("TOTAL_PRICE", summary.totalPrice);
            invoice.set("NOBILL_HOURS", summary.noBillHours);
            invoice.set("BILL_HOURS", summary.billHours);
            invoice.set("PREPAID_HOURS", summary.prepaidHours);
            invoice.set("DATE_RANGE_FROM", param.getDateRangeFrom());
            invoice.set("DATE_RANGE_TO", param.getDateRangeTo());
            invoice.set("PAYMENT_TERM_ID", param.getPaymentTermId());
            invoice.set("PURCHASE_ORDER_NO", poNo);
            invoice.set("NOTES", param.getNotes());
            String taxRegionName = StringUtils.isBlank(customer.getString("TAX_REGION_ID")) ? "" : 
        		DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ?", customer.getString("TAX_REGION_ID"));
            invoice.set("TAX_REGION_NAME", taxRegionName);
            invoice.setBindId(pi.getId());
            SDK.getBOAPI().create("BO_EU_DNCTT_INVOICE", invoice, pi, uc);
            recordFormChanges.record(uc, invoice, "保存发票：" + invoiceNo);
            
            // Keyed by deduction ID. Duplicate IDs make toMap throw, which the catch below turns
            // into a null result.
            Map<String, RowMap> dedIdMap = dedList.stream().collect(
            		Collectors.toMap(ded -> ded.getString("ID"), ded -> ded));
            // 创建发票明细
            int lineNo = 1;
            // Creates one detail per posted row, numbered from 1 in list order. The number is
            // written onto the deduction only when isDeal is set.
            for(RowMap posted : postedList) {
            	String dedId = posted.getString("ID");
            	RowMap ded = dedIdMap.get(dedId);
            	BO detail = new BO();
            	detail.setBindId(invoice.getBindId());
                detail.set("INVOICE_ID", invoice.getId());
                detail.set("ITEM_DATE", posted.get("ITEM_DATE"));
                detail.set("ITEM_DESC", StringUtils.isBlank(posted.getString("ITEM_DESC")) ? posted.get("ITEM_NAME") : posted.get("ITEM_DESC"));
                detail.set("RESOURCE_NAME", posted.get("RESOURCE_NAME"));
                detail.set("QUANTITY", posted.get("QUANTITY"));
                detail.set("RATE", posted.get("RATE"));
                detail.set("DOLLARS", posted.get("DOLLARS"));
                detail.set("HOURLY_RATE", posted.get("HOURLY_RATE"));
                detail.set("ROLE_NAME", posted.get("ROLE_NAME"));
                detail.set("WORK_TYPE", posted.get("WORK_TYPE"));
                detail.set("TAX_DOLLARS", posted.get("TAX_DOLLARS"));
                // These billing and account IDs come from the deduction row, not from the
                // normalized posted row.
                detail.set("BILL_ACCOUNT_ID", ded.getString("BILL_ACCOUNT_ID"));
                detail.set("ACCOUNT_ID", ded.getString("ACCOUNT_ID"));
                detail.set("ACCOUNT_DEDUCTION_ID", dedId);
                
                //可计费情况
                String contractTypeId = posted.getString("CONTRACT_TYPE_ID");
                String billableHours = posted.getString("BILLABLE_HOURS");
                // For contract types 1199 and 1201 the column holds a fixed text label instead of
                // hours. For 1202 and 1203 a different label replaces the hours only when BILLABLE
                // is non-blank. Any other type keeps the hours as text.
                if("1199".equals(contractTypeId) || "1201".equals(contractTypeId)) {
                	billableHours = "合同已包";
                }else if("1202".equals(contractTypeId) || "1203".equals(contractTypeId)) {
        			//合同类型
        			if(StringUtils.isNotBlank(posted.getString("BILLABLE"))) {
        				billableHours = "预支付";
        			}
            	}
                detail.set("BILLABLE_HOURS", billableHours);
                
                String itemTypeOid = posted.getString("ITEM_TYPE");
	    	    // Resolved from the preloaded company dictionary first. It falls back to a query
	    	    // by OID within the company, without the dictionary's table filter, and the name
	    	    // may still end up null.
	    	    String itemTypeName = itemTypeDict.stream()
	    	    		.filter(type -> itemTypeOid.equals(type.getString("OID")))
	    	    		.findFirst()
	    	    		.map(type -> type.getString("NAME"))
	    	    		.orElse(null);
	    	    if(itemTypeName == null) {
	    	    	itemTypeName = DBSql.getString("SELECT NAME FROM BO_EU_DND_GENERAL WHERE OID = ? AND ORGID=?", 
	    	    			itemTypeOid, uc.getCompanyModel().getId());
	    	    }
	    	    detail.set("ITEM_TYPE", itemTypeName);
	    	    
                
                // Stored as a percentage, e.g. a rate of 0.08 becomes 8.0.
                detail.set("EFFECTIVE_TAX_RATE", ded.getDouble("EFFECTIVE_TAX_RATE") * 100);
                detail.set("TAX_CATEGORY_NAME", ded.get("TAX_CATEGORY_NAME"));
                detail.set("CONTRACT_ID", ded.get("CONTRACT_ID"));
                
                SDK.getBOAPI().createDataBO("BO_EU_DNCTT_INVOICE_DETAIL", detail, uc);
                recordFormChanges.record(uc, detail, "保存账单明细：" + detail.getId());
                
                // 更新 account_deduction 表
                if(isDeal) {
                	// Linking the deduction to this invoice makes the posted view stop offering it
                	// for invoicing while the invoice stays unvoided.
                	BO dedBo = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION", dedId);
                	dedBo.set("INVOICE_ID", invoice.getId());
                    dedBo.set("INVOICE_LINE_ITEM_NO", lineNo);
                	recordFormChanges.record(uc, dedBo, "生成账单");
                    SDK.getBOAPI().update("BO_EU_DNCRM_ACCOUNT_DEDUCTION", dedBo);
                }
                lineNo ++;
            }
            return invoice.getId();
    	}catch(Exception e) {
    		// Any failure is printed and reported as null, and processInvoice then leaves this
    		// group out of its result.
    		e.printStackTrace();
    		return null;
    	}
    }

    /**
     * Plain holder for the sums calculateSummary produces and createInvoiceAndDetails writes into
     * the invoice header.
     */
    private static class InvoiceSummary {
    	double totalMoney;
        double totalTax;
        double totalPrice;
        double noBillHours;
        double billHours;
        double prepaidHours;
    }

	/**
	 * Applies dealStatus to each comma-separated invoice ID and always returns true. "生成发票" links
	 * still-unlinked deductions and clears the void fields. "作废发票" unlinks deductions and marks
	 * the invoice voided. Any other status touches no deduction and deletes the invoice.
	 */
	public boolean invoiceUpdate(UserContext uc, String invoiceIds, String dealStatus) {
		for(String invoiceId : invoiceIds.split(",")) {
			//获取发票
			BO invoice = SDK.getBOAPI().get("BO_EU_DNCTT_INVOICE", invoiceId);
			List<BO> invoiceDetails = SDK.getBOAPI().query("BO_EU_DNCTT_INVOICE_DETAIL")
					.bindId(invoice.getBindId())
					.addQuery("INVOICE_ID=", invoiceId)
					.orderBy("ACCOUNT_ID")
					.orderBy("BILL_ACCOUNT_ID").list();
			// Stays true unless the loop finds a reason to keep the invoice: any detail under
			// "生成发票", or a still-linked deduction under "作废发票". An invoice with no details is
			// therefore deleted in either case.
			boolean isDelete = true;
			int lineNo = 1;
			for(BO invoiceDetail : invoiceDetails) {
				String accountDeductionId = invoiceDetail.getString("ACCOUNT_DEDUCTION_ID");
				BO accountDeduction = SDK.getBOAPI().get("BO_EU_DNCRM_ACCOUNT_DEDUCTION", accountDeductionId);
				if(dealStatus.equals("生成发票")) {
					isDelete = false;
					if(StringUtils.isBlank(accountDeduction.getString("INVOICE_ID"))) {
						accountDeduction.set("INVOICE_ID", invoice.getId());
						// Line numbers restart at 1 per invoice and advance only for deductions
						// newly linked here.
						accountDeduction.set("INVOICE_LINE_ITEM_NO", lineNo);
						recordFormChanges.record(uc, accountDeduction, "生成发票");
						SDK.getBOAPI().update("BO_EU_DNCRM_ACCOUNT_DEDUCTION", accountDeduction);
						lineNo ++;
					}
				}else if(dealStatus.equals("作废发票")) {
					if(StringUtils.isNotBlank(accountDeduction.getString("INVOICE_ID"))) {
						isDelete = false;
						accountDeduction.set("INVOICE_ID", null);
						accountDeduction.set("INVOICE_LINE_ITEM_NO", 0);
						recordFormChanges.record(uc, accountDeduction, "作废发票");
						SDK.getBOAPI().update("BO_EU_DNCRM_ACCOUNT_DEDUCTION", accountDeduction);
						lineNo ++;
					}
				}
			}
			// Removes the process instance, then the invoice, then its details by bind ID. A
			// direct SQL delete then catches detail rows matching either the bind ID or the
			// invoice ID.
			if(isDelete) {
				SDK.getProcessAPI().deleteById(invoice.getBindId(), uc.getUID());
				SDK.getBOAPI().remove("BO_EU_DNCTT_INVOICE", invoiceId);
				SDK.getBOAPI().removeByBindId("BO_EU_DNCTT_INVOICE_DETAIL", invoice.getBindId());
				DBSql.update("DELETE FROM BO_EU_DNCTT_INVOICE_DETAIL WHERE BINDID=? OR INVOICE_ID=?", invoice.getBindId(), invoiceId);
			}else if(dealStatus.equals("生成发票")) {
				invoice.set("IS_VOIDED", 0);
				invoice.set("VOIDED_TIME", null);
				invoice.set("VOIDED_RESOURCE_ID", null);
				recordFormChanges.record(uc, invoice, "生成发票");
				SDK.getBOAPI().update("BO_EU_DNCTT_INVOICE", invoice);
			}else if(dealStatus.equals("作废发票")) {
				invoice.set("IS_VOIDED", 1);
				invoice.set("VOIDED_TIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				invoice.set("VOIDED_RESOURCE_ID", uc.getUID());
				recordFormChanges.record(uc, invoice, "作废发票");
				SDK.getBOAPI().update("BO_EU_DNCTT_INVOICE", invoice);
			}
			// Runs after the invoice is deleted or marked voided. It clears every deduction still
			// pointing at this invoice ID, including ones not reached through the detail lines.
			if(dealStatus.equals("作废发票")) {
				List <BO> deductions = SDK.getBOAPI().query("BO_EU_DNCRM_ACCOUNT_DEDUCTION").addQuery("INVOICE_ID=", invoiceId).list();
				for(BO deduction : deductions) {
					deduction.set("INVOICE_ID", null);
					deduction.set("INVOICE_LINE_ITEM_NO", 0);
					recordFormChanges.record(uc, deduction, "作废发票");
					SDK.getBOAPI().update("BO_EU_DNCRM_ACCOUNT_DEDUCTION", deduction);
				}
			}
		}
		return true;
	}
    
}
