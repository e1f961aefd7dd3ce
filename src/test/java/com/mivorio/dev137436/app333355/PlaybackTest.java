/*
 * Tests playback from the radio screen and from the services directly. A tap or menu click queues
 * service work; Host.run delivers the starts and idles the loopers, and the tests then read
 * AudioService or SoundboardService state and the screen's views. Host.install in setUp gives
 * every media source a 2000 ms duration, which is where the seek bar maximum of 2000 and the 2100
 * ms advances past a track's end come from. Some tests skip the screen and call onStartCommand
 * with a two-track playlist from twoTones, passing their own start ids.
 */
package com.mivorio.dev137436.app333355;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The action prefix for the soundboard service; a name such as PLAY or SKIP is appended to it.
	 */
	private static final String SOUNDBOARD = "com.mivorio.dev137436.app333355.soundboard.action.";

	@Before
	public void setUp() {
		// Runs before each test, so services and their state from one test do not reach the next.
		Host.install();
	}

	/**
	 * A click only queues service work, so Host.run follows it before anything is asserted.
	 */
	private static void click(Radio55283 radio, int id) {
		radio.findViewById(id).performClick();
		Host.run();
	}

	/**
	 * Moves the main looper's clock forward so that delayed callbacks such as progress updates and
	 * track ends fire, then runs whatever service work they started.
	 */
	private static void advance(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		Host.run();
	}

	private static String text(Radio55283 radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	/**
	 * Two asset tracks under Radio55283/tones titled A and B, with empty strings in the third
	 * array.
	 */
	private static Playlist twoTones() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = "Radio55283/tones";
		return expander.withResources(new String[]{"tone_a.ogg", "tone_b.ogg"}, new String[]{"A", "B"},
				new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).build();
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() {
		Radio55283 radio = RadioScreenTest.open();
		RadioScreenTest.rowTitles(radio);
		((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0).performClick();
		Host.run();

		assertTrue(Host.get(AudioService.class).isPlaying());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals("Morning Tone", text(radio, R.id.track_title));
		// With a 2000 ms track, after 1000 ms the clock reads 0:01 and the progress is about half
		// of 2000. A tolerance of 0.05 accepts 900 to 1100.
		advance(1000);
		assertEquals("0:01", text(radio, R.id.time_current));
		SeekBar bar = radio.findViewById(R.id.seekbar);
		assertEquals(2000, bar.getMax());
		assertEquals(0.5, bar.getProgress() / 2000.0, 0.05);
	}

	@Test
	public void aTrackThatCannotPlayShowsItsErrorAsTheTitle() {
		Radio55283 radio = RadioScreenTest.open();
		RadioScreenTest.rowTitles(radio);
		RecyclerView list = radio.findViewById(R.id.recycler);
		list.getChildAt(2).performClick();
		Host.run();
		AudioService service = Host.get(AudioService.class);
		// Row 2 is the local live stream. The error listener is invoked directly, as if playback
		// had failed after it began.
		shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		Host.run();
		assertTrue(service.isStopped());
		assertEquals("Unable to play Local Live Stream", text(radio, R.id.track_title));

		// Registering an IOException for the stream's data source makes the failure happen while
		// the source is being set. The title must show the same error.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18555/stream"), new IOException("refused"));
		list.getChildAt(2).performClick();
		Host.run();
		assertEquals("Unable to play Local Live Stream", text(radio, R.id.track_title));
	}

	@Test
	public void afterLosingFocusPlayAsksForItAgain() {
		Radio55283 radio = RadioScreenTest.open();
		RadioScreenTest.rowTitles(radio);
		((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0).performClick();
		Host.run();
		AudioService service = Host.get(AudioService.class);
		// Calls the focus listener directly rather than going through AudioManager; losing focus
		// pauses playback.
		service.focusRequester.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		Host.run();
		assertTrue(service.isPaused());

		// Pressing play after the loss must ask for focus again and end in the Focused state.
		click(radio, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.AFocus.Focused, service.focusState);
	}

	@Test
	public void pauseBlinksTheTimeAndStopResetsIt() {
		Radio55283 radio = RadioScreenTest.open();
		RadioScreenTest.rowTitles(radio);
		((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(1).performClick();
		Host.run();
		advance(1000);

		click(radio, R.id.pause);
		assertTrue(Host.get(AudioService.class).isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		View time = radio.findViewById(R.id.time_current);
		// While paused, the time is hidden after 500 ms and shown again after another 500 ms.
		advance(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());

		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(radio).clickMenuItem(R.id.stop));
		Host.run();
		System.out.println("DBG " + Host.get(AudioService.class).getState() + " " + Host.get(AudioService.class).getCurrentItem() + " " + text(radio, R.id.track_title));
		assertTrue(Host.get(AudioService.class).isStopped());
		// After a stop the time reads 0:00 and is still visible 500 ms later, so the blinking has
		// stopped.
		assertEquals("0:00", text(radio, R.id.time_current));
		advance(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theIndicatorsAndMenuItemsCycleTheModes() {
		Radio55283 radio = RadioScreenTest.open();
		// The assertions read this same Playlist object, so they see every mode change the screen
		// makes on the service.
		Playlist servicePlaylist = Host.get(AudioService.class).getPlaylist();

		click(radio, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist.shuffleMode);
		click(radio, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, servicePlaylist.shuffleMode);

		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			// The first click yields ONE_TRACK, so the cycle starts at OFF and comes back to OFF
			// after three clicks.
			click(radio, R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], servicePlaylist.repeatMode);
		}

		shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, servicePlaylist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, servicePlaylist.repeatMode);
		// The shuffle choice is saved under PLAYLIST_MODE in the AudioActivity preferences file.
		// Reading it with a null default makes a missing key fail the test.
		assertEquals("SHUFFLE", radio.getSharedPreferences("com.mivorio.dev137436.app333355.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
		shadowOf(radio).clickMenuItem(R.id.goto_current_track);
		// With no track current, the goto item only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void atATracksEndTheServiceMovesOnAsTheRepeatModeSays() {
		AudioService service = Host.get(AudioService.class);
		Playlist playlist = twoTones();
		service.setPlaylist(playlist);
		// Starts track 0 directly. Host.run is still needed so that the posted preparation and
		// playback work runs.
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
		Host.run();

		advance(2100);
		// With no repeat set, the end of track 0 moves on to track 1, and the end of track 1 stops
		// playback.
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		advance(2100);
		assertTrue(service.isStopped());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 2);
		Host.run();
		advance(2100);
		// ALL_TRACKS wraps from the last track back to index 0; ONE_TRACK then keeps index 0 and
		// keeps playing.
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		advance(2100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void eachSoundboardActionChangesTheStateAsItSays() {
		SoundboardService service = Host.get(SoundboardService.class);
		Playlist playlist = twoTones();
		service.setPlaylist(playlist);
		android.app.Application app = RuntimeEnvironment.getApplication();

		// A second PAUSE_IF_PLAYING while paused changes nothing. SKIP moves to index 1, REWIND
		// goes back to 0, and STOP leaves the index at 0.
		String[] actions = {"PLAY", "PAUSE", "PLAY_IF_PAUSED", "PAUSE_IF_PLAYING", "PAUSE_IF_PLAYING", "PLAY", "SKIP", "REWIND", "STOP"};
		AudioService.PlaybackState[] states = {AudioService.PlaybackState.Playing, AudioService.PlaybackState.Paused,
				AudioService.PlaybackState.Playing, AudioService.PlaybackState.Paused, AudioService.PlaybackState.Paused,
				AudioService.PlaybackState.Playing, AudioService.PlaybackState.Playing, AudioService.PlaybackState.Playing,
				AudioService.PlaybackState.Stopped};
		int[] indexes = {0, 0, 0, 0, 0, 0, 1, 0, 0};
		for (int i = 0; i < actions.length; i++) {
			app.startService(new Intent(SOUNDBOARD + actions[i], null, app, SoundboardService.class));
			Host.run();
			assertEquals(actions[i], states[i], service.getState());
			assertEquals(actions[i], indexes[i], playlist.getCurrentIndex());
		}

		app.startService(new Intent(SOUNDBOARD + "PLAY", null, app, SoundboardService.class));
		Host.run();
		advance(1000);
		// A PLAY while already playing starts the track over, so the position falls from at least
		// 1000 to below 1000.
		assertTrue(service.getPosition() >= 1000);
		app.startService(new Intent(SOUNDBOARD + "PLAY", null, app, SoundboardService.class));
		Host.run();
		assertTrue(service.getPosition() < 1000);

		// The URL action plays the intent's data URI as the current item and marks it as
		// streaming.
		app.startService(new Intent(SOUNDBOARD + "URL", Uri.parse("http://localhost/x.mp3"), app, SoundboardService.class));
		Host.run();
		assertEquals("http://localhost/x.mp3", service.getCurrentItem().uri);
		assertTrue(service.isStreaming());
	}

	@Test
	public void theManagedPlayerRefusesSeekingWhereMediaPlayerForbidsIt() throws Exception {
		ManagedPlayer player = new ManagedPlayer();
		// Seeking is refused while the player is idle or preparing, allowed once it is prepared,
		// and refused after stop, while stop itself stays allowed.
		assertFalse(player.isAllowed(ManagedPlayer.Operation.SEEK_TO));
		player.setDataSource("http://localhost/x.mp3");
		player.setOnPreparedListener(null);
		player.prepareAsync();
		assertFalse(player.isAllowed(ManagedPlayer.Operation.SEEK_TO));
		// Idles the loopers so the asynchronous prepare can finish.
		Host.run();
		assertTrue(player.isAllowed(ManagedPlayer.Operation.SEEK_TO));
		player.start();
		player.stop();
		assertFalse(player.isAllowed(ManagedPlayer.Operation.SEEK_TO));
		assertTrue(player.isAllowed(ManagedPlayer.Operation.STOP));
	}
}
