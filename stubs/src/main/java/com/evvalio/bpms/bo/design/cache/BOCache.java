package com.evvalio.bpms.bo.design.cache;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

/**
 * Stand-in for the host platform's cache of BO models: the BO definitions in SYS_BOMODEL (ID, BONAME); a BO
 * table with no definition there is its own model (id = name).
 */
public class BOCache {
    private static final BOCache INSTANCE = new BOCache();

    public static BOCache getInstance() {
        return INSTANCE;
    }

    public BOModel getModel(String id) {
        RowMap r = DBSql.getMap("SELECT ID, BONAME FROM SYS_BOMODEL WHERE ID=?", id);
        return r == null ? null : new BOModel(r.getString("ID"), r.getString("BONAME"));
    }

    public BOModel getModelByEntityName(String name) {
        RowMap r = DBSql.getMap("SELECT ID, BONAME FROM SYS_BOMODEL WHERE UPPER(BONAME)=UPPER(?)", name);
        if (r != null) return new BOModel(r.getString("ID"), r.getString("BONAME"));
        boolean table = DBSql.getInt("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA=DATABASE() AND UPPER(TABLE_NAME)=UPPER(?)", name) > 0;
        return table ? new BOModel(name, name) : null;
    }
}
