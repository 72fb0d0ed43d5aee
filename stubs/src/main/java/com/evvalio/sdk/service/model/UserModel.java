package com.evvalio.sdk.service.model;

import stubs.Db;

/**
 * Stand-in for the host platform's service-side user model: a user of ORGUSER with the session time (minutes) the
 * platform grants, from the setting session.time (30 by default).
 */
public class UserModel {
    public long getSessionTime() {
        return Long.parseLong(Db.setting("session.time", "30"));
    }
}
