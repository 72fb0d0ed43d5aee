package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import com.evvalio.bpms.commons.database.RowMap;

import java.sql.Timestamp;

/** Stand-in for the host platform's task instance: one row of WFC_TASK (active) or WFH_TASK (history). */
public class TaskInstance {
    protected final RowMap row;

    public TaskInstance(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getProcessInstId() { return row.getString("PROCESSINSTID"); }
    public String getProcessDefId() { return row.getString("PROCESSDEFID"); }
    public String getActivityDefId() { return row.getString("ACTIVITYDEFID"); }
    public String getTarget() { return row.getString("TARGET"); }
    public String getOwner() { return row.getString("OWNER"); }
    public String getTitle() { return row.getString("TASKTITLE"); }
    public int getState() { return row.getInt("TASKSTATE"); }
    public String getControlState() { return row.getString("CONTROLSTATE"); }
    public String getParentTaskInstId() { return row.getString("PARENTTASKINSTID"); }
    public String getScopeId() { return row.getString("SCOPEID"); }
    public Timestamp getBeginTime() { return row.getTimestamp("BEGINTIME"); }
    public Timestamp getEndTime() { return row.getTimestamp("ENDTIME"); }
    public Timestamp getReadTime() { return row.getTimestamp("READTIME"); }
    public boolean isHistoryTask() { return row.getInt("ISHISTORY") == 1; }
}
