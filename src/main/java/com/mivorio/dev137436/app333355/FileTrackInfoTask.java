/*
 * Reads the tags of the first given path or http(s) URL with a MediaMetadataRetriever and returns
 * what fromTags builds from them, or an empty StreamInfo when reading fails.
 */
package com.mivorio.dev137436.app333355;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file path or a URL.
 */
final class FileTrackInfoTask extends TrackInfoTask<String> {

	FileTrackInfoTask(OnFinishedListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String uri = uris[0];
			// URLs take the headers overload, here with no headers; plain paths take the
			// single-argument one.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return fromTags(retriever);
		} catch (RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}
}
