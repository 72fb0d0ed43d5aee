/*
 * Holds one to-do record as twenty-three string fields. HttpClientUtils.SendPend reads them
 * through the getters and writes each into its own XML element. Every getter returns its field and
 * every setter assigns it, with no checks or defaults, so an unset field stays null and SendPend
 * then writes the text "null". SendPend escapes every field except pcurl and mobileurl.
 */
package com.jalmevik.user.apps.app20250109170254.utils;

/*
 * 待办oa生成xml数据集合
 */
public class XmlDatasUtil {
//    待办的数据结构体
//    1. external_system_id 外部系统ID
    private String External_system_ID;
//    2. other_system_to_do_id 其它系统待办主键值
    private String Other_system_to_do_ID;
//    3. process_title 流程标题
    private String Process_title;
//    4. PCURL URL
    private String pcurl;
//    5. mobileurl
    private String mobileurl;
//    6. to_do_login_account 待办人登录帐号
    private String To_do_login_account;
//    7. to_do_creation_time 待办生成时间
    private String To_do_creation_time;
//    8. to_do_completion_time 待办完成时间
    private String To_do_completion_time;
//    9. to_do_status 待办状态
    private String To_do_status;
//    10.to_do_official_type 待办公文型号
    private String To_do_official_type;
//    11.viewtype 待办阅读类型
    private String viewtype;
//    12.createdate 待办生成日期数
    private String createdate;
//    13.donedate 待办完成日期数
    private String donedate;
//    14.receivedate 接收日期数
    private String receivedate;
//    15.receivetime 接收时间
    private String receivetime;
//    16.currentnodetype 流转类型
    private String currentnodetype;
//    17.requestcode 任务流程CODE
    private String requestcode;
//    18.currentnodename 当前节点名称
    private String currentnodename;
//    19.nooperator 无人操作人
    private String nooperator;
//    20.workcode 操作人workcode
    private String workcode;
//    21.workflowname 流程名称
    private String workflowname;
//    22.createrhrcode 流程创建人HRCODE
    private String createrhrcode;
//    23.createrworkcode 流程创建人工号
    private String createrworkcode;

    /**
     * Written to the outsysid element.
     */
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

    /**
     * Written to the content element.
     */
    public String getProcess_title() {
        return Process_title;
    }

    public void setProcess_title(String process_title) {
        Process_title = process_title;
    }

    /**
     * Written to pcurl as given, without escaping, unlike the other fields.
     */
    public String getPcurl() {
        return pcurl;
    }

    public void setPcurl(String pcurl) {
        this.pcurl = pcurl;
    }

    /**
     * Written to mobileurl as given, without escaping.
     */
    public String getMobileurl() {
        return mobileurl;
    }

    public void setMobileurl(String mobileurl) {
        this.mobileurl = mobileurl;
    }

    /**
     * Written to the hrcode element, the account that receives the to-do.
     */
    public String getTo_do_login_account() {
        return To_do_login_account;
    }

    public void setTo_do_login_account(String to_do_login_account) {
        To_do_login_account = to_do_login_account;
    }

    /**
     * Written to the createtime element.
     */
    public String getTo_do_creation_time() {
        return To_do_creation_time;
    }

    public void setTo_do_creation_time(String to_do_creation_time) {
        To_do_creation_time = to_do_creation_time;
    }

    /**
     * Written to the donetime element.
     */
    public String getTo_do_completion_time() {
        return To_do_completion_time;
    }

    public void setTo_do_completion_time(String to_do_completion_time) {
        To_do_completion_time = to_do_completion_time;
    }

    /**
     * Written to the status element.
     */
    public String getTo_do_status() {
        return To_do_status;
    }

    public void setTo_do_status(String to_do_status) {
        To_do_status = to_do_status;
    }

    /**
     * Written to the wftype element.
     */
    public String getTo_do_official_type() {
        return To_do_official_type;
    }

    public void setTo_do_official_type(String to_do_official_type) {
        To_do_official_type = to_do_official_type;
    }

    /**
     * Written to the viewtype element.
     */
    public String getViewtype() {
        return viewtype;
    }

    public void setViewtype(String viewtype) {
        this.viewtype = viewtype;
    }

    /**
     * Written to the createdate element.
     */
    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    /**
     * Written to the donedate element.
     */
    public String getDonedate() {
        return donedate;
    }

    public void setDonedate(String donedate) {
        this.donedate = donedate;
    }

    /**
     * Written to the receivedate element.
     */
    public String getReceivedate() {
        return receivedate;
    }

    public void setReceivedate(String receivedate) {
        this.receivedate = receivedate;
    }

    /**
     * Written to the receivetime element.
     */
    public String getReceivetime() {
        return receivetime;
    }

    public void setReceivetime(String receivetime) {
        this.receivetime = receivetime;
    }

    /**
     * Written to the currentnodetype element.
     */
    public String getCurrentnodetype() {
        return currentnodetype;
    }

    public void setCurrentnodetype(String currentnodetype) {
        this.currentnodetype = currentnodetype;
    }

    /**
     * Written to the requestcode element.
     */
    public String getRequestcode() {
        return requestcode;
    }

    public void setRequestcode(String requestcode) {
        this.requestcode = requestcode;
    }

    /**
     * Written to the currentnodename element.
     */
    public String getCurrentnodename() {
        return currentnodename;
    }

    public void setCurrentnodename(String currentnodename) {
        this.currentnodename = currentnodename;
    }

    /**
     * Written to the nooperator element.
     */
    public String getNooperator() {
        return nooperator;
    }

    public void setNooperator(String nooperator) {
        this.nooperator = nooperator;
    }

    /**
     * Written to the workcode element.
     */
    public String getWorkcode() {
        return workcode;
    }

    public void setWorkcode(String workcode) {
        this.workcode = workcode;
    }

    /**
     * Written to the workflowname element.
     */
    public String getWorkflowname() {
        return workflowname;
    }

    public void setWorkflowname(String workflowname) {
        this.workflowname = workflowname;
    }

    /**
     * Written to the createrhrcode element.
     */
    public String getCreaterhrcode() {
        return createrhrcode;
    }

    public void setCreaterhrcode(String createrhrcode) {
        this.createrhrcode = createrhrcode;
    }

    /**
     * Written to the createrworkcode element, the last field in the record.
     */
    public String getCreaterworkcode() {
        return createrworkcode;
    }

    public void setCreaterworkcode(String createrworkcode) {
        this.createrworkcode = createrworkcode;
    }
}
