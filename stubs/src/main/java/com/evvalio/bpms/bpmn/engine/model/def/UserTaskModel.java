package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's user-task activity (ACTIVITYTYPE userTask of WFC_ACTIVITYDEF). */
public class UserTaskModel extends ActivityModel {
    private final String participant;

    public UserTaskModel(RowMap row) {
        super(row);
        this.participant = row.getString("PARTICIPANT");
    }

    public String getParticipant() { return participant; }
}
