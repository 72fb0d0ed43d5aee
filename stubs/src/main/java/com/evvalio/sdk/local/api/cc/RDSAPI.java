package com.evvalio.sdk.local.api.cc;

import com.evvalio.bpms.commons.database.DBUtils;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;
import stubs.Db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the host platform's relational data source of the connection centre. The data sources are named
 * in the settings files cc/datasources.properties on the class path: "CCID.supply" (the database kind, e.g.
 * MYSQL or ORACLE) and "CCID.database" (a database on the local MariaDB server; empty means the host's own
 * database). A connection id without settings is an error.
 */
public class RDSAPI {
    private static final Properties SOURCES = new Properties();
    static {
        try {
            for (URL u : Collections.list(RDSAPI.class.getClassLoader().getResources("cc/datasources.properties"))) {
                try (InputStream in = u.openStream()) {
                    SOURCES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final String ccId;

    public RDSAPI(String ccId) {
        if (ccId == null || SOURCES.getProperty(ccId + ".supply") == null) throw new IllegalArgumentException("no data source " + ccId);
        this.ccId = ccId;
    }

    public DBUtils.SUPPLY getSupply() {
        return DBUtils.SUPPLY.valueOf(SOURCES.getProperty(ccId + ".supply").trim().toUpperCase());
    }

    public List<RowMap> getMaps(String sql, Object... args) {
        try (Connection c = open()) {
            return DBSql.getMaps(c, sql, args);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Connection open() throws SQLException {
        String db = SOURCES.getProperty(ccId + ".database", "").trim();
        if (db.isEmpty()) return Db.open();
        return DriverManager.getConnection("jdbc:mariadb://" + Db.setting("db.host", "127.0.0.1") + ":" + Db.setting("db.port", "3306")
                + "/" + db + "?user=" + Db.setting("db.user", "apps") + "&password=" + Db.setting("db.password", "apps"));
    }
}
