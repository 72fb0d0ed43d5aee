package com.evvalio.bpms.org.model;

import com.evvalio.bpms.commons.database.RowMap;

/** Stand-in for the host platform's company model: one row of ORGCOMPANY. */
public class CompanyModel {
    private final RowMap row;

    public CompanyModel(RowMap row) {
        this.row = row;
    }

    public String getId() { return row.getString("ID"); }
    public String getName() { return row.getString("COMPANYNAME"); }
    public String getNo() { return row.getString("COMPANYNO"); }
}
