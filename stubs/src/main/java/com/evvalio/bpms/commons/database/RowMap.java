package com.evvalio.bpms.commons.database;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's row map: one database row, keyed by column label without regard to case
 * (keys are kept in upper case). getString answers "" for a missing or null value, the number getters 0.
 */
public class RowMap extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public RowMap() {
    }

    public RowMap(Map<String, ?> m) {
        if (m != null) m.forEach(this::put);
    }

    private static Object key(Object k) {
        return k instanceof String ? ((String) k).toUpperCase() : k;
    }

    @Override
    public Object put(String key, Object value) {
        return super.put((String) key(key), value);
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        m.forEach(this::put);
    }

    @Override
    public Object get(Object key) {
        return super.get(key(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key(key));
    }

    @Override
    public Object remove(Object key) {
        return super.remove(key(key));
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) return "";
        if (v instanceof BigDecimal) return ((BigDecimal) v).stripTrailingZeros().toPlainString().replaceAll("^-?0E.*$", "0");
        if (v instanceof Timestamp) {
            String s = v.toString();
            return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
        }
        return v.toString();
    }

    public double getDouble(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    public int getInt(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).intValue();
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : (int) Double.parseDouble(s);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v == null ? "" : v.toString().trim();
        return s.isEmpty() ? 0 : (long) Double.parseDouble(s);
    }

    public Timestamp getTimestamp(String key) {
        Object v = get(key);
        if (v == null) return null;
        if (v instanceof Timestamp) return (Timestamp) v;
        if (v instanceof Date) return new Timestamp(((Date) v).getTime());
        if (v instanceof java.time.LocalDateTime) return Timestamp.valueOf((java.time.LocalDateTime) v);
        if (v instanceof java.time.LocalDate) return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
    }

    public Date getDate(String key) {
        return getTimestamp(key);
    }
}
