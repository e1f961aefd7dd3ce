package com.mivorio.dev137436.app333355;

/**
 * Shows track info from the item alone, with artist, album, year and shoutcast left empty. Unlike
 * TrackMetadataListener, access$5200 runs before the fields are set.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;

	ShowTrackInfoRunnable(Radio55283 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio55283.access$5000(radio);
		Radio55283.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio55283.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio55283 radio;
}
