/*
 * Callback handed a TrackMetadata holding a track's artist, album and year.
 */
package com.mivorio.dev137436.app333355;

interface TrackMetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
