package com.mivorio.dev137436.app333355;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page, /7.html on the stream's host and
 * port, whose body is "current,status,peak,max,unique,bitrate,song title".
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

	ShoutcastInfoTask(OnFinishedListener listener) {
		super(listener);
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		try {
			Uri stream = Uri.parse(urls[0]);
			String page = stream.getScheme() + "://" + stream.getHost()
					+ (stream.getPort() != -1 ? ":" + stream.getPort() : "") + "/7.html";
			HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
			// Shoutcast servers answer the status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					body.write(buffer, 0, n);
				}
				return parse(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return StreamInfo.empty();
		}
	}

	/** The body without its HTML tags; empty() when it is not seven fields with six numbers. */
	static StreamInfo parse(String html) {
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return StreamInfo.empty();
		}
		try {
			StreamInfo info = new StreamInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.streamStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.songTitle = fields[6].trim();
			return info;
		} catch (NumberFormatException e) {
			return StreamInfo.empty();
		}
	}
}
