package com.mivorio.dev137436.app333355;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class HttpUtil {
	private HttpUtil() { }

	public interface ProgressListener {
		/**
		 * Called with the running byte count; returns true when the operation is cancelled.
		 */
		boolean onProgress(long progressBytes);

		void onBytesWritten(long bytesWritten);
	}

	/**
	 * Connects and returns the open connection, following redirects. An HTTP error status throws
	 * an IOException carrying the status and its message. The third parameter is unused; callers
	 * pass null.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String unused, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setInstanceFollowRedirects(true);
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		int status = connection.getResponseCode();
		if (status >= 400) {
			String message = status + " " + connection.getResponseMessage();
			connection.disconnect();
			throw new IOException(message);
		}
		return connection;
	}

	/**
	 * True when the media type of the response, without its parameters, is one of the given
	 * types, ignoring case.
	 */
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> contentTypes) {
		String contentType = connection.getContentType();
		if (contentType == null) {
			return false;
		}
		String mediaType = contentType.split(";", 2)[0].trim();
		for (String type : contentTypes) {
			if (mediaType.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the response body into the file. When the listener reports a cancel, or the copy
	 * fails, the partial file is deleted, so it is never taken for a finished download.
	 */
	public static void saveToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		boolean complete = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			boolean cancelled = false;
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				listener.onBytesWritten(count);
				cancelled = listener.onProgress(total);
			}
			complete = !cancelled;
		} finally {
			connection.disconnect();
			if (!complete) {
				file.delete();
			}
		}
	}
}
