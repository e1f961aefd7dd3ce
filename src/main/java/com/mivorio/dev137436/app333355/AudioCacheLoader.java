package com.mivorio.dev137436.app333355;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * An {@link IntentService} that reads the audio cache map from a private app file and broadcasts
 * LOADED with the map, or ERROR; both carry the file name. A missing file is an error.
 */
public class AudioCacheLoader extends IntentService {

	public static final String FILENAME = "com.mivorio.dev137436.app333355_cache.dat";

	public static final String ACTION_LOADED = "com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_ERROR = "com.mivorio.dev137436.app333355.AudioCacheLoader.broadcast.ERROR";

	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app333355.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app333355.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		if (fileName == null || fileName.length() == 0) {
			fileName = FILENAME;
		}
		Intent broadcastIntent = new Intent(ACTION_LOADED);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
			broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
		} catch (IOException | IllegalArgumentException e) { // IllegalArgumentException: an unknown status name
			e.printStackTrace();
			broadcastIntent.setAction(ACTION_ERROR);
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
	}
}
