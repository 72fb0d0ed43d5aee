package com.evvalio.bpms.util;

import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.exception.AWSDataAccessException;
import stubs.Db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's SQL helper: runs the SQL on the one MariaDB database.
 * The trailing arguments of a call are, in the forms the callers use: positional parameters (an Object[] or
 * plain values), or a column label followed by the parameters (getString/getInt(sql, "COL", ...)), or a Map of
 * named parameters for ':NAME' placeholders. A call without a Connection opens and closes its own.
 */
public final class DBSql {
    private DBSql() {
    }

    public static Connection open() {
        return Db.open();
    }

    public static void close(Connection conn) {
        close(conn, null, null);
    }

    public static void close(Connection conn, Statement st, ResultSet rs) {
        try {
            if (rs != null) rs.close();
            if (st != null) st.close();
            if (conn != null) conn.close();
        } catch (SQLException e) {
            // already closed
        }
    }

    // ---------------------------------------------------------------- queries

    public static List<RowMap> getMaps(String sql, Object... args) {
        return withConn(c -> getMaps(c, sql, args));
    }

    public static List<RowMap> getMaps(Connection conn, String sql, Object... args) {
        Call call = Call.of(sql, args);
        return run(conn, call, ps -> {
            List<RowMap> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) list.add(row(rs));
            }
            return list;
        });
    }

    public static RowMap getMap(String sql, Object... args) {
        return withConn(c -> getMap(c, sql, args));
    }

    public static RowMap getMap(Connection conn, String sql, Object... args) {
        List<RowMap> rows = getMaps(conn, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static String getString(String sql, Object... args) {
        return withConn(c -> getString(c, sql, args));
    }

    /** The named column (or the first one) of the first row; "" where there is no row or the value is null. */
    public static String getString(Connection conn, String sql, Object... args) {
        Call call = Call.of(sql, args);
        RowMap row = getMap(conn, call.sql, call.params.toArray());
        if (row == null || row.isEmpty()) return "";
        return call.column != null ? row.getString(call.column) : row.getString(row.keySet().iterator().next());
    }

    public static int getInt(String sql, Object... args) {
        return withConn(c -> getInt(c, sql, args));
    }

    public static int getInt(Connection conn, String sql, Object... args) {
        String s = getString(conn, sql, args);
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    public static long getLong(Connection conn, String sql, Object... args) {
        String s = getString(conn, sql, args);
        return s.isEmpty() ? 0 : (long) Double.parseDouble(s);
    }

    public static double getDouble(String sql, Object... args) {
        return withConn(c -> getDouble(c, sql, args));
    }

    public static double getDouble(Connection conn, String sql, Object... args) {
        String s = getString(conn, sql, args);
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    /** The first column of every row, converted to the given type (String, Integer, Long, Double). */
    public static <T> List<T> getList(String sql, Class<T> type, Object... args) {
        return withConn(c -> getList(c, sql, type, args));
    }

    public static <T> List<T> getList(Connection conn, String sql, Class<T> type, Object... args) {
        List<T> out = new ArrayList<>();
        for (RowMap r : getMaps(conn, sql, args)) {
            String s = r.isEmpty() ? "" : r.getString(r.keySet().iterator().next());
            Object v = s;
            if (type == Integer.class) v = s.isEmpty() ? null : (int) Double.parseDouble(s);
            else if (type == Long.class) v = s.isEmpty() ? null : (long) Double.parseDouble(s);
            else if (type == Double.class) v = s.isEmpty() ? null : Double.parseDouble(s);
            out.add(type.cast(v));
        }
        return out;
    }

    public static <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
        return withConn(c -> run(c, Call.of(sql, args), ps -> {
            List<T> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int i = 0;
                while (rs.next()) list.add(mapper.mapRow(rs, i++));
            }
            return list;
        }));
    }

    public static <T> T getObject(String sql, RowMapper<T> mapper, Object... args) {
        List<T> list = query(sql, mapper, args);
        return list.isEmpty() ? null : list.get(0);
    }

    // ---------------------------------------------------------------- updates

    public static int update(String sql, Object... args) {
        return withConn(c -> update(c, sql, args));
    }

    public static int update(Connection conn, String sql, Object... args) {
        return run(conn, Call.of(sql, args), PreparedStatement::executeUpdate);
    }

    /** Runs the statement once per map of named parameters. */
    public static int[] batchUpdate(String sql, List<? extends Map<String, ?>> rows) {
        return withConn(c -> {
            int[] n = new int[rows.size()];
            for (int i = 0; i < rows.size(); i++) n[i] = update(c, sql, rows.get(i));
            return n;
        });
    }

    // ---------------------------------------------------------------- plumbing

    interface Work<T> {
        T run(Connection c) throws SQLException;
    }

    interface StatementWork<T> {
        T run(PreparedStatement ps) throws SQLException;
    }

    private static <T> T withConn(Work<T> w) {
        try (Connection c = Db.open()) {
            return w.run(c);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    private static <T> T run(Connection conn, Call call, StatementWork<T> w) {
        try (PreparedStatement ps = conn.prepareStatement(call.sql)) {
            for (int i = 0; i < call.params.size(); i++) ps.setObject(i + 1, jdbc(call.params.get(i)));
            return w.run(ps);
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage() + " [" + call.sql + "]", e);
        }
    }

    private static Object jdbc(Object v) {
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Enum || v instanceof StringBuffer || v instanceof StringBuilder || v instanceof com.alibaba.fastjson.JSON) return v.toString();
        if (v instanceof java.util.Collection || v instanceof java.util.Map) return com.alibaba.fastjson.JSON.toJSONString(v);
        return v;
    }

    public static RowMap row(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        RowMap m = new RowMap();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            if (v instanceof java.time.LocalDateTime) v = Timestamp.valueOf((java.time.LocalDateTime) v);
            else if (v instanceof java.time.LocalDate) v = java.sql.Date.valueOf((java.time.LocalDate) v);
            else if (v instanceof Clob) v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
            m.put(md.getColumnLabel(i), v);
        }
        return m;
    }

    /** The SQL with '?' placeholders, its parameters and, where given, the column to read. */
    static final class Call {
        String sql;
        String column;
        final List<Object> params = new ArrayList<>();

        static Call of(String sql, Object[] args) {
            Call c = new Call();
            List<Object> list = new ArrayList<>();
            if (args != null) for (Object a : args) list.add(a);
            if (list.size() == 1 && list.get(0) instanceof Object[]) list = new ArrayList<>(List.of((Object[]) list.get(0)));
            Map<?, ?> named = null;
            if (!list.isEmpty() && list.get(list.size() - 1) instanceof Map) named = (Map<?, ?>) list.remove(list.size() - 1);
            if (list.size() == 1 && list.get(0) instanceof Object[]) list = new ArrayList<>(List.of((Object[]) list.get(0)));
            int marks = count(sql);
            if (list.size() == marks + 1 && list.get(0) instanceof String && (named != null || marks == 0 || list.size() > 1)) {
                c.column = (String) list.remove(0);
                if (list.size() == 1 && list.get(0) instanceof Object[]) list = new ArrayList<>(List.of((Object[]) list.get(0)));
            }
            if (named != null) {
                c.sql = named(sql, named, c.params);
            } else {
                c.sql = sql;
                c.params.addAll(list);
            }
            return c;
        }

        private static int count(String sql) {
            int n = 0;
            boolean quoted = false;
            for (char ch : sql.toCharArray()) {
                if (ch == '\'') quoted = !quoted;
                else if (ch == '?' && !quoted) n++;
            }
            return n;
        }

        private static String named(String sql, Map<?, ?> values, List<Object> params) {
            StringBuilder out = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < sql.length(); i++) {
                char ch = sql.charAt(i);
                if (ch == '\'') quoted = !quoted;
                if (!quoted && ch == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
                        && (i == 0 || sql.charAt(i - 1) != ':')) {
                    int j = i + 1;
                    while (j < sql.length() && Character.isJavaIdentifierPart(sql.charAt(j))) j++;
                    String name = sql.substring(i + 1, j);
                    params.add(lookup(values, name));
                    out.append('?');
                    i = j - 1;
                } else {
                    out.append(ch);
                }
            }
            return out.toString();
        }

        private static Object lookup(Map<?, ?> values, String name) {
            if (values.containsKey(name)) return values.get(name);
            for (Map.Entry<?, ?> e : values.entrySet()) {
                if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) return e.getValue();
            }
            return null;
        }
    }
}
