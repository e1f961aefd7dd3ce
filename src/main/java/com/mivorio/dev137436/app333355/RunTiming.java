package com.mivorio.dev137436.app333355;

/**
 * When an interstitial's pending action runs relative to the ad.
 */
public enum RunTiming {
	RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
