package com.evvalio.apps.coe.pal.pal.repository.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's repository property: one row of APP_ACT_COE_PAL_PROP. */
public class PALRepositoryPropertyModel {
    private final RowMap row;

    public PALRepositoryPropertyModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getPlId() { return row.getString("PLID"); }
    public String getPropertyId() { return row.getString("PROPERTYID"); }
    public String getPropertyName() { return row.getString("PROPERTYNAME"); }
    public String getPropertyValue() { return row.getString("PROPERTYVALUE"); }
}
