package com.evvalio.bpms.bpmn.engine.model.run;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's saved, not yet committed task comment: one row of WFC_COMMENT_TEMP. */
public class TaskCommentTempModel {
    private final RowMap row;

    public TaskCommentTempModel(RowMap row) {
        this.row = row;
    }

    public String getTaskInstId() { return row.getString("TASKINSTID"); }
    public String getActionName() { return row.getString("ACTIONNAME"); }
    public String getMsg() { return row.getString("MSG"); }
    public String getCreateUser() { return row.getString("CREATEUSER"); }
}
