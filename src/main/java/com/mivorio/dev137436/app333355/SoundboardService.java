/*
 * Audio service for short soundboard clips built on AudioService. It supplies its own action
 * strings, uses the system stream, and uses notification id 2. onStartCommand maps each incoming
 * action to the matching base-class operation. Play requests that arrive while a clip is already
 * playing restart it from the beginning, and the base class's playback event hooks are left empty.
 */
package com.mivorio.dev137436.app333355;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev137436.app333355.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev137436.app333355.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev137436.app333355.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev137436.app333355.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev137436.app333355.soundboard.action.REWIND";
	}

	@Override
	final int getStreamType() {
		return AudioManager.STREAM_SYSTEM;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	final void play(Intent intent) {
		// Seeking to 0 before the base play lets a repeated play restart the current clip. The
		// isAllowed check skips the seek when the player does not permit SEEK_TO.
		if (this.playbackState == PlaybackState.Playing) {
			if (this.player != null && this.player.isAllowed(ManagedPlayer.Operation.SEEK_TO)) {
				this.player.seekTo(0);
			}

		}
		super.play(intent);

	}

	/**
	 * The soundboard does no extra work on any of these base-class playback events.
	 */
	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlaybackSkipped() {

	}

	@Override
	protected final void onPlaybackRewound() {

	}

	@Override
	protected final void onUrlChanged(String displayUrl) {

	}

	@Override
	protected final void onTrackTime(String time, long timeLeft) {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.setPlaybackState(PlaybackState.Playing);
		this.updateNotification(this.getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		this.startPlayback();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognised action changes nothing and just returns.
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action)) {
				play(intent);
			}
			else if (getPauseAction().equals(action)) {
				pause(true);
			}
			else if (getSkipAction().equals(action)) {
				skip();
			}
			else if (getStopAction().equals(action)) {
				stop();
			}
			else if (getRewindAction().equals(action)) {
				rewind();
			}
			else if ("com.mivorio.dev137436.app333355.soundboard.action.URL".equals(action)) {
				openUrl(intent);
			}
			else if ("com.mivorio.dev137436.app333355.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if ("com.mivorio.dev137436.app333355.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	final void updateFocus() {
		// Focus is requested only when not already focused and a requester exists. The state
		// changes only on success, so a denied request is retried on the next call.
		if (focusState != AFocus.Focused && focusRequester != null) {
			if (focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = AFocus.Focused;
			}
		}
	}
}
