package com.evvalio.sdk.service.model;

import com.evvalio.bpms.commons.database.RowMap;
import stubs.Db;

/**
 * Stand-in for the host platform's service-side user model: a user of ORGUSER with the session time (minutes) the
 * platform grants, from the setting session.time (30 by default).
 */
public class UserModel {
    private final RowMap row;

    public UserModel(RowMap row) {
        this.row = row;
    }

    public String getUID() { return row.getString("USERID"); }
    public String getUserName() { return row.getString("USERNAME"); }

    public long getSessionTime() {
        return Long.parseLong(Db.setting("session.time", "30"));
    }
}
