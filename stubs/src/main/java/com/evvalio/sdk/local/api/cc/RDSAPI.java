package com.evvalio.sdk.local.api.cc;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import stubs.Db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the host platform's outside-database connection of the connection centre: the connection id names a
 * database on the local MariaDB server (setting "cc.ID" gives another name).
 */
public class RDSAPI {
    private final String database;

    public RDSAPI(String ccId) {
        this.database = Db.setting("cc." + ccId, ccId);
    }

    public List<RowMap> getMaps(String sql, Object... args) {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + Db.setting("db.host", "127.0.0.1") + ":"
                + Db.setting("db.port", "3306") + "/" + database, Db.setting("db.user", "apps"), Db.setting("db.password", "apps"))) {
            return DBSql.getMaps(c, sql, args);
        } catch (SQLException e) {
            throw new IllegalStateException("database " + database + ": " + e.getMessage(), e);
        }
    }
}
