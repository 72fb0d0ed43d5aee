package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host platform's BO query builder. addQuery(condition, value): a condition ending in an
 * operator ("F=", "F >", "F like") takes the value as a parameter; one ending in a quote or an open bracket
 * ("F like '%", "ID IN (") has the value written after it as it is; a bare field name means "F="; a null
 * value leaves the condition as written ("F IS NOT NULL"), or, after an operator ("F="), is compared as SQL NULL.
 */
public class BOQueryAPI {
    private final String boName;
    private final StringBuilder where = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private final List<String> order = new ArrayList<>();
    private Connection conn;

    BOQueryAPI(String boName) {
        this.boName = boName;
    }

    public BOQueryAPI addQuery(String condition, Object value) {
        String c = condition.trim();
        where.append(where.length() == 0 ? " WHERE " : " AND ");
        if (value == null && !c.matches(".*[=<>]")) {
            where.append(c);
        } else if (c.endsWith("'") || c.endsWith("'%") || c.endsWith("(")) {
            where.append(c).append(value);
        } else {
            if (c.matches("[A-Za-z0-9_.]+")) c = c + "=";
            where.append(c).append(" ?");
            params.add(value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)
                    ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
        }
        return this;
    }

    /** A condition with ':NAME' placeholders filled from the map. */
    public BOQueryAPI addQuerySqlWhere(String sqlWhere, Map<String, Object> values) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(":(\\w+)").matcher(sqlWhere);
        while (m.find()) {
            params.add(values.get(m.group(1)));
            m.appendReplacement(out, "?");
        }
        m.appendTail(out);
        where.append(where.length() == 0 ? " WHERE " : " AND ").append(out);
        return this;
    }

    public BOQueryAPI bindId(String bindId) {
        return addQuery("BINDID=", bindId);
    }

    public BOQueryAPI connection(Connection conn) {
        this.conn = conn;
        return this;
    }

    public BOQueryAPI orderBy(String field) {
        order.add(field);
        return this;
    }

    public BOQueryAPI orderByCreated() {
        return orderBy("CREATEDATE");
    }

    public BOQueryAPI asc() {
        return direction(" ASC");
    }

    public BOQueryAPI desc() {
        return direction(" DESC");
    }

    private BOQueryAPI direction(String dir) {
        if (!order.isEmpty()) order.set(order.size() - 1, order.get(order.size() - 1).replaceAll(" (ASC|DESC)$", "") + dir);
        return this;
    }

    private String sql(String select) {
        StringBuilder sb = new StringBuilder("SELECT " + select + " FROM " + boName + where);
        if (!order.isEmpty()) sb.append(" ORDER BY ").append(String.join(",", order));
        return sb.toString();
    }

    private List<RowMap> rows(String sql) {
        return conn == null ? DBSql.getMaps(sql, params.toArray()) : DBSql.getMaps(conn, sql, params.toArray());
    }

    public List<BO> list() {
        List<BO> out = new ArrayList<>();
        for (RowMap r : rows(sql("*"))) out.add(BOAPI.toBO(r));
        return out;
    }

    /** The first selected record; null when there is none. */
    public BO detail() {
        List<RowMap> r = rows(sql("*") + " LIMIT 1");
        return r.isEmpty() ? null : BOAPI.toBO(r.get(0));
    }

    public BO detailById(String id) {
        return addQuery("ID=", id).detail();
    }

    public BO detailByBindId(String bindId) {
        return bindId(bindId).detail();
    }

    /** The value of the given field of the record with the given id. */
    public Object detailByField(String id, String field) {
        BO bo = addQuery("ID=", id).detail();
        return bo == null ? null : bo.get(field);
    }

    /** Copies the selected records into another BO table under the given process instance. */
    public CopyTo copyTo(String targetBoName, String bindId) {
        return new CopyTo(this, targetBoName, bindId);
    }

    public static class CopyTo {
        private final BOQueryAPI source;
        private final String target;
        private final String bindId;

        CopyTo(BOQueryAPI source, String target, String bindId) {
            this.source = source;
            this.target = target;
            this.bindId = bindId;
        }

        public int exec() {
            int n = 0;
            for (BO bo : source.list()) {
                bo.setId(null);
                n += new BOAPI().create(target, bo, bindId, bo.getCreateUser().isEmpty() ? "admin" : bo.getCreateUser());
            }
            return n;
        }
    }
}
