package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's user cache: reads ORGUSER directly, so there is nothing to reload. */
public final class UserCache {
    private static final UserCache CACHE = new UserCache();

    private UserCache() {
    }

    public static UserCache getCache() {
        return CACHE;
    }

    public void reload() {
    }

    /** The user with the given user id, or null. */
    public static UserModel getModel(String uid) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGUSER WHERE USERID=?", uid);
        return r == null ? null : new UserModel(r);
    }
}
