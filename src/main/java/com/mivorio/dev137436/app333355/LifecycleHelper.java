package com.mivorio.dev137436.app333355;

import android.app.Activity;

final class LifecycleHelper {
	private LifecycleHelper() { }

	/**
	 * The analytics session ends when the last screen of the task is closed.
	 */
	static void onActivityStopped(Activity activity) {
		if (activity.isFinishing() && activity.isTaskRoot()) {
			AnalyticsTracker.endSession();
		}
	}
}
