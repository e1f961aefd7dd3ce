/*
 * Base for interstitial ad helpers: subclasses load and show the ad and pick a RunTiming, and show
 * keeps a Runnable that runs before the ad, right after it, when it closes or when it closes or
 * fails. Subclasses call onClosed and onFailed to trigger the waiting cases, and each place that
 * runs the action then notifies AdStateNotifier. A static receiver also follows audio
 * STATE_CHANGED broadcasts and keeps the paused item in currentItem while awaitingItem is set.
 */
package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	/**
	 * At most one receiver is registered; registerReceiver does nothing while one exists, and
	 * unregisterReceiver clears it even if unregistering throws.
	 */
	private static AudioServiceReceiver stateReceiver;
	static boolean awaitingItem;
	static Context appContext;
	boolean enabled=true;
	static boolean audioPaused;
	static AudioItem currentItem;

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.mivorio.dev137436.app333355.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev137436.app333355.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Paused:
							// Remember the paused item if one is awaited
							if (awaitingItem) {
								currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app333355.extra.CURRENT_ITEM");
								awaitingItem=false;
							}
							break;
						default:
							break;
					}
				}
			}
		}
	}

	static void unregisterReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

			stateReceiver = null;
		}
	}

	static void registerReceiver(Context context) {
		if (stateReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app333355.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver=new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	private Runnable pendingAction;


	/**
	 * Cleared after running, so one show runs its action at most once.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction=null;
		}
	}


	protected abstract boolean isLoaded();


	/**
	 * Only the on-closed timings run here; earlier timings have already cleared the action.
	 */
	protected final void onClosed() {
		if (getRunTiming()==RunTiming.RUN_ON_CLOSED || getRunTiming()==RunTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdStateNotifier.notifyChanged();
	}


	protected abstract boolean showAd(Activity activity);

	protected abstract void load();

	protected void onLoaded() {
	}


	protected abstract boolean canShow(Activity activity);
	protected abstract RunTiming getRunTiming();


	/**
	 * The action runs before showAd for RUN_BEFORE_SHOWING. It runs after showAd for
	 * RUN_AFTER_SHOWING or a failed show. Otherwise it waits for onClosed or onFailed.
	 */
	public final boolean show(Activity activity, Runnable pendingAction) {
		this.pendingAction=pendingAction;
		if (getRunTiming() == RunTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdStateNotifier.notifyChanged();
		}

		boolean retVal=showAd(activity); // may fail

		// A failed show runs the action at once whatever the timing; with RUN_BEFORE_SHOWING it
		// already ran and is null, so nothing runs twice.
		if (!retVal || getRunTiming()==RunTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AdStateNotifier.notifyChanged();
		}

		return retVal;
	}


	/**
	 * RUN_ON_CLOSED keeps its action waiting for onClosed.
	 */
	protected final void onFailed() {
		if (getRunTiming()==RunTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdStateNotifier.notifyChanged();
	}
}
