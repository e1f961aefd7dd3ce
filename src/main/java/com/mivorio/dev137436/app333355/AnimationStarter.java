/*
 * Runnable that starts an animation on a view later, but skips the start if the view was garbage
 * collected, the animation is null, or the view is GONE.
 */
package com.mivorio.dev137436.app333355;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	/**
	 * Weak, so a pending runnable does not keep the view alive.
	 */
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<>(view);
		this.animation = animation;
	}

	@Override
	public final void run() {
		final View view = viewRef.get();
		if (null != view && null != animation && View.GONE != view.getVisibility()) {
			view.startAnimation(animation);
		}
	}
}
