/*
 * Plain holder for one to-do record, with every field kept as a string and no checks or
 * conversion. SendOAProcessController fills it through the setters and passes the whole object to
 * HttpClientUtils.SendPend. It then reads each value back through the getters to copy it into a
 * BO_EU_OA_MOBILEURL row. No field has a default, so a setter the caller skips leaves that value
 * null, and nothing here checks the codes or date formats noted beside the fields.
 */
package com.jalmevik.user.apps.integration;

/**
 * Mutable bean with no constructor logic; the sending controller builds a new instance for every
 * push.
 */
public class XmlDatasUtil {
	/**
	 * The sending controller sets this to the constant LCZD, and it is stored as OUTSYSID.
	 */
	private String  External_system_ID; //外部系统编号
	private String Other_system_to_do_ID; //外部系统待办编号
	private String Process_title;//工单/流程标题
	private String pcurl;//PC端URL地址
	private String mobileurl;//移动端URL地址
	private String To_do_login_account;//接收待办登录账号
	/**
	 * The sending controller stores only the part of the formatted begin time from the space
	 * onward, so this holds the time of day with a leading space; the same string also goes into
	 * To_do_completion_time and receivetime.
	 */
	private String To_do_creation_time;//待办创建时间2022-02-10 15:29:34
	private String To_do_completion_time;//待办完成时间2022-02-10 15:29:34
	private String To_do_status;//待办状态0表示待办，1表示办结（必填）
	private String To_do_official_type;	//0文工作单，1表示文公文（必填）
	private String viewtype;//查看类型(0可重复查看，-1仅限一次查看)
	/**
	 * Filled with the date part before the space of the task's begin time; donedate and
	 * receivedate get that same date.
	 */
	private String createdate;//流程创建日期2022-02-10
	private String donedate;//流程结束日期2022-02-10
	private String receivedate;//节点接收日期2022-02-10
	private String receivetime;//节点接收时间2022-02-10 15:29:34
	private String currentnodetype;	//节点状态（0新传1提交2校准3办结4归档5抽回）
	private String requestcode;//请求编号
	private String currentnodename;//当前节点名称
	/**
	 * Gets the same login id as To_do_login_account and createrhrcode when the account lookup
	 * finds a row; otherwise all three stay null.
	 */
	private String nooperator;//办理人账号
	/**
	 * The sending controller sets this and createrworkcode to empty strings, not null.
	 */
	private String workcode;//OA工号
	private String workflowname;//流程标题
	private String createrhrcode;//创建人HR工号
	private String createrworkcode;//创建人OA工号
	public String getExternal_system_ID() {
		return External_system_ID;
	}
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
