package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import stubs.Db;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host platform's BO API: a BO name is its table, a field its column. Every BO table has the
 * system columns ID, BINDID (process instance), ORGID, CREATEUSER, CREATEDATE, UPDATEUSER, UPDATEDATE,
 * PROCESSDEFID and ISEND; fields that are no column of the table are not stored.
 */
public class BOAPI {
    private static final Map<String, Map<String, Integer>> COLUMNS = new ConcurrentHashMap<>();

    public BOQueryAPI query(String boName) {
        return new BOQueryAPI(boName);
    }

    public BOQueryAPI query(String boName, boolean checkSecurity) {
        return new BOQueryAPI(boName);
    }

    // ------------------------------------------------------------------ create

    public int create(String boName, BO bo, String bindId, String uid) {
        return insert(null, boName, bo, bindId, uid, null);
    }

    public int create(String boName, BO bo, String bindId, String uid, Connection conn) {
        return insert(conn, boName, bo, bindId, uid, null);
    }

    public int create(String boName, BO bo, ProcessInstance pi, UserContext uc) {
        return insert(null, boName, bo, pi == null ? null : pi.getId(), uid(uc), pi);
    }

    public int create(String boName, BO bo, ProcessInstance pi, UserContext uc, Connection conn) {
        return insert(conn, boName, bo, pi == null ? null : pi.getId(), uid(uc), pi);
    }

    public int[] create(String boName, List<BO> bos, String bindId, String uid) {
        int[] n = new int[bos.size()];
        for (int i = 0; i < n.length; i++) n[i] = create(boName, bos.get(i), bindId, uid);
        return n;
    }

    public int[] create(String boName, List<BO> bos, ProcessInstance pi, UserContext uc) {
        int[] n = new int[bos.size()];
        for (int i = 0; i < n.length; i++) n[i] = create(boName, bos.get(i), pi, uc);
        return n;
    }

    /** A record that belongs to no process (a data BO): its BINDID stays as the BO has it. */
    public int createDataBO(String boName, BO bo, UserContext uc) {
        return insert(null, boName, bo, bo.getBindId(), uid(uc), null);
    }

    public int createDataBO(String boName, BO bo, UserContext uc, Connection conn) {
        return insert(conn, boName, bo, bo.getBindId(), uid(uc), null);
    }

    public int[] createDataBO(String boName, List<BO> bos, UserContext uc) {
        int[] n = new int[bos.size()];
        for (int i = 0; i < n.length; i++) n[i] = createDataBO(boName, bos.get(i), uc);
        return n;
    }

    private static String uid(UserContext uc) {
        return uc == null ? "admin" : uc.getUID();
    }

