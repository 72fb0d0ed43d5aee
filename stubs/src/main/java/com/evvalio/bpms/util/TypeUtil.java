package com.evvalio.bpms.util;

import java.math.BigDecimal;

/** Stand-in for the host platform's value conversion. */
public final class TypeUtil {
    private TypeUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || type.isInstance(value)) return (T) value;
        String s = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        if (type == String.class) return (T) s;
        if (type == Integer.class) return (T) Integer.valueOf(new BigDecimal(s.trim()).intValue());
        if (type == Long.class) return (T) Long.valueOf(new BigDecimal(s.trim()).longValue());
        if (type == Double.class) return (T) Double.valueOf(s.trim());
        if (type == BigDecimal.class) return (T) new BigDecimal(s.trim());
        throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
    }
}
