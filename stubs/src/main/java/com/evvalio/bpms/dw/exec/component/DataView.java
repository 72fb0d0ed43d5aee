package com.evvalio.bpms.dw.exec.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's data window view: its data grid with the SQL's named parameters. */
public class DataView {
    private final Datagrid datagrid;

    public DataView(Map<String, Object> sqlParams) {
        this.datagrid = new Datagrid(sqlParams);
    }

    public Datagrid getDatagrid() {
        return datagrid;
    }

    /** The grid of a data window: the values of the SQL's named parameters (:NAME). */
    public static class Datagrid {
        private final Map<String, Object> sqlParams;

        Datagrid(Map<String, Object> sqlParams) {
            this.sqlParams = new LinkedHashMap<>(sqlParams);
        }

        public Map<String, Object> getSqlParams() {
            return sqlParams;
        }
    }
}
