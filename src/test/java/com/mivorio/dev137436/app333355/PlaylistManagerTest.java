/*
 * Tests the playlist manager service, which loads, expands, saves and cancels playlist work on a
 * worker looper. It reports each result as a broadcast and as a status that readStatus returns.
 * Requests are sent as service starts built from the ACTION prefix and run through Host.run, and
 * the broadcast actions are read back with the BROADCAST prefix removed. The cancel test pauses
 * the worker looper so that CANCEL is handled before the queued load or expansion runs.
 */
package com.mivorio.dev137436.app333355;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.support.v4.view.MenuItemCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * ACTION and BROADCAST include the Radio55283 segment and EXTRA does not; each must match the
	 * service's strings exactly.
	 */
	private static final String ACTION = "com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.action.";
	private static final String EXTRA = "com.mivorio.dev137436.app333355.PlaylistManager.extra.";
	private static final String BROADCAST = "com.mivorio.dev137436.app333355.Radio55283.PlaylistManager.broadcast.";
	private Application app;

	@Before
	public void setUp() {
		Host.install();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns the actions broadcast since the last clear, in the order sent, with the prefix
	 * removed.
	 */
	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			actions.add(intent.getAction().replace(BROADCAST, ""));
		}
		return actions;
	}

	private Intent intent(String action) {
		return new Intent(ACTION + action, null, app, Radio55283_PlaylistManager.class);
	}

	@Test
	public void aLaterStartLoadsTheSavedFile() {
		// The first start has no saved file; closing the screen and opening it again must load the
		// file instead of expanding the playlist.
		ActivityController<Radio55283> first = Robolectric.buildActivity(Radio55283.class).setup();
		Host.run();
		first.pause().stop().destroy();
		Host.run();
		// Cleared so that only the second opening's broadcasts are counted.
		shadowOf(app).clearBroadcastIntents();

		Radio55283 radio = RadioScreenTest.open();

		assertTrue(broadcasts().contains("PLAYLIST_LOADED"));
		assertTrue(!broadcasts().contains("PLAYLIST_EXPANDED"));
		assertEquals(3, RadioScreenTest.rowTitles(radio).size());
	}

	@Test
	public void aFileOlderThanADayIsStaleAndExpandedAgain() throws Exception {
		RadioScreenTest.open();
		File file = app.getFileStreamPath("Radio55283_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Two days is 2 * 86400000 ms, more than one day, so the saved file counts as stale.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		shadowOf(app).clearBroadcastIntents();

		Radio55283 radio = RadioScreenTest.open();

		List<String> actions = broadcasts();
		assertTrue(actions.indexOf("PLAYLIST_NOT_LOADED") < actions.indexOf("PLAYLIST_EXPANDED"));
		// The STATUS extra is read from the PLAYLIST_NOT_LOADED broadcast itself, found at the
		// same index in the list.
		assertEquals(LoadStatus.STALE.name(), shadowOf(app).getBroadcastIntents().get(actions.indexOf("PLAYLIST_NOT_LOADED"))
				.getStringExtra(EXTRA + "STATUS"));
		assertEquals(3, RadioScreenTest.rowTitles(radio).size());
	}

	@Test
	public void theRefreshItemExpandsAgainWithItsSpinner() {
		ActivityController<Radio55283> controller = Robolectric.buildActivity(Radio55283.class).setup();
		Host.run();
		Radio55283 radio = controller.get();
		shadowOf(app).clearBroadcastIntents();

		assertTrue(shadowOf(radio).clickMenuItem(R.id.refresh));
		MenuItem refresh = shadowOf(radio).getOptionsMenu().findItem(R.id.refresh);
		// Checked before Host.run, while the expansion is still pending, so the spinner must be
		// showing.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		Host.run();

		assertTrue(broadcasts().contains("PLAYLIST_EXPANDED"));
		assertNull(MenuItemCompat.getActionView(refresh));
		// SAVED at the end shows that the expansion was followed by a save.
		assertEquals(LoadStatus.SAVED, Radio55283_PlaylistManager.readStatus(radio));
	}

	@Test
	public void requestsWithoutAFileOrAPlaylistEndInErrors() {
		// With no current playlist, LOAD without a filename, EXPAND without a files resource and
		// SAVE with a filename all fail. Each sends one ERROR broadcast, three in total.
		Radio55283_PlaylistManager.setCurrentPlaylist(null);
		app.startService(intent("LOAD"));
		Host.run();
		assertEquals(LoadStatus.ERROR_LOADING, Radio55283_PlaylistManager.readStatus(app));
		app.startService(intent("EXPAND"));
		Host.run();
		assertEquals(LoadStatus.ERROR_EXPANDING, Radio55283_PlaylistManager.readStatus(app));
		app.startService(intent("SAVE").putExtra(EXTRA + "FILENAME", "x.json"));
		Host.run();
		assertEquals(LoadStatus.ERROR_SAVING, Radio55283_PlaylistManager.readStatus(app));
		assertEquals(3, broadcasts().size());
		assertTrue(broadcasts().stream().allMatch(a -> a.equals("ERROR")));
	}

	@Test
	public void cancelEndsAWaitingLoadOrExpansion() {
		// Opening the screen first starts the worker thread and writes the playlist file that the
		// load below names.
		RadioScreenTest.open();
		Radio55283_PlaylistManager manager = Host.get(Radio55283_PlaylistManager.class);
		Looper worker = workerLooper();
		// While the worker is paused both starts are queued, so CANCEL is handled before the load
		// runs.
		ShadowLooper.pauseLooper(worker);
		manager.onStartCommand(intent("LOAD").putExtra(EXTRA + "FILENAME", "Radio55283_playlist.json"), 0, 1);
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		ShadowLooper.unPauseLooper(worker);
		shadowOf(worker).idle();
		assertEquals(LoadStatus.CANCELLED_LOADING, Radio55283_PlaylistManager.readStatus(app));

		// Fetched again because Host.get creates a new instance when the previous one is no longer
		// registered; the worker is looked up again for the same reason.
		manager = Host.get(Radio55283_PlaylistManager.class);
		worker = workerLooper();
		ShadowLooper.pauseLooper(worker);
		manager.onStartCommand(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio55283_track_files), 0, 3);
		manager.onStartCommand(intent("CANCEL"), 0, 4);
		ShadowLooper.unPauseLooper(worker);
		shadowOf(worker).idle();
		assertEquals(LoadStatus.CANCELLED_EXPANDING, Radio55283_PlaylistManager.readStatus(app));
	}

	/**
	 * Returns the first live looper whose thread name contains the manager's class name, and fails
	 * the test if there is none.
	 */
	private static Looper workerLooper() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().contains("Radio55283_PlaylistManager") && looper.getThread().isAlive()) {
				return looper;
			}
		}
		throw new AssertionError("no worker");
	}
}
