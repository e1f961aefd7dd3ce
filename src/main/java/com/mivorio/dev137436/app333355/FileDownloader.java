/*
 * Downloads one file per request intent on the IntentService worker thread and reports its
 * progress through broadcasts. onHandleIntent reads the extras, calls downloadFile, then sends
 * DOWNLOADED or CANCELLED, or nothing further if an ERROR was already sent. onStartCommand runs on
 * the main thread before the intent is queued, so a cancel request can act while the worker is
 * still blocked in downloadFile. Cancellation travels through the volatile cancelled flags on the
 * service and on the current ProgressCallback, whose onProgress returns the flag to
 * HttpUtil.saveToFile.
 */
package com.mivorio.dev137436.app333355;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass that downloads a file on a separate handler thread
 * and reports its state through broadcasts.
 */
public class FileDownloader extends IntentService {

	/**
	 * Handled in onStartCommand; an optional EXTRA_FROM_URI limits the cancel to the download with
	 * that source.
	 */
	public static final String ACTION_CANCEL="com.mivorio.dev137436.app333355.FileDownloader.action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT and EXTRA_FROM_URI; DOWNLOADING and DOWNLOADED also
	 * carry the absolute target path in EXTRA_TO_PATH.
	 */
	public static final String ACTION_DOWNLOADING="com.mivorio.dev137436.app333355.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED="com.mivorio.dev137436.app333355.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED="com.mivorio.dev137436.app333355.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_ERROR="com.mivorio.dev137436.app333355.FileDownloader.broadcast.ERROR";
	public static final String ACTION_PROGRESS="com.mivorio.dev137436.app333355.FileDownloader.broadcast.PROGRESS";

	/**
	 * FROM_URI and TO_PATH are required in a request; OVERWRITE defaults to true, AUTOPLAY
	 * defaults to false and is echoed back in DOWNLOADED.
	 */
	public static final String EXTRA_FROM_URI="com.mivorio.dev137436.app333355.extra.FROM_URI";
	public static final String EXTRA_TO_PATH ="com.mivorio.dev137436.app333355.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER="com.mivorio.dev137436.app333355.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app333355.extra.AUTOPLAY";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.mivorio.dev137436.app333355.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ERROR_MESSAGE="com.mivorio.dev137436.app333355.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES="com.mivorio.dev137436.app333355.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES="com.mivorio.dev137436.app333355.extra.TOTAL_BYTES";
	public static final String EXTRA_OVERWRITE="com.mivorio.dev137436.app333355.extra.OVERWRITE";

	/**
	 * Returns the written file, or the existing file when not overwriting, or null after an
	 * IOException has been broadcast as ERROR; a directory target whose filename cannot be guessed
	 * throws IllegalArgumentException instead.
	 */
	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

		if (from == null || to == null) {
			return null; // Should never happen!
		}

		File targetFile = new File(to);

