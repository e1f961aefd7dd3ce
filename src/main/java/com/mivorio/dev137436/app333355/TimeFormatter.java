/*
 * Formats a playback time in milliseconds as minutes and two-digit seconds.
 */
package com.mivorio.dev137436.app333355;

import java.util.Locale;

final class TimeFormatter {
	private TimeFormatter() { }

	/** Milliseconds as "m:ss", for example 61000 as "1:01". */
	static String format(int millis) {
		// Negative times show as 0:00.
		int seconds = Math.max(0, millis) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
