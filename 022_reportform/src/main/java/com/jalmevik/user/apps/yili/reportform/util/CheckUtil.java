package com.jalmevik.user.apps.yili.reportform.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Checks of attribute texts before the sync jobs parse them. */
public class CheckUtil {

	/** True when the text begins with a real date in the yyyy-MM-dd form (what the callers then parse). */
	public static boolean isDate(String str) {
		// Text after the date, such as a time, is allowed; parse reads only the leading date.
		if (str == null || !str.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Not lenient, so "2024-02-30" is refused instead of rolling into March.
		format.setLenient(false);
		try {
			format.parse(str);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
