package com.evvalio.bpms.commons.database;

/** Stand-in for the host platform's database utilities: only the kinds of database (SUPPLY) that callers read. */
public class DBUtils {
    public enum SUPPLY {
        MYSQL, ORACLE, SQLSERVER, POSTGRESQL;

        public String getName() {
            return name();
        }
    }
}
