package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform's process-instance query: conditions on WFC_PROCESS. addQuery takes a SQL
 * condition, either complete ("PROCESSDEFID IN (...)", value null) or ending in an operator ("CREATEUSER=", value).
 */
public class ProcessQueryAPI {
    private final StringBuilder where = new StringBuilder();
    private final List<Object> args = new ArrayList<>();

    public ProcessQueryAPI addQuery(String condition, Object value) {
        where.append(" AND ").append(condition);
        if (value != null) {
            where.append(" ?");
            args.add(value);
        }
        return this;
    }

    public List<ProcessInstance> list() {
        List<ProcessInstance> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM WFC_PROCESS WHERE 1=1" + where + " ORDER BY CREATEDATE", args.toArray())) {
            out.add(new ProcessInstance(r));
        }
        return out;
    }

    public ProcessInstance detailById(String processInstId) {
        return new ProcessAPI().getInstanceById(processInstId);
    }
}
