package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's query of done tasks (WFH_TASK), by process instance or process definition. */
public class HistoryTaskQueryAPI {
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public HistoryTaskQueryAPI processInstId(String processInstId) {
        where.append(" AND PROCESSINSTID=?");
        args.add(processInstId);
        return this;
    }

    public HistoryTaskQueryAPI processDefId(String processDefId) {
        where.append(" AND PROCESSDEFID=?");
        args.add(processDefId);
        return this;
    }

    public List<HistoryTaskInstance> list() {
        List<HistoryTaskInstance> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM WFH_TASK WHERE 1=1" + where + " ORDER BY BEGINTIME", args.toArray())) {
            out.add(new HistoryTaskInstance(r));
        }
        return out;
    }
}
