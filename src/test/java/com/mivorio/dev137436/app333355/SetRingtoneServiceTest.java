/*
 * Sends SetRingtoneService an ASSET AudioItem, the folder "Radio55283" and a RingtoneManager type
 * through startService, then checks the result. An existing asset must be copied into the external
 * notifications directory and registered in MediaStore as a notification. It must also become the
 * default notification sound and end with ACTION_RINGTONE_SET. A missing asset must end with
 * ACTION_ERROR and leave no default alarm set.
 */
package com.mivorio.dev137436.app333355;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Host.install();
	}

	private void setSound(String uri, int type) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = "Tone";
		builder.type = AudioItem.Type.ASSET;
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, builder.build())
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio55283")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
		// The assertions after setSound rely on the service's copy and broadcast having happened
		// once Host.run() returns.
		Host.run();
	}

	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast is compared; with none sent, get(-1) throws.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void assetBecomesTheNotificationSound() throws IOException {
		setSound("tone_a.ogg", RingtoneManager.TYPE_NOTIFICATION);

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// Column 0 gives the registered file's path and column 1 the IS_NOTIFICATION flag, which
		// must read 1.
		String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.Audio.Media.IS_NOTIFICATION };
		try (Cursor registered = app.getContentResolver().query(sound, columns, null, null, null);
				InputStream asset = app.getAssets().open("Radio55283/tone_a.ogg")) {
			assertTrue(registered.moveToFirst());
			File file = new File(registered.getString(0));
			assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
			// The copy must match the asset read from folder plus uri, "Radio55283/tone_a.ogg",
			// byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
			assertEquals(1, registered.getInt(1));
		}
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, lastBroadcast());
	}

	@Test
	public void missingAssetSendsError() {
		setSound("no_such_tone.ogg", RingtoneManager.TYPE_ALARM);

		assertEquals(SetRingtoneService.ACTION_ERROR, lastBroadcast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
