package com.mivorio.dev137436.app333355;

/**
 * What a track-info task found: a Shoutcast server's status line, or a file's tags as the song
 * title. empty() is the one instance that means nothing was found.
 */
public final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();

	int streamStatus;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	String songTitle = "";

	static StreamInfo empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
