package com.evvalio.apps.coe.pal.pal.repository;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's repository API: a workspace's attribute settings of a method (APP_ACT_COE_PAL_METHOD_ATTR). */
public final class PALRepositoryAPIManager {
    private static final PALRepositoryAPIManager INSTANCE = new PALRepositoryAPIManager();

    private PALRepositoryAPIManager() {
    }

    public static PALRepositoryAPIManager getInstance() {
        return INSTANCE;
    }

    /** The attributes of the method in the workspace (or of every workspace); only the used ones unless all is true. */
    public List<PALMethodAttributeModel> getValidAttributeModels(String wsId, String methodId, boolean all) {
        List<PALMethodAttributeModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_METHOD_ATTR WHERE METHODID=? AND (WSID=? OR WSID IS NULL OR WSID='')"
                + (all ? "" : " AND ISUSE=1") + " ORDER BY ORDERINDEX", methodId, wsId)) {
            out.add(new PALMethodAttributeModel(r));
        }
        return out;
    }

    public List<PALMethodAttributeModel> getValidAndUseAttributeModels(String wsId, String methodId) {
        return getValidAttributeModels(wsId, methodId, false);
    }
}
