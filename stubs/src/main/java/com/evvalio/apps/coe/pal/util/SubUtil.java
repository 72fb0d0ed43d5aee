package com.evvalio.apps.coe.pal.util;

/** Stand-in for the host platform's text helper of the PAL app. */
public final class SubUtil {
    private SubUtil() {
    }

    /** The leading digits of the text (the number part of a name's suffix such as "12abc"). */
    public static String getQuantity(String s) {
        int i = 0;
        while (s != null && i < s.length() && Character.isDigit(s.charAt(i))) i++;
        return s == null ? "" : s.substring(0, i);
    }
}
