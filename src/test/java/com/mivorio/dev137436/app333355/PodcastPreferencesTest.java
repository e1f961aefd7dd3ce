/*
 * Checks the podcast preferences screen. The play-mode list's summary and the stored default play
 * mode follow the chosen value, the toolbar acts as the action bar with a title and up navigation,
 * and the up item finishes the screen. playModeList finds the fragment in the podcast_pref_content
 * container and takes its DEFAULT_PLAY_MODE preference; if either type differs, the cast throws
 * ClassCastException.
 */
package com.mivorio.dev137436.app333355;

import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	private static ListPreference playModeList(PodcastPreferences screen) {
		PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
				screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
		return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
	}

	@Test
	public void choosingAModeUpdatesTheSummaryAndTheDefaultPlayMode() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ListPreference list = playModeList(screen);
		// Before any choice the list shows Stream and the default mode is STREAM.
		assertEquals("Stream", list.getSummary().toString());
		assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

		// Setting the value stores it, and both the summary and getDefaultPlayMode follow it.
		list.setValue("DOWNLOAD");

		assertEquals("Download", list.getSummary().toString());
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
	}

	@Test
	public void screenShowsItsToolbarAsTheActionBarWithTitleAndUp() {
		PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		ActionBar bar = screen.getSupportActionBar();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		assertSame(screen.toolbar, toolbar);
		assertEquals(screen.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
		// A nonzero result means the DISPLAY_HOME_AS_UP bit is set.
		assertNotEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void upFinishesTheScreenAndClosingTheLastScreenEndsTheSession() {
		// Called with the application and a new AppLaunchCallback before the screen is built.
		com.flurry.android.a.a(RuntimeEnvironment.getApplication(), new AppLaunchCallback());
		ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();

		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		assertTrue(controller.get().isFinishing());
		// The final check runs after pause and stop, without destroying the activity.
		controller.pause().stop();

		assertFalse(com.flurry.android.a.a());
	}
}
