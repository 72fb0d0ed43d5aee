package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's process repository: definitions (WFC_PROCESSDEF) and their nodes (WFC_ACTIVITYDEF). */
public class RepositoryAPI {

    public ProcessDefinition getProcessDefinition(String processDefId) {
        RowMap r = DBSql.getMap("SELECT * FROM WFC_PROCESSDEF WHERE ID=?", processDefId);
        return r == null ? null : new ProcessDefinition(r);
    }

    /** A node of the definition; a user task comes as UserTaskModel; null when the definition has no such node. */
    public ActivityModel getActivityModel(String processDefId, String activityDefId) {
        RowMap r = DBSql.getMap("SELECT * FROM WFC_ACTIVITYDEF WHERE PROCESSDEFID=? AND ID=?", processDefId, activityDefId);
        if (r == null) return null;
        return "userTask".equalsIgnoreCase(r.getString("ACTIVITYTYPE")) ? new UserTaskModel(r) : new ActivityModel(r);
    }

    public ActivityModel getProcessNode(String processDefId, String activityDefId) {
        return getActivityModel(processDefId, activityDefId);
    }
}
