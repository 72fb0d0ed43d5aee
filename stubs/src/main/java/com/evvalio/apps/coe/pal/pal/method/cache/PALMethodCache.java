package com.evvalio.apps.coe.pal.pal.method.cache;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's modelling-method cache: reads APP_ACT_COE_PAL_METHOD. */
public final class PALMethodCache {
    private PALMethodCache() {
    }

    /** The methods of a category (process, control, data...). */
    public static List<PALMethodModel> getPALMethodModelListByMethod(String category) {
        List<PALMethodModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_METHOD WHERE CATEGORY=? ORDER BY ID", category)) out.add(new PALMethodModel(r));
        return out;
    }

    public static PALMethodModel getPALMethodModelById(String methodId) {
        RowMap r = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_METHOD WHERE ID=?", methodId);
        return r == null ? null : new PALMethodModel(r);
    }
}
