package com.mivorio.dev137436.app333355;

/**
 * A track's tags.
 */
final class TrackMetadata {
	String artist;
	String album;
	String year;
}
