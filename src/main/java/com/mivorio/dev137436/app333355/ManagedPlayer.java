/*
 * Tracks the MediaPlayer's state in a field that is set after each overridden transition call
 * returns and inside the wrapped prepared, completion and error callbacks, so isAllowed can answer
 * from that state which operations the state diagram permits. The field is volatile so a state
 * written in a callback is seen by callers on other threads.
 */
package com.mivorio.dev137436.app333355;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows its state, so callers can ask whether an operation is valid in it
 * before calling, as MediaPlayer's state diagram allows.
 */
public class ManagedPlayer extends MediaPlayer {

	enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, COMPLETED, ERROR, END }

	enum Operation { START, PAUSE, STOP, SEEK_TO, GET_POSITION }

	private volatile State state = State.IDLE;

	State getState() {
		return state;
	}

	/**
	 * Example: after prepareAsync the state is PREPARING, so START and SEEK_TO are refused until
	 * onPrepared sets PREPARED; GET_POSITION is refused only in ERROR, END and PREPARING.
	 */
	boolean isAllowed(Operation operation) {
		switch (operation) {
			case START:
			case SEEK_TO:
				return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
			case PAUSE:
				return state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
			case STOP:
				return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
						|| state == State.COMPLETED || state == State.STOPPED;
			case GET_POSITION:
				return state != State.ERROR && state != State.END && state != State.PREPARING;
			default:
				return false;
		}
	}

	@Override
	public void setDataSource(String path) throws java.io.IOException {
		super.setDataSource(path);
		// Set after super returns, so a setDataSource that throws leaves the state unchanged.
		state = State.INITIALIZED;
	}

	@Override
	public void setDataSource(java.io.FileDescriptor fd, long offset, long length) throws java.io.IOException {
		super.setDataSource(fd, offset, length);
		state = State.INITIALIZED;
	}

	@Override
	public void prepareAsync() {
		super.prepareAsync();
		state = State.PREPARING;
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		// The given listener is wrapped so the state becomes PREPARED before the caller's code
		// runs and can start playback; a null listener still gets the wrapper, keeping the state
		// updated.
		super.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				state = State.PREPARED;
				if (listener != null) {
					listener.onPrepared(mp);
				}
			}
		});
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		super.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				state = State.COMPLETED;
				listener.onCompletion(mp);
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		super.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				state = State.ERROR;
				return listener.onError(mp, what, extra);
			}
		});
	}

	@Override
	public void start() {
		super.start();
		state = State.STARTED;
	}

	@Override
	public void pause() {
		super.pause();
		state = State.PAUSED;
	}

	@Override
	public void stop() {
		super.stop();
		state = State.STOPPED;
	}

	@Override
	public void release() {
		super.release();
		state = State.END;
	}
}
