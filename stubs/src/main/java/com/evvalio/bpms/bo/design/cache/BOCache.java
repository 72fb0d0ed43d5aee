package com.evvalio.bpms.bo.design.cache;

import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.sdk.local.api.BOAPI;

import java.util.Map;

/**
 * Stand-in for the host platform's cache of BO definitions: a BO is its table, read from the database's columns.
 * A BO definition id of the stand-in is its table name.
 */
public final class BOCache {
    private static final BOCache INSTANCE = new BOCache();

    private BOCache() {
    }

    public static BOCache getInstance() {
        return INSTANCE;
    }

    /** The BO of the table, or null where there is no such table. */
    public BOModel getModelByEntityName(String entityName) {
        if (entityName == null || entityName.trim().isEmpty()) return null;
        try {
            Map<String, Integer> columns = BOAPI.columns(entityName.trim());
            return new BOModel(entityName.trim().toUpperCase(), columns);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public BOModel getModel(String id) {
        return getModelByEntityName(id);
    }
}
