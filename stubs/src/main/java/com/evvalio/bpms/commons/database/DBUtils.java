package com.evvalio.bpms.commons.database;

/** Stand-in for the host platform's database helper: the kinds of database a data source can be. */
public final class DBUtils {
    private DBUtils() {
    }

    /** A kind of database; getName answers its name in upper case (ORACLE, MYSQL...). */
    public enum SUPPLY {
        ORACLE, MYSQL, SQLSERVER, POSTGRESQL, DB2;

        public String getName() {
            return name();
        }

        /** The kind that a JDBC address names; MariaDB counts as MYSQL. */
        public static SUPPLY of(String jdbcUrl) {
            String u = jdbcUrl.toLowerCase();
            if (u.startsWith("jdbc:oracle")) return ORACLE;
            if (u.startsWith("jdbc:sqlserver")) return SQLSERVER;
            if (u.startsWith("jdbc:postgresql")) return POSTGRESQL;
            if (u.startsWith("jdbc:db2")) return DB2;
            return MYSQL;
        }
    }
}
