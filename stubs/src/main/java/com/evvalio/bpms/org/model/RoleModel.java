package com.evvalio.bpms.org.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's role model: one row of ORGROLE (a role or a position). */
public class RoleModel {
    private final RowMap row;

    public RoleModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getName() { return row.getString("ROLENAME"); }
    public String getNo() { return row.getString("ROLENO"); }
}
