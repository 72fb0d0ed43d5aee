/*
 * Every entry point ends in log, which creates one change row. execute and the record overloads go
 * through write, which compares given values with the stored row found by ID; record with a bare
 * BO first finds that row's table through tableOf. The delete variants read the stored rows and
 * list every non-empty value as removed. Overloads without a Connection open their own and close
 * it in finally; the others use the caller's connection and leave it open.
 */
package dn;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOAPI;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Form-change log of the donenow apps: what changed on a BO record (field, old value, new value), by whom and
 * when, with the action's label ("删除", "注销", "取消拣货"...). One row of BO_EU_DNSYS_FORM_CHANGES per call, its
 * CHANGES a JSON array of {FIELD, OLD_VALUE, NEW_VALUE}. Called before the record is saved (the stored row is
 * the old value), before a delete (every stored value is removed) or on a record not yet stored (every value
 * is new).
 */
public class recordFormChanges {
    public static final String BO_NAME = "BO_EU_DNSYS_FORM_CHANGES";
    /**
     * Skipped both when comparing and when listing removed values; matched after the field name is
     * uppercased.
     */
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("ID", "ORGID", "BINDID", "CREATEDATE",
            "CREATEUSER", "UPDATEDATE", "UPDATEUSER", "PROCESSDEFID", "ISEND");

    /** Before save of a form: the form's data ($FORMDATA) against the stored record $BONAME/$BOID. */
    public static void execute(ProcessExecutionContext ctx) {
        Object data = ctx.getParameter("$FORMDATA");
        // $FORMDATA is used only when it is a BO; otherwise the context's own form data is
        // compared.
        BO formData = data instanceof BO ? (BO) data : ctx.getFormData();
        String boName = ctx.getParameterOfString("$BONAME");
        String boId = ctx.getParameterOfString("$BOID");
        // Without form data or a BO name there is nothing to compare, so nothing is logged.
        if (formData == null || boName == null) {
            return;
        }
        if (boId == null || boId.isEmpty()) {
            // With no $BOID, the form's own id selects the stored row.
            boId = formData.getId();
        }
        Connection conn = DBSql.open();
        try {
            write(ctx.getUserContext(), boName, boId, formData.getBindId(), formData.asMap(), "保存", conn);
        } finally {
            DBSql.close(conn);
        }
    }

    public static void record(UserContext uc, BO bo, String action) {
        Connection conn = DBSql.open();
        try {
            record(uc, bo, action, conn);
        } finally {
            DBSql.close(conn);
        }
    }

    /** The BO carries no BO name: its table is the BO table that holds its id (none for a record not yet stored). */
    public static void record(UserContext uc, BO bo, String action, Connection conn) {
        // If tableOf returns "", write skips both the stored-row lookup and the column filter, so
        // every non-system value that differs from "" is logged as new under BO_NAME "".
        write(uc, tableOf(bo.getId(), conn), bo.getId(), bo.getBindId(), bo.asMap(), action, conn);
    }

    /** fields holds ID and the changed columns. */
    public static void record(UserContext uc, String boName, Map<String, Object> fields, String action, Connection conn) {
        Object id = fields.get("ID");
        // Without an ID key, boId is null, no stored row is read, and every listed column counts
        // as new.
        write(uc, boName, id == null ? null : id.toString(), null, fields, action, conn);
    }

    public static void deleteBeforeRecord(UserContext uc, String boName, String boId, String action, Connection conn) {
        // A missing row logs nothing.
        RowMap row = DBSql.getMap(conn, "SELECT * FROM " + boName + " WHERE ID=?", boId);
        if (row != null) {
            log(uc, boName, row, removed(row), action, conn);
        }
    }

    public static void deleteByBindidBeforeRecord(UserContext uc, String boName, String bindId, String action, Connection conn) {
        // One change row per record with that BINDID.
        for (RowMap row : DBSql.getMaps(conn, "SELECT * FROM " + boName + " WHERE BINDID=?", bindId)) {
            log(uc, boName, row, removed(row), action, conn);
        }
    }

