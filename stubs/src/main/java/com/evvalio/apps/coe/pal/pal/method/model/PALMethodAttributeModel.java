package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's modelling-method attribute: a row of APP_ACT_COE_PAL_METHOD_ATTR. */
public class PALMethodAttributeModel {
    private final RowMap row;

    public PALMethodAttributeModel(RowMap row) {
        this.row = row;
    }

    public String getKey() { return row.getString("ATTRKEY"); }
    public String getTitle() { return row.getString("TITLE"); }
    public String getNewTitle() { return row.getString("TITLE"); }
    public String getType() { return row.getString("ATTRTYPE"); }
    /** The attribute's settings (JSON text). */
    public String getRef() { return row.getString("REF"); }
    public boolean getUse() { return row.getInt("ISUSE") == 1; }
    public String getMethodId() { return row.getString("METHODID"); }
}
