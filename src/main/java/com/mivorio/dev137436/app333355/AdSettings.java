package com.mivorio.dev137436.app333355;

import android.content.Context;

/**
 * Where a screen places its ad banner.
 */
public final class AdSettings {

	private AdSettings() {
	}

	/**
	 * This build has one placement, 0: the banner layout the screen supplies.
	 */
	public static int getPlacement(Context context) {
		return 0;
	}
}
