package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Puts the banner in a screen's ad layout. This build has no ad network: its handlers are the
 * NoAd ones, so no ad is shown and the layout stays empty.
 */
public final class AdManager {
	/** Told of an ad's events by a handler that shows one. */
	public interface AdListener {
	}

	private static final AdHandler bannerHandler = new NoAdBannerHandler();

	private AdManager() { }

	public static void setupAdView(Activity activity, LinearLayout adLayout) {
		if (adLayout != null && bannerHandler.isAvailable() && bannerHandler.canShowIn(activity, adLayout)) {
			if (bannerHandler.showAd(activity, adLayout, null)) {
				AnalyticsTracker.logBannerAdView();
			}
		}
	}

	/** Nothing is shown when a screen comes back, as there is no interstitial to show. */
	public static void onActivityRestart() {
	}
}
