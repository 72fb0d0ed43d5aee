package com.evvalio.sdk.local.api.cc;

import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSDataAccessException;
import stubs.Db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

/**
 * Stand-in for the host platform's named data source (connection centre). The settings cc.ID.url, cc.ID.user and
 * cc.ID.password (host.properties, system properties or environment) name its JDBC database; without them it is
 * the stand-in's own database.
 */
public class RDSAPI {
    private final String ccId;

    public RDSAPI(String ccId) {
        this.ccId = ccId;
    }

    public Connection open() {
        String url = Db.setting("cc." + ccId + ".url", null);
        if (url == null) return Db.open();
        try {
            return DriverManager.getConnection(url, Db.setting("cc." + ccId + ".user", ""), Db.setting("cc." + ccId + ".password", ""));
        } catch (SQLException e) {
            throw new AWSDataAccessException("data source " + ccId + ": " + e.getMessage(), e);
        }
    }

    public List<RowMap> getMaps(String sql, Object... params) {
        try (Connection c = open()) {
            return DBSql.getMaps(c, sql, params);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    /** The kind of database behind the data source, from its JDBC address. */
    public DBUtils.SUPPLY getSupply() {
        return DBUtils.SUPPLY.of(Db.setting("cc." + ccId + ".url", "jdbc:mariadb:"));
    }
}
