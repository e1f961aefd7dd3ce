package com.mivorio.dev137436.app333355;

/**
 * How a track is played by default: streamed, or downloaded first. The names are the values of
 * the DEFAULT_PLAY_MODE list.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
