/*
 * AdHandler subclass that never shows a native ad. All four overrides ignore their arguments: the
 * three boolean methods return false and getAdType returns 0.
 */
package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoAdNativeHandler extends AdHandler {

	/**
	 * Suppresses inspection warnings about the constant result.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override public final boolean showAd(Activity activity, ViewGroup adContainer, AdManager.AdListener adListener) {
		return false;
	}

	@Override protected final int getAdType() {
		return 0;
	}

	@Override protected final boolean isAvailable() {
		return false;
	}

	@SuppressWarnings("ConstantConditions")
	@Override protected final boolean canShowIn(Activity activity, View adContainer) {
		return false;
	}

}
