/*
 * Holds the content authority, the uris of the two tables and their column names, so the provider,
 * the feed service and the screens all use one schema. Each table uri is the authority uri with
 * the table name appended.
 */
package com.mivorio.dev137436.app333355;

import android.net.Uri;

/**
 * The tables of YouTubeProvider: channels (one per feed link) and their videos.
 */
public final class YouTubeContract {

	/**
	 * Must equal the authority the provider is registered under, or resolver calls on these uris
	 * find no provider.
	 */
	public static final String AUTHORITY = "com.mivorio.dev137436.app333355.youtube";

	private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	private YouTubeContract() {
	}

	public static final class Channels {
		public static final String TABLE = "channels";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);

		public static final String _ID = "_id";
		public static final String TITLE = "title";
		public static final String LINK = "link";
		public static final String LAST_UPDATE = "last_update";

		private Channels() {
		}
	}

	public static final class Videos {
		public static final String TABLE = "videos";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE);

		public static final String _ID = "_id";
		public static final String TITLE = "title";
		public static final String VIDEO_ID = "video_id";
		public static final String DESCRIPTION = "description";
		public static final String PUBDATE = "pubdate";
		public static final String THUMB = "thumb";
		/**
		 * The _id of the owning channel row; the feed service fills it with the channel id it was
		 * started with.
		 */
		public static final String CHANNEL_ID = "channel_id";
		public static final String LAST_UPDATE = "last_update";

		private Videos() {
		}
	}
}
