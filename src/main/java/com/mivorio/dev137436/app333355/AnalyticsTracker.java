package com.mivorio.dev137436.app333355;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * This class handles all Flurry events.
 */
public final class AnalyticsTracker {
    /**
     * Track the launching of a screen
     * @param activityName Name of the activity that was viewed
     */
    public static void logPageView(String activityName) {
        // Nothing is built or sent unless a.a() returns true.
        if (a.a()) {
            final Map<String, String> eventParams = new HashMap<>();
			eventParams.put("package_name", "com.mivorio.dev137436.app333355");
            // Null or empty names are left out, so the event then carries only package_name.
            if (null != activityName && !activityName.equals("")) {
                eventParams.put("activity_type", activityName);
            }
            a.a("page_view", eventParams);
        }
    }

	public static boolean isAnalyticsEnabled() {
		return a.a();
	}

    public static void endSession() {
		if (a.a()) {
			// Guarded by the same a.a() check as the logging methods.
			a.b();
		}
    }

	public static void logBannerAdView() {
		if (a.a()) {
			final Map<String, String> eventParams = new HashMap<>();
			eventParams.put("package_name", "com.mivorio.dev137436.app333355");
			a.a("banner_ad", eventParams);
		}
	}
}
