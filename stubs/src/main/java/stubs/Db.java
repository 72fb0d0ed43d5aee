package stubs;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the host platform's database layer: one MariaDB database (sql_mode=ORACLE) that serves the
 * host stand-in and every part. Settings come from host.properties, a system property or an environment
 * variable of the same name in upper case with '_' for '.' (e.g. DB_NAME).
 */
public final class Db {
    private static final Properties SETTINGS = new Properties();
    static {
        try (InputStream in = Db.class.getResourceAsStream("/host.properties")) {
            if (in != null) SETTINGS.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Db() {
    }

    public static String setting(String key, String def) {
        String v = System.getProperty(key);
        if (v == null) v = System.getenv(key.toUpperCase().replace('.', '_'));
        if (v == null) v = SETTINGS.getProperty(key);
        return v == null ? def : v;
    }

    private static String server() {
        return "jdbc:mariadb://" + setting("db.host", "127.0.0.1") + ":" + setting("db.port", "3306") + "/";
    }

    private static String options() {
        return "?user=" + setting("db.user", "apps") + "&password=" + setting("db.password", "apps");
    }

    /** A point in time given as Timestamp, Date, milliseconds or text (as JSON values come). */
    public static java.sql.Timestamp timestamp(Object v) {
        if (v == null || v instanceof java.sql.Timestamp) return (java.sql.Timestamp) v;
        if (v instanceof java.util.Date) return new java.sql.Timestamp(((java.util.Date) v).getTime());
        if (v instanceof Number) return new java.sql.Timestamp(((Number) v).longValue());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        if (s.matches("\\d+")) return new java.sql.Timestamp(Long.parseLong(s));
        return java.sql.Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    public static String name() {
        return setting("db.name", "apps");
    }

    public static Connection open() {
        try {
            return DriverManager.getConnection(server() + name() + options());
        } catch (SQLException e) {
            throw new IllegalStateException("database " + name() + ": " + e.getMessage(), e);
        }
    }

    /** Creates the database (afresh when asked) and runs the host schema, then every part's db/schema.sql. */
    public static void init(boolean fresh) throws Exception {
        try (Connection c = DriverManager.getConnection(server() + options()); Statement st = c.createStatement()) {
            if (fresh) st.execute("DROP DATABASE IF EXISTS " + name());
            st.execute("CREATE DATABASE IF NOT EXISTS " + name() + " CHARACTER SET utf8mb4");
        }
        List<URL> scripts = new ArrayList<>(Collections.list(Db.class.getClassLoader().getResources("db/host.sql")));
        scripts.addAll(Collections.list(Db.class.getClassLoader().getResources("db/schema.sql")));
        try (Connection c = open()) {
            for (URL u : scripts) {
                try (InputStream in = u.openStream()) {
                    runScript(c, new String(in.readAllBytes(), StandardCharsets.UTF_8), u.toString());
                }
            }
        }
    }

    /**
     * Runs a script: statements end with ';' at the end of a line; a routine (CREATE FUNCTION / PROCEDURE /
     * TRIGGER) ends with a line holding only '/'. Lines starting with '--' are comments.
     */
    public static void runScript(Connection c, String text, String source) throws SQLException {
        StringBuilder sb = new StringBuilder();
        boolean routine = false;
        for (String line : text.split("\r?\n")) {
            String t = line.trim();
            if (sb.length() == 0 && (t.isEmpty() || t.startsWith("--"))) continue;
            if (sb.length() == 0) routine = t.toUpperCase().matches("CREATE\\s+(OR\\s+REPLACE\\s+)?(AGGREGATE\\s+)?(FUNCTION|PROCEDURE|TRIGGER).*");
            if (routine && t.equals("/")) {
                exec(c, sb.toString(), source);
                sb.setLength(0);
                continue;
            }
            sb.append(line).append('\n');
            if (!routine && t.endsWith(";")) {
                exec(c, sb.substring(0, sb.lastIndexOf(";")), source);
                sb.setLength(0);
            }
        }
        if (sb.toString().trim().length() > 0) exec(c, sb.toString(), source);
    }

    private static void exec(Connection c, String sql, String source) throws SQLException {
        try (Statement st = c.createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new SQLException(source + ": " + e.getMessage() + "\n" + sql, e);
        }
    }
}
