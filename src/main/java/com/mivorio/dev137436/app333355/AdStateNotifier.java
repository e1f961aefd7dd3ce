package com.mivorio.dev137436.app333355;

/**
 * Announces that an ad was shown, closed or failed. No screen in this build follows ad state,
 * as no ad network runs.
 */
final class AdStateNotifier {
	private AdStateNotifier() { }

	static void notifyChanged() {
	}
}