    private static void write(UserContext uc, String boName, String boId, String bindId, Map<String, Object> values, String action, Connection conn) {
        RowMap old = boId == null || boName.isEmpty() ? null : DBSql.getMap(conn, "SELECT * FROM " + boName + " WHERE ID=?", boId);
        // A value whose uppercased key is not among the table's columns is left out.
        Map<String, Integer> columns = boName.isEmpty() ? null : BOAPI.columns(boName);
        JSONArray changes = new JSONArray();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String field = e.getKey().toUpperCase();
            if (SYSTEM_FIELDS.contains(field) || columns != null && !columns.containsKey(field)) {
                continue;
            }
            // With no stored row, every field is compared against "".
            String before = old == null ? "" : text(old.get(field));
            String after = text(e.getValue());
            // Numeric text compares by value, so "5" and "5.00" are the same; "" against "0"
            // counts as a change, because "" is not a number.
            if (!same(before, after)) {
                changes.add(change(field, before, after));
            }
        }
        // Logged even when changes is empty, so every save leaves a row, with CHANGES "[]" when
        // nothing differed.
        RowMap ids = new RowMap();
        ids.put("ID", boId);
        // BINDID comes from the caller first, then the stored row, else "".
        ids.put("BINDID", bindId != null ? bindId : old == null ? "" : old.getString("BINDID"));
        log(uc, boName, ids, changes, action, conn);
    }

    private static JSONArray removed(RowMap row) {
        JSONArray changes = new JSONArray();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String field = e.getKey().toUpperCase();
            String before = text(e.getValue());
            // Empty values are left out, since removing them changes nothing.
            if (!SYSTEM_FIELDS.contains(field) && !before.isEmpty()) {
                changes.add(change(field, before, ""));
            }
        }
        return changes;
    }

    private static void log(UserContext uc, String boName, RowMap record, JSONArray changes, String action, Connection conn) {
        BO log = new BO();
        log.setBindId(record.getString("BINDID"));
        // BO_NAME is stored uppercased, whatever case the caller used.
        log.set("BO_NAME", boName.toUpperCase());
        log.set("BO_ID", record.getString("ID"));
        log.set("ACTION", action);
        log.set("CHANGES", changes.toJSONString());
        SDK.getBOAPI().createDataBO(BO_NAME, log, uc, conn);
    }

    private static JSONObject change(String field, String before, String after) {
        // The ordered fastjson object keeps FIELD, OLD_VALUE, NEW_VALUE in insertion order in the
        // JSON.
        JSONObject change = new JSONObject(true);
        change.put("FIELD", field);
        change.put("OLD_VALUE", before);
        change.put("NEW_VALUE", after);
        return change;
    }

    /** The BO table (one with an ID column) whose row has this id; "" when the id is in none. */
    private static String tableOf(String id, Connection conn) {
        if (id == null) {
            return "";
        }
        // Lists the current schema's base tables named bo_ (the ! escape makes _ literal) that
        // have an ID column, leaving out the change table itself.
        List<String> tables = DBSql.getList(conn, "SELECT t.TABLE_NAME FROM information_schema.TABLES t WHERE t.TABLE_SCHEMA=DATABASE()"
                + " AND t.TABLE_TYPE='BASE TABLE' AND t.TABLE_NAME LIKE 'bo!_%' ESCAPE '!' AND UPPER(t.TABLE_NAME)<>?"
                + " AND EXISTS (SELECT 1 FROM information_schema.COLUMNS c WHERE c.TABLE_SCHEMA=t.TABLE_SCHEMA"
                + " AND c.TABLE_NAME=t.TABLE_NAME AND c.COLUMN_NAME='ID')", String.class, BO_NAME);
        StringBuilder sql = new StringBuilder();
        Object[] params = new Object[tables.size()];
        // One SELECT per table joined by UNION ALL, each naming its table as a literal and binding
        // the same id; for tables bo_a and bo_b: SELECT 'bo_a' T FROM bo_a WHERE ID=? UNION ALL
        // SELECT 'bo_b' T FROM bo_b WHERE ID=?, params [id, id].
        for (int i = 0; i < tables.size(); i++) {
            sql.append(i == 0 ? "" : " UNION ALL ").append("SELECT '").append(tables.get(i)).append("' T FROM ")
                    .append(tables.get(i)).append(" WHERE ID=?");
            params[i] = id;
        }
        // With no candidate tables no query runs.
        return tables.isEmpty() ? "" : DBSql.getString(conn, sql.toString(), params);
    }

    private static String text(Object v) {
        if (v instanceof Date) {
            // A Date at exactly midnight keeps only its 10-character date part, so a date field
            // compares equal to the same date written as text.
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        String s = v == null ? "" : v.toString();
        // Text ending in " 00:00:00" loses those 9 characters, matching how midnight Dates are
        // shortened.
        return s.endsWith(" 00:00:00") ? s.substring(0, s.length() - 9) : s;
    }

    private static boolean same(String a, String b) {
        if (a.equals(b)) {
            return true;
        }
        try {
            // BigDecimal compareTo ignores scale, unlike equals; text that is not a number throws
            // and counts as different.
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
