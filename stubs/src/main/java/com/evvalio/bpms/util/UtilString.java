package com.evvalio.bpms.util;

/** Stand-in for the host platform's string helper: emptiness checks. */
public final class UtilString {
    private UtilString() {
    }

    /** True for null, and for a string that is blank after trimming. */
    public static boolean isEmpty(Object value) {
        if (value == null) return true;
        return value instanceof CharSequence && value.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
