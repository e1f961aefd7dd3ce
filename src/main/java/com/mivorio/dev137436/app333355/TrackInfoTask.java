package com.mivorio.dev137436.app333355;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets a track's info in the background and hands it to the listener on the main thread; a
 * failure hands over StreamInfo.empty().
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

	interface OnFinishedListener {
		void onStreamInfo(StreamInfo info);
	}

	private final OnFinishedListener listener;

	TrackInfoTask(OnFinishedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (listener != null) {
			listener.onStreamInfo(info);
		}
	}

	/**
	 * The retriever's artist and title tags as the song title, "Artist - Title" when both exist.
	 */
	static StreamInfo fromTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (artist == null && title == null) {
			return StreamInfo.empty();
		}
		StreamInfo info = new StreamInfo();
		info.songTitle = artist != null && title != null ? artist + " - " + title : (artist != null ? artist : title);
		return info;
	}
}
