package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's TaskAPI. */
public class TaskAPI {

    /** True when the action chosen on the task (its comment in WFC_COMMENT) is the given one. */
    public boolean isChoiceActionMenu(String taskInstId, String actionName) {
        return DBSql.getInt("SELECT COUNT(*) FROM WFC_COMMENT WHERE TASKINSTID=? AND ACTIONNAME=?", taskInstId, actionName) > 0;
    }
}
