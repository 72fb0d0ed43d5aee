/*
 * Time helpers: the current Unix time in whole seconds, and the current instant as an HTTP-style
 * GMT date string.
 */
package com.jalmevik.user.apps.yiliwps.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {


	public static Long getCurrentSeconds(){
		Date date = new Date();
		String timestamp = String.valueOf(date.getTime() / 1000);
		return Long.valueOf(timestamp);
	}


	public static String getDateNow(){
		// Locale.US keeps the day and month names in English.
		SimpleDateFormat sdf4 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		sdf4.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf4.format(new Date());
	}


}
