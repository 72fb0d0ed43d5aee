package com.evvalio.bpms.bpmn.engine;

import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's process manager: the comments of a process instance, oldest first. */
public final class ProcessAPIManager {
    private static final ProcessAPIManager INSTANCE = new ProcessAPIManager();

    private ProcessAPIManager() {
    }

    public static ProcessAPIManager getInstance() {
        return INSTANCE;
    }

    public List<TaskCommentModel> getComments(String processInstId) {
        List<TaskCommentModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM (SELECT * FROM WFH_COMMENT WHERE PROCESSINSTID=? UNION ALL "
                + "SELECT * FROM WFC_COMMENT WHERE PROCESSINSTID=?) c ORDER BY CREATEDATE, ID", processInstId, processInstId)) {
            out.add(new TaskCommentModel(r));
        }
        return out;
    }
}
