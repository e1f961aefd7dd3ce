/*
 * Runs each request on the IntentService worker thread: onHandleIntent maps the requested type to
 * its label and public folder, checks the item, opens its source, then either lets MediaStore
 * create the file (Android 10 and later) or writes the file itself and registers its path, and
 * finally sets the new uri as the default. Every failure path sends one ERROR broadcast and
 * returns; success sends RINGTONE_SET, both limited to this package.
 */
package com.mivorio.dev137436.app333355;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link IntentService} that copies a track's sound (an asset under the playlist folder, or a
 * file) to the shared Ringtones, Notifications or Alarms folder, registers it in MediaStore as that
 * kind of sound and makes it the default of that kind. Broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {

	public static final String ACTION_RINGTONE_SET = "com.mivorio.dev137436.app333355.SetRingtoneService.RINGTONE_SET";
	public static final String ACTION_ERROR = "com.mivorio.dev137436.app333355.SetRingtoneService.ERROR";

	public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app333355.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app333355.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app333355.SetRingtoneService.RINGTONE_TYPE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app333355.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra defaults to ringtone; any value other than notification or alarm
		// gets the ringtone label and folder, while the IS_* flags and the default below use the
		// raw value.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName;
		String directory;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			typeName = getString(R.string.notification_sound);
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			typeName = getString(R.string.alarm_sound);
			directory = Environment.DIRECTORY_ALARMS;
		} else {
			typeName = getString(R.string.ringtone);
			directory = Environment.DIRECTORY_RINGTONES;
		}

		// The label is resolved first so the later error messages can name the kind of sound.
		if (item == null || item.uri == null) {
			sendError(getString(R.string.error_invalid_parameters));
			return;
		}
		if (item.type.isLiveStream()) {
			sendError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}

		// An asset uri is relative to the playlist's folder.
		String source = item.isAsset() ? folder + "/" + item.uri : item.uri;
		// The stored file name is the last path segment of the item's uri, e.g. a uri of
		// sounds/bell.mp3 becomes bell.mp3, and it also serves as the title when the item has
		// none.
		String name = new File(item.uri).getName();
		InputStream in;
		try {
			in = item.isAsset() ? getAssets().open(source) : new FileInputStream(source);
		} catch (IOException e) {
			sendError(getString(R.string.unable_to_set_sound_not_found, typeName, source));
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri soundUri;
		// The try-with-resources closes the source stream on every path, including when the insert
		// returns null.
		try (InputStream input = in) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 MediaStore creates the file in the folder the relative path names,
				// and the sound is written through its uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// insert can return null, which skips the copy and leads to the error broadcast
				// below.
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (soundUri != null) {
					try (OutputStream out = resolver.openOutputStream(soundUri)) {
						copy(input, out);
					}
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);
				try (OutputStream out = new FileOutputStream(file)) {
					copy(input, out);
				}
				// Before Android 10 the row points at the already written file through DATA, so
				// the copy comes first.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		} catch (IOException e) {
			e.printStackTrace();
			soundUri = null;
		}
		if (soundUri == null) {
			sendError(getString(R.string.unable_to_set_sound, typeName));
			return;
		}
		// Only reached with a non-null uri; the default is changed after the file's content is in
		// place.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

		Intent broadcastIntent = new Intent(ACTION_RINGTONE_SET);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Restricting the broadcast to this package keeps other apps from receiving it;
		// CATEGORY_DEFAULT lets filters declaring that category match.
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}

	private void sendError(String errorMessage) {
		Intent broadcastIntent = new Intent(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastIntent.setPackage(getPackageName());
		sendBroadcast(broadcastIntent);
	}
}
