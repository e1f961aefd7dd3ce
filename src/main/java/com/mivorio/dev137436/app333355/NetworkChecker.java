package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkChecker {
	private NetworkChecker() { }

	/**
	 * Set by init, called when AudioCacheService is created. AudioCacheMap finds its cache
	 * directory through it too.
	 */
	static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * False until init has been called.
	 */
	public static boolean isAvailable() {
		if (appContext == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
