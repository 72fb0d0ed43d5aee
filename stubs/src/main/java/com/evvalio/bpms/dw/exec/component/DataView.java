package com.evvalio.bpms.dw.exec.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's data-window view: its grid holds the named SQL parameters of the query. */
public class DataView {
    private final Datagrid datagrid;

    public DataView(Map<String, Object> sqlParams) {
        this.datagrid = new Datagrid(sqlParams);
    }

    public Datagrid getDatagrid() {
        return datagrid;
    }

    /** The grid of a data window. */
    public static class Datagrid {
        private final Map<String, Object> sqlParams;

        Datagrid(Map<String, Object> sqlParams) {
            this.sqlParams = sqlParams == null ? new LinkedHashMap<>() : sqlParams;
        }

        public Map<String, Object> getSqlParams() {
            return sqlParams;
        }
    }
}
