/*
 * A Runnable that closes the track-info progress dialog and shows a long toast saying track info
 * could not be loaded.
 */
package com.mivorio.dev137436.app333355;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Radio55283 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio55283.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio55283 radio;
}
