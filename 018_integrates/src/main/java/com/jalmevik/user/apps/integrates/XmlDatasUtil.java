/*
 * Holds one record of string values in two groups of fields, each with a plain getter and setter.
 * Nothing here parses, validates or converts: each setter stores its argument as given, null
 * included, and each getter returns that value, or null if it was never set. Instances are mutable
 * and define no equals, hashCode or toString, so two records holding the same values still compare
 * unequal.
 */
package com.jalmevik.user.apps.integrates;

/**
 * The class does no XML work itself; it only holds values that other code fills in and reads back.
 */
public class XmlDatasUtil {
	/**
	 * The first group mixes capitalised names with underscores and the lower-case pcurl and
	 * mobileurl. Accessor names copy that spelling, for example getExternal_system_ID, so code
	 * that looks values up by property name must use the same form.
	 */
	private String External_system_ID;
	private String Other_system_to_do_ID;
	private String Process_title;
	private String pcurl;
	private String mobileurl;
	private String To_do_login_account;
	/**
	 * Times, dates and status are kept as strings, so any text is accepted and no ordering,
	 * parsing or range check happens here.
	 */
	private String To_do_creation_time;
	private String To_do_completion_time;
	private String To_do_status;
	private String To_do_official_type;

	/**
	 * The remaining thirteen fields are lower-case single words. They do not depend on the first
	 * group, and nothing keeps the two groups consistent with each other.
	 */
	private String viewtype;
	private String createdate;
	private String donedate;
	private String receivedate;
	private String receivetime;
	private String currentnodetype;
	private String requestcode;
	private String currentnodename;
	private String nooperator;
	private String workcode;
	private String workflowname;
	private String createrhrcode;
	private String createrworkcode;

	public String getExternal_system_ID() {
		return External_system_ID;
	}

	/**
	 * Setters for capitalised fields assign without this, because the parameter name differs from
	 * the field only in the case of its first letter.
	 */
	public void setExternal_system_ID(String external_system_ID) {
		External_system_ID = external_system_ID;
	}

	public String getOther_system_to_do_ID() {
		return Other_system_to_do_ID;
	}

	public void setOther_system_to_do_ID(String other_system_to_do_ID) {
		Other_system_to_do_ID = other_system_to_do_ID;
	}

	public String getProcess_title() {
		return Process_title;
	}

	public void setProcess_title(String process_title) {
		Process_title = process_title;
	}

	public String getPcurl() {
		return pcurl;
	}

	public void setPcurl(String pcurl) {
		this.pcurl = pcurl;
	}

	public String getMobileurl() {
		return mobileurl;
	}

	public void setMobileurl(String mobileurl) {
		this.mobileurl = mobileurl;
	}

	public String getTo_do_login_account() {
		return To_do_login_account;
	}

	public void setTo_do_login_account(String to_do_login_account) {
		To_do_login_account = to_do_login_account;
	}

	public String getTo_do_creation_time() {
		return To_do_creation_time;
	}

	public void setTo_do_creation_time(String to_do_creation_time) {
		To_do_creation_time = to_do_creation_time;
	}

	public String getTo_do_completion_time() {
		return To_do_completion_time;
	}

	public void setTo_do_completion_time(String to_do_completion_time) {
		To_do_completion_time = to_do_completion_time;
	}

	public String getTo_do_status() {
		return To_do_status;
	}

	public void setTo_do_status(String to_do_status) {
		To_do_status = to_do_status;
	}

	public String getTo_do_official_type() {
		return To_do_official_type;
	}

	public void setTo_do_official_type(String to_do_official_type) {
		To_do_official_type = to_do_official_type;
	}

	public String getViewtype() {
		return viewtype;
	}

	public void setViewtype(String viewtype) {
		this.viewtype = viewtype;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public String getDonedate() {
		return donedate;
	}

	public void setDonedate(String donedate) {
		this.donedate = donedate;
	}

	public String getReceivedate() {
		return receivedate;
	}

	public void setReceivedate(String receivedate) {
		this.receivedate = receivedate;
	}

	public String getReceivetime() {
		return receivetime;
	}

	public void setReceivetime(String receivetime) {
		this.receivetime = receivetime;
	}

	public String getCurrentnodetype() {
		return currentnodetype;
	}

	public void setCurrentnodetype(String currentnodetype) {
		this.currentnodetype = currentnodetype;
	}

	public String getRequestcode() {
		return requestcode;
	}

	public void setRequestcode(String requestcode) {
		this.requestcode = requestcode;
	}

	public String getCurrentnodename() {
		return currentnodename;
	}

	public void setCurrentnodename(String currentnodename) {
		this.currentnodename = currentnodename;
	}

	public String getNooperator() {
		return nooperator;
	}

	public void setNooperator(String nooperator) {
		this.nooperator = nooperator;
	}

	public String getWorkcode() {
		return workcode;
	}

	public void setWorkcode(String workcode) {
		this.workcode = workcode;
	}

	public String getWorkflowname() {
		return workflowname;
	}

	public void setWorkflowname(String workflowname) {
		this.workflowname = workflowname;
	}

	public String getCreaterhrcode() {
		return createrhrcode;
	}

	public void setCreaterhrcode(String createrhrcode) {
		this.createrhrcode = createrhrcode;
	}

	public String getCreaterworkcode() {
		return createrworkcode;
	}

	public void setCreaterworkcode(String createrworkcode) {
		this.createrworkcode = createrworkcode;
	}

}
