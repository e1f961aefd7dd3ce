/*
 * Writes a parcelled AudioCacheMap to a private app file on the service's worker thread, then
 * reports the outcome by a broadcast limited to this package that carries the file name. Its
 * default file name and extras match AudioCacheLoader's, so what is saved here is what the loader
 * reads back.
 */
package com.mivorio.dev137436.app333355;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that writes the audio cache map to a private app file and broadcasts
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String FILENAME = "com.mivorio.dev137436.app333355_cache.dat";

	public static final String ACTION_SAVED = "com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev137436.app333355.AudioCacheSaver.broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app333355.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app333355.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// A missing or empty name falls back to FILENAME, and the broadcast reports the name
		// actually used.
		if (fileName == null || fileName.length() == 0) {
			fileName = FILENAME;
		}
		AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		// Without a map nothing is written, so any earlier file stays as it was.
		if (map == null) {
			sendResult(ACTION_ERROR, fileName);
			return;
		}
		// MODE_PRIVATE replaces earlier content; the stream is closed, and its buffer flushed,
		// before SAVED is sent, so a failure on close also reports ERROR.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			map.write(out);
		} catch (IOException e) {
			e.printStackTrace();
			sendResult(ACTION_ERROR, fileName);
			return;
		}
		sendResult(ACTION_SAVED, fileName);
	}

	private void sendResult(String action, String fileName) {
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
	}
}
