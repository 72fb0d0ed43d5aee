package com.evvalio.apps.coe.pal.processlist.model;

import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;

/** Stand-in for the host platform's process-list settings of a workspace (its custom columns). */
public class ProcessListConfigModel {
    private String wsId;
    private JSONArray customColumns;
    private String createUser;
    private Timestamp createDate;

    public String getWsId() { return wsId; }
    public void setWsId(String wsId) { this.wsId = wsId; }
    public JSONArray getCustomColumns() { return customColumns; }
    public void setCustomColumns(JSONArray customColumns) { this.customColumns = customColumns; }
    public String getCreateUser() { return createUser; }
    public void setCreateUser(String createUser) { this.createUser = createUser; }
    public Timestamp getCreateDate() { return createDate; }
    public void setCreateDate(Object createDate) { this.createDate = stubs.Db.timestamp(createDate); }
}
