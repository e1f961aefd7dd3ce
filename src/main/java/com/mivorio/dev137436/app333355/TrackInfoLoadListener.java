/*
 * Passes loaded stream info, with the stored item, to Radio55283.showTrackInfoFor. On error, only
 * codes -1 and -3 save the error text into radio.lastErrorHtml, and all other codes are ignored.
 */
package com.mivorio.dev137436.app333355;

final class TrackInfoLoadListener implements StreamInfoLoader.Listener {

	final AudioItem item;

	TrackInfoLoadListener(Radio55283 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		Radio55283.showTrackInfoFor(radio, item, info);
	}

	@Override
	public final void onError(String error, int code) {
		switch(code) {
			default:
				break;

			case -3:
			case -1:
				radio.lastErrorHtml = error;
				break;
		}
	}

	final Radio55283 radio;
}
