package com.mivorio.dev137436.app333355;

import android.os.Handler;

/**
 * Runs the given action every interval while running is set; the owner posts blinkRunnable to
 * start and removes it to stop.
 */
final class Blinker {
	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable blinkRunnable;

	Blinker(final Runnable action) {
		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					action.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