		if (targetFile.isDirectory()) {
			// If passed a directory, add filename...
			String filename = URLUtil.guessFileName(from, null, null);
			if (filename != null) {
				targetFile = new File(targetFile, filename);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// In that case there is no network access and no DOWNLOADING broadcast.
		if (!overwrite && targetFile.exists()) {
			// Existing file is kept and reported as the result when not overwriting
			return targetFile;
		}

		File resultFile=null;

		// The lock is not reference counted, so the single release in the finally block frees it
		// however many times it was acquired; isHeld guards the case where acquire failed.
		WifiManager wm = (WifiManager) (this.getSystemService(WIFI_SERVICE));
		WifiManager.WifiLock wifiLock = wm.createWifiLock( WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				wifiLock.setReferenceCounted(false);
				try { // no sensible response to a failed lock, but don't want to crash
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) { // don't crash on devices that don't support the lock
					e.printStackTrace();
				}
			}

			String fullFilePath=targetFile.getAbsolutePath();

			// The path sent here may differ from the requested one when a directory was given.
			Intent broadcastIntent=new Intent();
			broadcastIntent.setAction(ACTION_DOWNLOADING);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FROM_URI, from);
			broadcastIntent.putExtra(EXTRA_TO_PATH, fullFilePath);
			sendBroadcast(broadcastIntent);

			// Stored in the field so onStartCommand and onDestroy, on other threads, can flag this
			// download's callback.
			progressCallback = new ProgressCallback(from);
			ProgressCallback callback = progressCallback;
			if (from == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtil.openConnection(from, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// A response whose content type matches any listed MIME type becomes a
				// FileNotFoundException, which the catch below broadcasts as ERROR.
				if (unacceptableMimeTypes != null && HttpUtil.hasContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				// The callback receives onBytesWritten and onProgress calls; onProgress returning
				// true reports cancellation.
				HttpUtil.saveToFile(connection, targetFile, callback);
			}
			resultFile = targetFile;
		} catch (IOException e) {
			e.printStackTrace();
			sendError(from, e.getMessage());
		} finally {
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return resultFile;
	}

	/**
	 * A cancel applies when it has no FROM_URI or exactly matches the current source; an empty
	 * string never matches. CANCELLED is sent at once and recorded, and the intent still goes to
	 * super so it is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				String from=intent.getStringExtra(EXTRA_FROM_URI); // a missing uri cancels, otherwise it must match the current one
				if (from == null || (from.length() > 0 && from.equals(this.fromUri))) {
					cancelled=true;
					if (progressCallback!=null) {
						progressCallback.cancelled=true;
					}
					sendCancelled(fromUri);
					cancelReported=true;
					stopSelf();
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written on the main thread and read by the worker after the download.
	 */
	private volatile boolean cancelled;

	/**
	 * Set once a cancel handled in onStartCommand has sent CANCELLED, so the worker does not send
	 * it again.
	 */
	private volatile boolean cancelReported;

	/**
	 * Flags the running transfer so its next onProgress returns true.
	 */
	@Override
	public void onDestroy() {
		cancelled=true;
		if (progressCallback!=null) {
			progressCallback.cancelled=true;
		}
		super.onDestroy();
	}

	/**
	 * Replaced at the start of each download; null until the first one starts.
	 */
	private ProgressCallback progressCallback;

	private final class ProgressCallback implements HttpUtil.ProgressListener {

		/**
		 * Running sum of onBytesWritten, e.g. writes of 4096 and 2048 give 6144, sent as
		 * EXTRA_TOTAL_BYTES.
		 */
		private long bytesDownloaded;

		public ProgressCallback(String fromUri) {
			this.fromUri = fromUri;
		}

		private String fromUri;
		volatile boolean cancelled;

		/**
		 * Once cancelled, PROGRESS broadcasts stop.
		 */
		@Override
		public boolean onProgress(long progressBytes) { // return 'true' if operation cancelled
			if (!cancelled) {
				sendProgress(fromUri, progressBytes, bytesDownloaded);
			}
			return cancelled;
		}

		@Override
		public void onBytesWritten(long bytesWritten) {
			// reported as the total in progress broadcasts
			bytesDownloaded += bytesWritten;
		}

	}

	/**
	 * Set by the worker and read by onStartCommand to match cancel requests.
	 */
	private volatile String fromUri;

	@Override
	protected void onHandleIntent(Intent intent) {

		// onStartCommand has handled a cancel; the copy queued here has nothing to download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String to = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Missing overwrite means an existing target is replaced.
		boolean overwrite=intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// ERROR goes out and no download is attempted.
		if (this.fromUri == null || to == null) {
			sendError(fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		// This runs on the service's worker thread - can block
		File resultFile=downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes, overwrite);

		// Cancellation is checked first, so a cancelled download never reports DOWNLOADED, even if
		// the file completed. CANCELLED is sent here only when onStartCommand has not sent it. A
		// null result sends nothing here because the error was already broadcast.
		if (cancelled) {
			if (!cancelReported) {
				sendCancelled(fromUri);
			}
		}
		else if (resultFile != null) {
			boolean autoplay=intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			sendDownloaded(fromUri, resultFile.getAbsolutePath(), autoplay);
		}
	}

	private void sendDownloaded(String from, String to, boolean autoplay) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastIntent.putExtra(EXTRA_TO_PATH, to);
		broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(broadcastIntent);
	}

	private void sendError(String from, String errorMessage) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(broadcastIntent);
	}

	private void sendCancelled(String from) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	private void sendProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(ACTION_PROGRESS);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(broadcastIntent);
	}
}
