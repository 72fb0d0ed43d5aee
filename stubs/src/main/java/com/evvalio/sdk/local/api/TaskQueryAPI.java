package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's task query over the open tasks (WFC_TASK): activeTask() keeps the active
 * ones; target, processInstId and addQuery (a SQL condition, with an optional value) narrow them down.
 */
public class TaskQueryAPI {
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public TaskQueryAPI activeTask() {
        where.append(" AND CONTROLSTATE='active'");
        return this;
    }

    public TaskQueryAPI target(String uid) {
        return addQuery("TARGET=", uid);
    }

    public TaskQueryAPI processInstId(String processInstId) {
        return addQuery("PROCESSINSTID=", processInstId);
    }

    public TaskQueryAPI addQuery(String condition, Object value) {
        where.append(" AND ").append(condition);
        if (value != null) {
            where.append(" ?");
            args.add(value);
        }
        return this;
    }

    public List<TaskInstance> list() {
        List<TaskInstance> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM WFC_TASK WHERE 1=1" + where + " ORDER BY BEGINTIME", args.toArray())) {
            out.add(new TaskInstance(r));
        }
        return out;
    }
}
