package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's activity (node) of a process definition: one row of WFC_ACTIVITYDEF. */
public class ActivityModel {
    public String id;
    public String name;
    public String no;
    public String type;
    private final String processDefId;

    public ActivityModel(RowMap row) {
        this.id = row.getString("ID");
        this.name = row.getString("ACTIVITYNAME");
        this.no = row.getString("ACTIVITYNO");
        this.type = row.getString("ACTIVITYTYPE");
        this.processDefId = row.getString("PROCESSDEFID");
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getNo() { return no; }
    public String getType() { return type; }
    public String getProcessDefId() { return processDefId; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + name + "]";
    }
}
