package com.mivorio.dev137436.app333355;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates stored in the YouTube tables, as text in one fixed format (which also sorts as text).
 */
public final class DateHelper {

	private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	private DateHelper() {
	}

	public static String currentDateString() {
		return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
	}

	/**
	 * Null when the text is not in the stored format.
	 */
	public static Date parseDate(String date) {
		try {
			return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
