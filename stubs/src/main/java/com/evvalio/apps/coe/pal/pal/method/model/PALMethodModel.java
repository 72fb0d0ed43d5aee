package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's modelling method (process.epc, control.policy...): a row of APP_ACT_COE_PAL_METHOD. */
public class PALMethodModel {
    private final RowMap row;

    public PALMethodModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getCategory() { return row.getString("CATEGORY"); }
    /** The app that provides the method. */
    public String getApp() { return row.getString("APPID"); }
    public String getTitle() { return row.getString("TITLE"); }

    /** The method's attributes (of every workspace). */
    public List<PALMethodAttributeModel> getAttributes() {
        List<PALMethodAttributeModel> out = new ArrayList<>();
        for (RowMap r : DBSql.getMaps("SELECT * FROM APP_ACT_COE_PAL_METHOD_ATTR WHERE METHODID=? ORDER BY ORDERINDEX", getId())) {
            out.add(new PALMethodAttributeModel(r));
        }
        return out;
    }
}
