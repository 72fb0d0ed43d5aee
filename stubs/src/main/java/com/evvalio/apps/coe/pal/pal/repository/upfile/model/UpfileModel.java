package com.evvalio.apps.coe.pal.pal.repository.upfile.model;

import java.sql.Timestamp;

/** Stand-in for the host platform's model attachment: one row of APP_ACT_COE_PAL_UPFILE (type f = file, s = shape). */
public class UpfileModel {
    private String uuid;
    private String pl_uuid;
    private String shape_uuid;
    private String type;
    private String fileName;
    private String createUser;
    private Timestamp createTime;
    private int download = 1;
    private int securityLevel;

    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getPl_uuid() { return pl_uuid; }
    public void setPl_uuid(String pl_uuid) { this.pl_uuid = pl_uuid; }
    public String getShape_uuid() { return shape_uuid; }
    public void setShape_uuid(String shape_uuid) { this.shape_uuid = shape_uuid; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getCreateUser() { return createUser; }
    public void setCreateUser(String createUser) { this.createUser = createUser; }
    public Timestamp getCreateTime() { return createTime; }
    public void setCreateTime(Timestamp createTime) { this.createTime = createTime; }
    public int getDownload() { return download; }
    public void setDownload(int download) { this.download = download; }
    public int getSecurityLevel() { return securityLevel; }
    public void setSecurityLevel(int securityLevel) { this.securityLevel = securityLevel; }
}
