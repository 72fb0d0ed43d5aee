package com.evvalio.apps.coe.pal.pal.repository.designer.manage;

import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

/** Stand-in for the host platform's designer API: diagram definitions of APP_ACT_COE_PAL_DESIGNER. */
public final class CoeDesignerAPIManager {
    private static final CoeDesignerAPIManager INSTANCE = new CoeDesignerAPIManager();

    private CoeDesignerAPIManager() {
    }

    public static CoeDesignerAPIManager getInstance() {
        return INSTANCE;
    }

    /** The stored definition of a model, or null when it has none. */
    public BaseModel getDefinition(String plId, int version) {
        RowMap r = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_DESIGNER WHERE PLID=?", plId);
        return r == null ? null : new BaseModel(plId, r.getString("DEFINITION"));
    }

    /** Stores a model's definition. */
    public void storeDefinition(BaseModel model) {
        if (DBSql.update("UPDATE APP_ACT_COE_PAL_DESIGNER SET DEFINITION=?, MODIFYDATE=? WHERE PLID=?", model.getDefinition(),
                new java.sql.Timestamp(System.currentTimeMillis()), model.getUUID()) == 0) {
            DBSql.update("INSERT INTO APP_ACT_COE_PAL_DESIGNER (PLID,DEFINITION,MODIFYDATE) VALUES (?,?,?)", model.getUUID(),
                    model.getDefinition(), new java.sql.Timestamp(System.currentTimeMillis()));
        }
    }
}
