package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseIntArray;
import android.util.TypedValue;

/**
 * Reads colours from theme styles. resolveThemeStyle reads a style's text and accent colours
 * once; the getters then answer for that style by its id.
 */
final class ThemeUtils {
	private static final SparseIntArray textColors = new SparseIntArray();
	private static final SparseIntArray accentColors = new SparseIntArray();

	private ThemeUtils() { }

	/** The resource a theme attribute points at, or 0 when the theme does not set it. */
	static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** Reads the style's colours and returns the style's id, or 0 when it is no style. */
	static int resolveThemeStyle(Context context, int styleId) {
		try {
			Resources.Theme theme = context.getResources().newTheme();
			theme.applyStyle(styleId, true);
			TypedArray a = theme.obtainStyledAttributes(
					new int[]{android.R.attr.textColorPrimary, R.attr.colorAccent});
			if (a.hasValue(0)) {
				textColors.put(styleId, a.getColor(0, 0));
			}
			if (a.hasValue(1)) {
				accentColors.put(styleId, a.getColor(1, 0));
			}
			a.recycle();
			return styleId;
		} catch (Resources.NotFoundException e) {
			return 0;
		}
	}

	/** The style's primary text colour; white when it sets none. */
	static int getTextColor(int styleId) {
		return textColors.get(styleId, 0xFFFFFFFF);
	}

	/** The style's accent colour, or the fallback when it sets none. */
	static int getAccentColor(int styleId, int fallback) {
		return accentColors.get(styleId, fallback);
	}
}
