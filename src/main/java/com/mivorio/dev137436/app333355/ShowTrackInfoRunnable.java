package com.mivorio.dev137436.app333355;

/**
 * Shows track info from the item alone, with artist, album, year and shoutcast left empty. Unlike
 * TrackMetadataListener, clearPendingTrackInfoItem runs before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	ShowTrackInfoRunnable(Radio55283 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio55283.DIALOG_GETTING_TRACK_INFO);
		Radio55283.clearTrackInfoTask(radio);
		Radio55283.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio55283.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(Radio55283.DIALOG_TRACK_INFO);
	}

	final Radio55283 radio;
}
