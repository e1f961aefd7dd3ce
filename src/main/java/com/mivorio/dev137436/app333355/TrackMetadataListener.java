/*
 * A callback that closes the progress dialog and fills Radio55283's track-info fields from the
 * item's title and description plus the loaded artist, album and year. It then opens the
 * track-info dialog.
 */
package com.mivorio.dev137436.app333355;

final class TrackMetadataListener implements TrackMetadataCallback {

	final AudioItem item;

	TrackMetadataListener(Radio55283 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(Radio55283.DIALOG_GETTING_TRACK_INFO);
		Radio55283.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, so the dialog shows blanks
		// rather than nulls.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio55283.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before the dialog opens.
		Radio55283.clearPendingTrackInfoItem(radio);
		radio.showDialog(Radio55283.DIALOG_TRACK_INFO);
	}

	final Radio55283 radio;
}
