package com.evvalio.bpms.util;

import java.math.BigDecimal;

/** Stand-in for the host platform's number helper: exact decimal arithmetic on number strings. */
public final class UtilNumber {
    private UtilNumber() {
    }

    public static String mul(String a, String b) {
        return num(a).multiply(num(b)).toPlainString();
    }

    public static String sub(String a, String b) {
        return num(a).subtract(num(b)).toPlainString();
    }

    private static BigDecimal num(String s) {
        return s == null || s.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.trim());
    }
}
