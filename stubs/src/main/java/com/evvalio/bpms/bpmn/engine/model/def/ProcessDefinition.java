package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's process definition: one row of WFC_PROCESSDEF. */
public class ProcessDefinition {
    public String id;
    public String name;
    private final String appId;

    public ProcessDefinition(RowMap row) {
        this.id = row.getString("ID");
        this.name = row.getString("PROCESSNAME");
        this.appId = row.getString("APPID");
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getAppId() { return appId; }
}
