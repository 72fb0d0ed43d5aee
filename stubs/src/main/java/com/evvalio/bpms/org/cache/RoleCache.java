package com.evvalio.bpms.org.cache;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's role cache: reads ORGROLE (roles and positions) each time. */
public final class RoleCache {
    private RoleCache() {
    }

    /** The role or position with the given number, or null. */
    public static RoleModel getModelByNo(String no) {
        RowMap r = DBSql.getMap("SELECT * FROM ORGROLE WHERE ROLENO=? ORDER BY ROLETYPE, ORDERINDEX", no);
        return r == null ? null : new RoleModel(r);
    }
}
