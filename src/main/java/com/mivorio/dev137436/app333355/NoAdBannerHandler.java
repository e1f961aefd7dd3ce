/*
 * AdHandler subclass that never shows a banner. Every override ignores its arguments: showAd,
 * isAvailable and canShowIn return false, and getAdType returns 0.
 */
package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoAdBannerHandler extends AdHandler {

	@Override
	public final boolean showAd(Activity activity, ViewGroup adContainer, AdManager.AdListener adListener) {
		// Returns false without using the container or listener.
		return false;
	}

	@Override
	protected final int getAdType() {
		return 0;
	}

	@Override
	protected final boolean isAvailable() {
		return false;
	}

	@Override
	protected final boolean canShowIn(Activity activity, View adContainer) {
		return false;
	}
	
}
