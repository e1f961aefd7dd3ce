/*
 * Runs playback as a service around one ManagedPlayer at a time: startItem releases any old
 * player, builds a new one and prepares it asynchronously, and onPrepared moves the state to
 * Playing and starts it. playbackState is what every control checks; setPlaybackState mirrors it
 * into the playlist and broadcasts it. A Handler posts positionUpdater each second while Playing,
 * and each new track, stop or completion removes it first. Audio focus is requested before each
 * start or resume, and losing it pauses. Subclasses hook in through the empty on... methods.
 */
package com.mivorio.dev137436.app333355;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: assets from the playlist's folder, URLs streamed.
 * Clients start it with the actions below or bind to it, and follow it through its broadcasts.
 * At a track's end it moves on as the playlist's advance, repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum AFocus { NoFocus, Focused }

	/** Asks the system for audio focus, and pauses playback when another app takes it. */
	final class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
		boolean requestFocus(int streamType) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			return am != null && am.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// Loss codes are negative (permanent, transient and transient with ducking), so any
			// loss pauses; gains are ignored, so playback does not resume by itself when focus
			// returns.
			if (focusChange < 0) {
				focusState = AFocus.NoFocus;
				pauseIfPlaying();
			}
		}
	}

	static final String EXTRA_TRACK_INDEX = "com.mivorio.dev137436.app333355.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev137436.app333355.extra.PLAYER_TYPE";
	private static final String BROADCAST = "com.mivorio.dev137436.app333355.broadcast.";
	private static final String EXTRA = "com.mivorio.dev137436.app333355.extra.";

	int playerType;
	PlaybackState playbackState = PlaybackState.Stopped;
	ManagedPlayer player;
	AFocus focusState = AFocus.NoFocus;
	FocusRequester focusRequester;
	private Playlist playlist;
	private boolean autoPlay;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private final Handler handler = new Handler();

	/**
	 * Reschedules itself only while Playing with a player, so pausing or stopping ends the chain
	 * at its next run.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing && player != null) {
				int position = getPosition();
				Intent intent = broadcast("POSITION_CHANGED");
				intent.putExtra(EXTRA + "SEEK_POSITION", position);
				sendBroadcast(intent);
				// timeLeft is length minus position, e.g. 180000 - 60000 = 120000 ms.
				onTrackTime(TimeFormatter.format(position), player.getDuration() - position);
				handler.postDelayed(this, 1000);
			}
		}
	};

	public String getPlayAction() {
		return "com.mivorio.dev137436.app333355.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev137436.app333355.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev137436.app333355.audio.action.STOP";
	}

	/** Skips to the next track. */
	public String getSkipAction() {
		return "com.mivorio.dev137436.app333355.audio.action.SKIP";
	}

	/** Goes back to the previous track. */
	public String getRewindAction() {
		return "com.mivorio.dev137436.app333355.audio.action.REWIND";
	}

	int getStreamType() {
		return AudioManager.STREAM_MUSIC;
	}

	int getNotificationId() {
		return 1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		focusRequester = new FocusRequester();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			} else if (getPauseAction().equals(action)) {
				pause(true);
			} else if (getStopAction().equals(action)) {
				stop();
			} else if (getSkipAction().equals(action)) {
				skip();
			} else if (getRewindAction().equals(action)) {
				rewind();
			}
		}
		// Not recreated after the system kills it, so a client must start playback again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player and cancels the notification before the service goes away.
		stop();
		super.onDestroy();
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** With auto play on, a stopped service starts the new list's current track, else its first. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Only a stopped service reacts, so replacing the playlist during playback keeps the
		// current player running.
		if (autoPlay && playlist != null && playlist.size() > 0 && isStopped()) {
			// An out-of-range index, such as the -1 left by removeCurrentTrack, starts from track
			// 0.
			if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
				playlist.setCurrentIndex(0);
			}
			startTrack();
		}
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return currentItem != null && currentItem.isUrl();
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	PlaybackState getState() {
		return playbackState;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The playing or paused track's position in milliseconds, or -1 when there is none. */
	int getPosition() {
		if (player != null && !isStopped() && player.isAllowed(ManagedPlayer.Operation.GET_POSITION)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/** The playing or paused track's length in milliseconds, or 0 when there is none. */
	int getDuration() {
		// A negative length from the player is clamped to 0.
		return getPosition() != -1 ? Math.max(player.getDuration(), 0) : 0;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/** Stops the current track and takes it out of the playlist. */
	void removeCurrentTrack() {
		stop();
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.items.remove(playlist.getCurrentIndex());
			// Clearing to -1 makes the next play or auto play start again from track 0, not from
			// the track that moved into the removed slot.
			playlist.setCurrentIndex(-1);
		}
		currentItem = null;
	}

	String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * A TRACK_INDEX plays that track from its start, but resumes it when it is the paused one. With
	 * no index a paused track resumes, and a stopped service plays the current track or the first.
	 */
	void play(Intent intent) {
		// A missing PLAYER_TYPE keeps the previous value.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// Paused on track 2, a TRACK_INDEX of 2 or none resumes while 3 starts track 3; stopped
		// with none plays the current track, or track 0 when the index is out of range.
		if (isPaused() && (index == -1 || (playlist != null && playlist.isCurrentIndex(index)))) {
			resume();
		} else if (playlist != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			startTrack();
		} else if (isStopped() && playlist != null && playlist.size() > 0) {
			if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
				playlist.setCurrentIndex(0);
			}
			startTrack();
		}
	}

	void pause(boolean userRequested) {
		// setPlaybackState runs before updateNotification, which reads the new Paused state, so
		// the notification stops being ongoing.
		if (isPlaying() && player != null && player.isAllowed(ManagedPlayer.Operation.PAUSE)) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
			onPlaybackPaused();
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	void stop() {
		// Runs fully even when already stopped, so a leftover notification is still cleared; the
		// STATE_CHANGED broadcast and onPlaybackStopped happen only on a real change.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		if (!isStopped()) {
			setPlaybackState(PlaybackState.Stopped);
			onPlaybackStopped();
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancel(getNotificationId());
		}
	}

	void skip() {
		// A null from next leaves the current track as it is.
		if (playlist != null && playlist.next(Playlist.TrackChangeTrigger.MANUAL) != null) {
			startTrack();
			onPlaybackSkipped();
		}
	}

	void rewind() {
		if (playlist != null && playlist.previous() != null) {
			startTrack();
			onPlaybackRewound();
		}
	}

	/** Plays the URL the intent carries as its data, outside the playlist. */
	void openUrl(Intent intent) {
		// The item never enters the playlist, so onCompletion stops at its end instead of
		// advancing.
		String url = intent.getDataString();
		if (url != null && url.length() > 0) {
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = url;
			builder.title = url;
			builder.type = AudioItem.Type.URL;
			startItem(builder.build());
			onUrlChanged(url);
		}
	}

	/** Asks for audio focus when the service does not hold it. */
	void updateFocus() {
		if (focusState != AFocus.Focused && focusRequester != null) {
			// Focus is asked for once and kept in focusState until a loss clears it; a denied
			// request does not block playback.
			if (focusRequester.requestFocus(getStreamType())) {
				focusState = AFocus.Focused;
			}
		}
	}

	void setPlaybackState(PlaybackState state) {
		// The broadcast carries the current item (null when there is none) and the player type
		// along with the new state.
		playbackState = state;
		if (playlist != null) {
			playlist.state = state;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	void updateNotification(String text) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		String channel = "playback";
		// Channels exist only from API 26, so older versions build the notification without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(channel, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		}
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Radio55283.class),
				PendingIntent.FLAG_IMMUTABLE);
		// Ongoing only while Playing, so a paused notification can be dismissed.
		Notification notification = new NotificationCompat.Builder(this, channel)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setOngoing(isPlaying())
				.build();
		nm.notify(getNotificationId(), notification);
	}

	void startPlayback() {
		if (player != null && player.isAllowed(ManagedPlayer.Operation.START)) {
			player.start();
			// Removing before posting keeps a single updater chain when a resume comes while the
			// previous run is still scheduled.
			handler.removeCallbacks(positionUpdater);
			handler.postDelayed(positionUpdater, 1000);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayback();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		handler.removeCallbacks(positionUpdater);
		// Advancing needs AUTOMATIC mode, a finished item that is still the playlist's current one
		// (compared by reference) and a next track; an item opened by openUrl stops instead.
		if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
				&& currentItem == playlist.getCurrentItem() && playlist.next(Playlist.TrackChangeTrigger.AUTOMATIC) != null) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error handled, so the player does not go on to call
		// onCompletion; stop leaves currentItem set, so the message names the failed track.
		stop();
		sendError(getString(R.string.error_playing_track, getTrackTitle()));
		return true;
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackSkipped() {
	}

	protected void onPlaybackRewound() {
	}

	protected void onUrlChanged(String displayUrl) {
	}

	protected void onTrackTime(String time, long timeLeft) {
	}

	/** A paused player is still prepared, so resuming asks for focus and takes a new start's steps. */
	private void resume() {
		updateFocus();
		onPrepared(player);
	}

	private void startTrack() {
		// A null current item stops everything rather than leaving the old track playing.
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			startItem(item);
		} else {
			stop();
		}
	}

	/** Assets open from the playlist's folder; everything else is handed to the player by uri. */
	private void startItem(AudioItem item) {
		// The old updater and player go first so no old callback reaches the new track; the text
		// and TRACK_CHANGED broadcasts go out before preparing begins.
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		currentItem = item;
		nowPlayingText = getTrackTitle();
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		sendBroadcast(text);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		updateFocus();

		player = new ManagedPlayer();
		player.setAudioStreamType(getStreamType());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; an empty
				// or missing folder opens "a.mp3".
				String path = playlist != null && playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				afd.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Preparing is broadcast before prepareAsync, so clients see it before onPrepared can
			// move to Playing.
			setPlaybackState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failed open or prepare leaves Stopped with no player and reports the error by
			// broadcast; onPlaybackStopped is not called on this path.
			releasePlayer();
			setPlaybackState(PlaybackState.Stopped);
			sendError(getString(R.string.error_playing_track, getTrackTitle()));
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void sendError(String message) {
		Intent intent = broadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}

	private Intent broadcast(String name) {
		// Each broadcast name gets the shared BROADCAST prefix and the default category, e.g.
		// "ERROR" becomes BROADCAST followed by ERROR.
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
