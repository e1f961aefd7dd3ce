package com.mivorio.dev137436.app333355;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One kind of ad. showAd returns whether an ad was shown in the container.
 */
public abstract class AdHandler {
	public abstract boolean showAd(Activity activity, ViewGroup adContainer, AdManager.AdListener adListener);

	protected abstract int getAdType();

	protected abstract boolean isAvailable();

	protected abstract boolean canShowIn(Activity activity, View adContainer);
}
