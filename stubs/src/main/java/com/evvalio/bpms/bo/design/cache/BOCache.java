package com.evvalio.bpms.bo.design.cache;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.sdk.local.api.BOAPI;

/** Stand-in for the host platform's BO model cache: a BO is known when its table exists in the database. */
public final class BOCache {
    private static final BOCache INSTANCE = new BOCache();

    private BOCache() {
    }

    public static BOCache getInstance() {
        return INSTANCE;
    }

    /** The model of the BO with that table name, or null when there is no such table. */
    public BOModel getModelByEntityName(String entityName) {
        try {
            BOAPI.columns(entityName);
            return new BOModel(entityName.toUpperCase());
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
