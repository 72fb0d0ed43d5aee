package com.evvalio.bpms.bo.engine;

import com.evvalio.bpms.commons.database.RowMap;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * Stand-in for the host platform's business object: one record of a BO table, a map of field to value
 * (field names without regard to case), with the record's id and the process instance (bindId) it belongs to.
 */
public class BO {
    private final RowMap data = new RowMap();

    public BO() {
    }

    public BO set(String field, Object value) {
        data.put(field, value);
        return this;
    }

    public Object get(String field) {
        return data.get(field);
    }

    /** The field converted to the given type (String, Integer, Long, Double, BigDecimal, Date, Timestamp). */
    @SuppressWarnings("unchecked")
    public <T> T get(String field, Class<T> type) {
        Object v = data.get(field);
        if (v == null || type.isInstance(v)) return (T) v;
        String s = data.getString(field).trim();
        if (type == String.class) return (T) s;
        if (s.isEmpty()) return null;
        if (type == Integer.class || type == int.class) return (T) Integer.valueOf((int) Double.parseDouble(s));
        if (type == Long.class || type == long.class) return (T) Long.valueOf((long) Double.parseDouble(s));
        if (type == Double.class || type == double.class) return (T) Double.valueOf(s);
        if (type == BigDecimal.class) return (T) new BigDecimal(s);
        if (Date.class.isAssignableFrom(type)) return (T) data.getTimestamp(field);
        throw new IllegalArgumentException("cannot convert " + field + " to " + type.getName());
    }

    public String getString(String field) {
        return data.getString(field);
    }

    public void setAll(Map<String, ?> values) {
        if (values != null) values.forEach(data::put);
    }

    public Object remove(String field) {
        return data.remove(field);
    }

    public Map<String, Object> asMap() {
        return data;
    }

    public String getId() {
        String id = data.getString("ID");
        return id.isEmpty() ? null : id;
    }

    public void setId(String id) {
        data.put("ID", id);
    }

    public String getBindId() {
        return data.getString("BINDID");
    }

    public void setBindId(String bindId) {
        data.put("BINDID", bindId);
    }

    public void setProcessDefId(String processDefId) {
        data.put("PROCESSDEFID", processDefId);
    }

    public String getCreateUser() {
        return data.getString("CREATEUSER");
    }

    public Timestamp getUpdateDate() {
        return data.getTimestamp("UPDATEDATE");
    }

    public Timestamp getCreateDate() {
        return data.getTimestamp("CREATEDATE");
    }

    /** True while the record has not been saved (it has no id yet). */
    public boolean isNew() {
        return getId() == null;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
