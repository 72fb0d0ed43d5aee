package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's repository model cache: models of APP_ACT_COE_PAL_REPOSITORY, read from the
 * table on first use and kept until put or reload.
 */
public final class PALRepositoryCache {
    private static final Store STORE = new Store();

    private PALRepositoryCache() {
    }

    public static Store getCache() {
        return STORE;
    }

    /** The cache object: get by id, put, reload. */
    public static final class Store {
        private final Map<String, PALRepositoryModel> models = new ConcurrentHashMap<>();

        public PALRepositoryModel get(String id) {
            if (id == null) return null;
            PALRepositoryModel m = models.get(id);
            if (m == null) {
                m = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(id);
                if (m != null) models.put(id, m);
            }
            return m;
        }

        public void put(String id, PALRepositoryModel model) {
            models.put(id, model);
        }

        public void reload() {
            models.clear();
        }
    }

    /** Adds every model below pid (children, their children...) of the workspace to list and ids. */
    public static void getAllChildrenModelsByPid(String wsId, String pid, List<PALRepositoryModel> list, Set<String> ids) {
        for (RowMap r : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLPARENTID=? ORDER BY PLORDERINDEX", wsId, pid)) {
            PALRepositoryModel m = new PALRepositoryModelImpl(r);
            if (ids.add(m.getId())) {
                list.add(m);
                getAllChildrenModelsByPid(wsId, m.getId(), list, ids);
            }
        }
    }

    /** Every version of a model, oldest first. */
    public static List<PALRepositoryModel> getByVersionId(String versionId) {
        return list("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLVERSIONID=? ORDER BY PLVER", versionId);
    }

    public static List<PALRepositoryModel> getByVersionId(String wsId, String versionId) {
        return list("SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE WSID=? AND PLVERSIONID=? ORDER BY PLVER", wsId, versionId);
    }

    static List<PALRepositoryModel> list(String sql, Object... args) {
        List<PALRepositoryModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps(sql, args)) out.add(new PALRepositoryModelImpl(r));
        return out;
    }
}
