package com.evvalio.apps.coe.pal.pal.repository.dao;

import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's repository level dao factory: reads APP_ACT_COE_PAL_REPOSITORY. */
public final class CoeProcessLevelDaoFacotory {
    private CoeProcessLevelDaoFacotory() {
    }

    public static CoeProcessLevelDao createCoeProcessLevel() {
        return new CoeProcessLevelDao();
    }

    /** The level dao. */
    public static final class CoeProcessLevelDao {
        public PALRepositoryModel getInstance(String id) {
            RowMap r = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", id);
            return r == null ? null : new PALRepositoryModelImpl(r);
        }

        public List<PALRepositoryModel> getAllCoeProcessLevelByWsId(String wsId) {
            List<PALRepositoryModel> out = new ArrayList<>();
            for (RowMap r : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? ORDER BY PLLEVEL, PLORDERINDEX", wsId)) {
                out.add(new PALRepositoryModelImpl(r));
            }
            return out;
        }
    }
}
