/*
 * Carries the options for generating invoices (template, email, invoice date, date range, purchase
 * order, notes, payment term and display flags) from a caller into InvoiceService. InvoiceService
 * reads the invoice date, date range, payment term and notes when it fills each invoice header.
 * Date-range bounds can be set directly or as text that is parsed here. The invoice date defaults
 * lazily to the current day.
 */
package com.jalmevik.user.apps.donenow_ctt.service;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class InvoiceDealDto {
	private int processAction;
	private int invoiceTemplateId;
	private boolean isInvoiceEmail = false;
	private int emailTempId;
	private LocalDate invoiceDate;
	private LocalDate dateRangeFrom;
	private LocalDate dateRangeTo;
	private String purchaseOrderNo;
	private String notes;
	/**
	 * Boxed so it can stay null; it is passed unchanged into the invoice's PAYMENT_TERM_ID column.
	 */
	private Integer paymentTermId;
	private String ids;
	private boolean isShowPrint = false;
	private boolean isShowEmail = false;
	private boolean isQuickBooks = false;
	private long accountId;
	private long invoiceBatch;
	private String invoiceNo;
	private String thisIds;
	private String paymentTermName;
	private String paymentEndDate;
	/**
	 * Stored as the caller's own list, with no copy, so later changes the caller makes to it show
	 * through the getter.
	 */
	private List<Map<String, Object>> UserDefinedFieldValue;
	
	public int getProcessAction() {
		return processAction;
	}
	public void setProcessAction(int processAction) {
		this.processAction = processAction;
	}
	public int getInvoiceTemplateId() {
		return invoiceTemplateId;
	}
	public void setInvoiceTemplateId(int invoiceTemplateId) {
		this.invoiceTemplateId = invoiceTemplateId;
	}
	public boolean isInvoiceEmail() {
		return isInvoiceEmail;
	}
	public void setInvoiceEmail(boolean isInvoiceEmail) {
		this.isInvoiceEmail = isInvoiceEmail;
	}
	public int getEmailTempId() {
		return emailTempId;
	}
	public void setEmailTempId(int emailTempId) {
		this.emailTempId = emailTempId;
	}
	/**
	 * A missing date is replaced by today's date and kept in the field. Later calls therefore
	 * return the same date, even after midnight.
	 */
	public LocalDate getInvoiceDate() {
		if(invoiceDate == null) {
			invoiceDate = LocalDate.now();
		}
		return invoiceDate;
	}
	public void setInvoiceDate(LocalDate invoiceDate) {
		this.invoiceDate = invoiceDate;
	}
	
	public LocalDate getDateRangeFrom() {
		return dateRangeFrom;
	}
	public void setDateRangeFrom(LocalDate dateRangeFrom) {
		this.dateRangeFrom = dateRangeFrom;
	}
	/**
	 * Accepts text in ISO year-month-day form. Blank or null input leaves the current value
	 * unchanged. Unparsable text clears the field to null instead of throwing.
	 */
	public void setDateRangeFromStr(String dateRangeFrom) {
		try {
	        if (StringUtils.isNotBlank(dateRangeFrom)) {
	        	this.dateRangeFrom = LocalDate.parse(dateRangeFrom);
	        }
	    } catch (Exception e) {
	    	this.dateRangeFrom = null;
	    }
	}
	public LocalDate getDateRangeTo() {
		return dateRangeTo;
	}
	public void setDateRangeTo(LocalDate dateRangeTo) {
		this.dateRangeTo = dateRangeTo;
	}
	/**
	 * Same rules as setDateRangeFromStr: blank input keeps the old value, and a parse failure sets
	 * null.
	 */
	public void setDateRangeToStr(String dateRangeTo) {
		try {
	        if (StringUtils.isNotBlank(dateRangeTo)) {
	        	this.dateRangeTo = LocalDate.parse(dateRangeTo);
	        }
	    } catch (Exception e) {
	    	this.dateRangeTo = null;
	    }
	}
	public String getPurchaseOrderNo() {
		return purchaseOrderNo;
	}
	public void setPurchaseOrderNo(String purchaseOrderNo) {
		this.purchaseOrderNo = purchaseOrderNo;
	}
	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}
	public Integer getPaymentTermId() {
		return paymentTermId;
	}
	public void setPaymentTermId(Integer paymentTermId) {
		this.paymentTermId = paymentTermId;
	}
	public String getIds() {
		return ids;
	}
	public void setIds(String ids) {
		this.ids = ids;
	}
	public boolean isShowPrint() {
		return isShowPrint;
	}
	public void setShowPrint(boolean isShowPrint) {
		this.isShowPrint = isShowPrint;
	}
	public boolean isShowEmail() {
		return isShowEmail;
	}
	public void setShowEmail(boolean isShowEmail) {
		this.isShowEmail = isShowEmail;
	}
	public boolean isQuickBooks() {
		return isQuickBooks;
	}
	public void setQuickBooks(boolean isQuickBooks) {
		this.isQuickBooks = isQuickBooks;
	}
	public long getAccountId() {
		return accountId;
	}
	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	public long getInvoiceBatch() {
		return invoiceBatch;
	}
	public void setInvoiceBatch(long invoiceBatch) {
		this.invoiceBatch = invoiceBatch;
	}
	public String getInvoiceNo() {
		return invoiceNo;
	}
	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}
	public String getThisIds() {
		return thisIds;
	}
	public void setThisIds(String thisIds) {
		this.thisIds = thisIds;
	}
	public String getPaymentTermName() {
		return paymentTermName;
	}
	public void setPaymentTermName(String paymentTermName) {
		this.paymentTermName = paymentTermName;
	}
	public String getPaymentEndDate() {
		return paymentEndDate;
	}
	public void setPaymentEndDate(String paymentEndDate) {
		this.paymentEndDate = paymentEndDate;
	}
	public List<Map<String, Object>> getUserDefinedFieldValue() {
		return UserDefinedFieldValue;
	}
	public void setUserDefinedFieldValue(List<Map<String, Object>> userDefinedFieldValue) {
		UserDefinedFieldValue = userDefinedFieldValue;
	}
	
}
