/*
 * Extracts a packaged asset's metadata tags off the main thread by giving a MediaMetadataRetriever
 * the descriptor's file, start offset and length.
 */
package com.mivorio.dev137436.app333355;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags through its descriptor.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetTrackInfoTask(OnFinishedListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(AssetFileDescriptor... afds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AssetFileDescriptor afd = afds[0];
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return fromTags(retriever);
		} catch (RuntimeException e) {
			return StreamInfo.empty();
		} finally {
			// Runs on both paths, so the retriever is released and the descriptor closed even
			// after a failed read; errors here are dropped and cannot replace the returned info.
			try {
				retriever.release();
				afds[0].close();
			} catch (Exception ignored) {
			}
		}
	}
}