    private int insert(Connection conn, String boName, BO bo, String bindId, String uid, ProcessInstance pi) {
        Map<String, Integer> cols = columns(boName);
        if (bo.getId() == null || bo.getId().isEmpty()) bo.setId(UUID.randomUUID().toString());
        bo.setBindId(bindId == null ? "" : bindId);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        defaults(bo, "CREATEUSER", uid);
        defaults(bo, "UPDATEUSER", uid);
        defaults(bo, "CREATEDATE", now);
        defaults(bo, "UPDATEDATE", now);
        defaults(bo, "ORGID", DBSql.getString("SELECT d.COMPANYID FROM ORGUSER u JOIN ORGDEPARTMENT d ON d.ID=u.DEPARTMENTID WHERE u.USERID=?", uid));
        if (pi != null) defaults(bo, "PROCESSDEFID", pi.getProcessDefId());
        defaults(bo, "ISEND", 0);
        Map<String, Object> values = values(bo, cols);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String c : values.keySet()) {
            names.append(names.length() == 0 ? "" : ",").append(c);
            marks.append(marks.length() == 0 ? "?" : ",?");
        }
        String sql = "INSERT INTO " + boName + " (" + names + ") VALUES (" + marks + ")";
        return conn == null ? DBSql.update(sql, values.values().toArray()) : DBSql.update(conn, sql, values.values().toArray());
    }

    private static void defaults(BO bo, String field, Object value) {
        if (bo.get(field) == null || "".equals(bo.get(field))) bo.set(field, value);
    }

    // ------------------------------------------------------------------ update, remove

    public int update(String boName, BO bo) {
        return update(boName, bo, null);
    }

    public int update(String boName, BO bo, Connection conn) {
        Map<String, Object> values = values(bo, columns(boName));
        values.remove("ID");
        values.remove("CREATEDATE");
        values.remove("CREATEUSER");
        values.put("UPDATEDATE", new Timestamp(System.currentTimeMillis()));
        StringBuilder set = new StringBuilder();
        for (String c : values.keySet()) set.append(set.length() == 0 ? "" : ",").append(c).append("=?");
        List<Object> params = new ArrayList<>(values.values());
        params.add(bo.getId());
        String sql = "UPDATE " + boName + " SET " + set + " WHERE ID=?";
        return conn == null ? DBSql.update(sql, params.toArray()) : DBSql.update(conn, sql, params.toArray());
    }

    public int remove(String boName, String id) {
        return DBSql.update("DELETE FROM " + boName + " WHERE ID=?", id);
    }

    public int remove(String boName, String id, Connection conn) {
        return DBSql.update(conn, "DELETE FROM " + boName + " WHERE ID=?", id);
    }

    public int removeByBindId(String boName, String bindId) {
        return DBSql.update("DELETE FROM " + boName + " WHERE BINDID=?", bindId);
    }

    public int removeByBindId(String boName, String bindId, Connection conn) {
        return DBSql.update(conn, "DELETE FROM " + boName + " WHERE BINDID=?", bindId);
    }

    // ------------------------------------------------------------------ reads

    public BO get(String boName, String id) {
        return query(boName).detailById(id);
    }

    /** One field of the record with the given id. */
    public Object get(String boName, String id, String field) {
        BO bo = get(boName, id);
        return bo == null ? null : bo.get(field);
    }

    /** The first record of the process instance (a form's main record). */
    public BO getByProcess(String boName, String bindId) {
        return query(boName).detailByBindId(bindId);
    }

    public BO getByKeyField(String boName, String field, String value) {
        return query(boName).addQuery(field + "=", value).detail();
    }

    /** The files uploaded into a file field of the record (WFC_FORMFILES), in their order. */
    public List<FormFile> getFiles(String boId, String field) {
        return DBSql.query("SELECT * FROM WFC_FORMFILES WHERE BOID=? AND UPPER(BOFIELDNAME)=UPPER(?) ORDER BY ORDERINDEX, CREATEDATE",
                new com.evvalio.bpms.commons.formfile.dao.FormFileDao().rowMapper(), boId, field);
    }

    /** Where the host keeps a form file: the "-form-" repository of its app, group BO name, file BO id/field. */
    public DCContext getFileDCContext(FormFile file) {
        return getFileDCContext(file, "-form-");
    }

    /** The form file in the named repository of its app (the caller sets the session). */
    public DCContext getFileDCContext(FormFile file, String repositoryName) {
        return new DCContext(null,
                com.evvalio.bpms.server.fs.dc.DCProfileManager.getDCProfile(file.getAppId(), repositoryName), file.getAppId(),
                file.getBoName(), file.getBoId() + "/" + file.getBoItemName(), file.getFileName());
    }

    // ------------------------------------------------------------------ helpers

    /** A record as the host's BO gives it: values of date columns as timestamps that read as their date (yyyy-MM-dd). */
    static BO toBO(RowMap row) {
        BO bo = new BO();
        bo.setAll(row);
        row.forEach((k, v) -> {
            if (v instanceof java.sql.Date) bo.set(k, new Timestamp(((java.sql.Date) v).getTime()) {
                @Override
                public String toString() {
                    return v.toString();
                }
            });
        });
        return bo;
    }

    private static Map<String, Object> values(BO bo, Map<String, Integer> cols) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : bo.asMap().entrySet()) {
            Integer type = cols.get(e.getKey().toUpperCase());
            if (type == null) continue;
            Object v = e.getValue();
            boolean text = type == Types.VARCHAR || type == Types.CHAR || type == Types.LONGVARCHAR || type == Types.CLOB || type == Types.NVARCHAR;
            if ("".equals(v) && !text) v = null;
            // any other object set on a text field (e.g. a parsed XML element) is kept as its text
            if (text && v != null && !(v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date
                    || v instanceof java.util.Collection || v instanceof Map || v instanceof com.alibaba.fastjson.JSON || v instanceof byte[])) v = v.toString();
            out.put(e.getKey().toUpperCase(), v);
        }
        return out;
    }

    /** Column name (upper case) to JDBC type of a BO table. */
    public static Map<String, Integer> columns(String boName) {
        return COLUMNS.computeIfAbsent(Db.name() + "." + boName.toUpperCase(), k -> {
            Map<String, Integer> m = new LinkedHashMap<>();
            try (Connection c = Db.open(); Statement st = c.createStatement()) {
                ResultSetMetaData md = st.executeQuery("SELECT * FROM " + boName + " WHERE 1=0").getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnName(i).toUpperCase(), md.getColumnType(i));
            } catch (SQLException e) {
                throw new IllegalStateException("BO " + boName + ": " + e.getMessage(), e);
            }
            return m;
        });
    }
}
