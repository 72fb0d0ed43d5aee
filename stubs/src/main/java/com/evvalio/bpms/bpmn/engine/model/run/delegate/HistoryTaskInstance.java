package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's done task: one row of WFH_TASK. */
public class HistoryTaskInstance extends TaskInstance {
    public HistoryTaskInstance(RowMap row) {
        super(row);
    }

    @Override
    public boolean isHistoryTask() {
        return true;
    }
}
