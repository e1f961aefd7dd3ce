package com.mivorio.dev137436.app333355;

/**
 * The callbacks of a stream-info load.
 */
final class StreamInfoLoader {
	private StreamInfoLoader() { }

	interface Listener {
		void onLoaded(StreamInfo info);

		void onError(String error, int code);
	}
}
