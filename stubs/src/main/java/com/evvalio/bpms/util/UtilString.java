package com.evvalio.bpms.util;

/** Stand-in for the host platform's string helper: empty means null or blank text. */
public final class UtilString {
    private UtilString() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
