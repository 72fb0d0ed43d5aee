package com.evvalio.apps.coe.pal.pal.repository.cache;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;

import java.util.List;

/** Stand-in for the host platform's repository property cache: reads APP_ACT_COE_PAL_PROP. */
public final class PALRepositoryPropertyCache {
    private PALRepositoryPropertyCache() {
    }

    public static List<PALRepositoryPropertyModel> getPropertyByPlId(String plId) {
        return new PALRepositoryPropertyDao().getPropertysByPlid(plId, null);
    }

    public static PALRepositoryPropertyModel getPropertyByPropertyId(String plId, String propertyId) {
        List<PALRepositoryPropertyModel> list = new PALRepositoryPropertyDao().getPropertysByPlid(plId, propertyId);
        return list.isEmpty() ? null : list.get(0);
    }
}
