package com.evvalio.bpms.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the host platform's date helper: only the members that callers use. */
public final class UtilDate {
    private UtilDate() {
    }

    /** Parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss[.f]"; null for an empty text. */
    public static Date parse(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String t = s.trim();
        return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
    }

    public static int getYear(Date d) {
        return field(d, Calendar.YEAR);
    }

    /** The month, two digits ("03"). */
    public static String monthFormat(Date d) {
        return String.format("%02d", field(d, Calendar.MONTH) + 1);
    }

    public static int getDay(Date d) {
        return field(d, Calendar.DAY_OF_MONTH);
    }

    private static int field(Date d, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(field);
    }
}
