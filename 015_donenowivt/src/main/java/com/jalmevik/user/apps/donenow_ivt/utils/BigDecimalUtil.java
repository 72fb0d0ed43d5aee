package com.jalmevik.user.apps.donenow_ivt.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Exact decimal arithmetic on the number strings that BO fields hold; a blank value counts as 0.
 */
public class BigDecimalUtil {

	/** The value, or "0" when it is blank. */
	public static String isNull(String value) {
		// Only a non-blank value is trimmed. Any value that is not a decimal makes the callers'
		// new BigDecimal throw NumberFormatException.
		return StringUtils.isBlank(value) ? "0" : value.trim();
	}

	public static double getDouble(String value) {
		return new BigDecimal(isNull(value)).doubleValue();
	}

	/** a + b */
	public static String add(String a, String b) {
		// toPlainString never uses exponent form: add("1E2", "0") gives "100".
		return new BigDecimal(isNull(a)).add(new BigDecimal(isNull(b))).toPlainString();
	}

	/** a - b */
	public static String sub(String a, String b) {
		return new BigDecimal(isNull(a)).subtract(new BigDecimal(isNull(b))).toPlainString();
	}

	/** a - b - c */
	public static String sub(String a, String b, String c) {
		return sub(sub(a, b), c);
	}

	/** a - b without the rounding errors of double arithmetic. */
	public static double sub(double a, double b) {
		// valueOf goes through the double's shortest decimal string, so sub(0.3, 0.1) gives 0.2,
		// not 0.19999999999999998.
		return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
	}
}
