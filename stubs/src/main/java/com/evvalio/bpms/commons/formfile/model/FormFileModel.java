package com.evvalio.bpms.commons.formfile.model;

import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;

import java.sql.Timestamp;

/** Stand-in for the host platform's form attachment model: the columns of WFC_FORMFILES. */
public class FormFileModel implements FormFile {
    private String id;
    private String appId;
    private String processInstId;
    private String taskInstId;
    private String boId;
    private String boName;
    private String boItemName;
    private String fileName;
    private long fileSize;
    private String remark;
    private String ext1;
    private int securityLevel;
    private String cloudInfo;
    private int orderIndex;
    private String groupName;
    private String createUser;
    private Timestamp createDate;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getProcessInstId() { return processInstId; }
    public void setProcessInstId(String processInstId) { this.processInstId = processInstId; }
    public String getTaskInstId() { return taskInstId; }
    public void setTaskInstId(String taskInstId) { this.taskInstId = taskInstId; }
    public String getBoId() { return boId; }
    public void setBoId(String boId) { this.boId = boId; }
    public String getBoName() { return boName; }
    public void setBoName(String boName) { this.boName = boName; }
    public String getBoItemName() { return boItemName; }
    public void setBoItemName(String boItemName) { this.boItemName = boItemName; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getExt1() { return ext1; }
    public void setExt1(String ext1) { this.ext1 = ext1; }
    public int getSecurityLevel() { return securityLevel; }
    public void setSecurityLevel(int securityLevel) { this.securityLevel = securityLevel; }
    public String getCloudInfo() { return cloudInfo; }
    public void setCloudInfo(String cloudInfo) { this.cloudInfo = cloudInfo; }
    public int getOrderIndex() { return orderIndex; }
    public void setOrderIndex(int orderIndex) { this.orderIndex = orderIndex; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public String getCreateUser() { return createUser; }
    public void setCreateUser(String createUser) { this.createUser = createUser; }
    public Timestamp getCreateDate() { return createDate; }
    public void setCreateDate(Timestamp createDate) { this.createDate = createDate; }
}
