package com.evvalio.bpms.bpmn.engine.model.run;

import com.evvalio.bpms.commons.database.RowMap;

import java.sql.Timestamp;

/** Stand-in for the host platform's committed task comment: one row of WFC_COMMENT / WFH_COMMENT. */
public class TaskCommentModel {
    private final RowMap row;

    public TaskCommentModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getProcessInstId() { return row.getString("PROCESSINSTID"); }
    public String getTaskInstId() { return row.getString("TASKINSTID"); }
    public String getActivityDefId() { return row.getString("ACTIVITYDEFID"); }
    public String getActionName() { return row.getString("ACTIONNAME"); }
    public String getMsg() { return row.getString("MSG"); }
    public String getCreateUser() { return row.getString("CREATEUSER"); }
    public Timestamp getCreateDate() { return row.getTimestamp("CREATEDATE"); }
}
