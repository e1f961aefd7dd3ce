package com.mivorio.dev137436.app333355;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.mivorio.dev137436.app333355.YouTubeContract.Videos;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed (extra URL) and stores its entries as the videos of the channel
 * (extra CHANNEL_ID). FEED_STARTING is broadcast before and FEED_PROCESSED after, also when the
 * feed could not be read.
 */
public class YouTubeService extends IntentService {

	private static final String TAG = "YouTubeService";

	public YouTubeService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		broadcast("com.mivorio.dev137436.app333355.intent.action.FEED_STARTING", url);
		try {
			store(fetch(url), intent.getLongExtra("CHANNEL_ID", -1),
					intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
		} catch (IOException | XmlPullParserException e) {
			Log.w(TAG, "Feed not read: " + url, e);
		} finally {
			broadcast("com.mivorio.dev137436.app333355.intent.action.FEED_PROCESSED", url);
		}
	}

	private void broadcast(String action, String url) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("URL", url);
		sendBroadcast(intent);
	}

	/**
	 * The feed's entries as video rows: title, video_id, description, pubdate, thumb.
	 */
	private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// Tags are matched with their feed prefixes (yt:, media:), so the entry's own title
			// is not confused with media:title.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(conn.getInputStream(), null);
			List<ContentValues> entries = new ArrayList<>();
			ContentValues entry = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				String name = parser.getName();
				if (type == XmlPullParser.START_TAG) {
					if (name.equals("entry")) {
						entry = new ContentValues();
					} else if (entry == null) {
						continue;
					} else if (name.equals("title")) {
						entry.put(Videos.TITLE, parser.nextText());
					} else if (name.equals("yt:videoId")) {
						entry.put(Videos.VIDEO_ID, parser.nextText());
					} else if (name.equals("media:description")) {
						entry.put(Videos.DESCRIPTION, parser.nextText());
					} else if (name.equals("published")) {
						entry.put(Videos.PUBDATE, parser.nextText());
					} else if (name.equals("media:thumbnail")) {
						entry.put(Videos.THUMB, parser.getAttributeValue(null, "url"));
					}
				} else if (type == XmlPullParser.END_TAG && name.equals("entry")) {
					entries.add(entry);
					entry = null;
				}
			}
			return entries;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Updates the channel's known videos, inserts new ones and, when asked, deletes the channel's
	 * videos the feed no longer lists.
	 */
	private void store(List<ContentValues> entries, long channelId, boolean removeOthers) {
		ContentResolver cr = getContentResolver();
		String now = DateHelper.currentDateString();
		String channel = Long.toString(channelId);
		StringBuilder listed = new StringBuilder();
		List<String> args = new ArrayList<>();
		args.add(channel);
		for (ContentValues entry : entries) {
			String videoId = entry.getAsString(Videos.VIDEO_ID);
			entry.put(Videos.CHANNEL_ID, channelId);
			entry.put(Videos.LAST_UPDATE, now);
			if (cr.update(Videos.CONTENT_URI, entry, "channel_id=? AND video_id=?", new String[]{channel, videoId}) == 0) {
				cr.insert(Videos.CONTENT_URI, entry);
			}
			listed.append(listed.length() == 0 ? "?" : ",?");
			args.add(videoId);
		}
		if (removeOthers) {
			cr.delete(Videos.CONTENT_URI, "channel_id=? AND video_id NOT IN (" + listed + ")",
					args.toArray(new String[0]));
		}
	}
}
