package com.evvalio.bpms.schedule.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's scheduled job entry: one row of SYS_SCHEDULE. */
public class AWSScheduleModel {
    private final RowMap row;

    public AWSScheduleModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getGroupName() { return row.getString("GROUPNAME"); }
    public String getName() { return row.getString("JOBNAME"); }
    public String getClassName() { return row.getString("CLASSNAME"); }
    public String getUserParam() { return row.getString("USERPARAM"); }
    public String getCron() { return row.getString("CRON"); }
}
