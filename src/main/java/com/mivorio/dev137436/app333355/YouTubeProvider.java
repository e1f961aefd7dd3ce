/*
 * Keeps channels and videos in a SQLite database and serves query, insert, update and delete
 * through a UriMatcher that maps each uri to a table. A query registers the request uri on its
 * cursor, and a write that changes rows calls notifyChange on that uri, so observers of that uri
 * reload. A single-row uri is accepted only for channels and only by query; every other method
 * needs a table uri.
 */
package com.mivorio.dev137436.app333355;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.mivorio.dev137436.app333355.YouTubeContract.Channels;
import com.mivorio.dev137436.app333355.YouTubeContract.Videos;

/**
 * The YouTube channels and their videos, in SQLite. Every change is notified on the table's uri
 * so cursor loaders reload.
 */
public class YouTubeProvider extends SQLiteContentProvider {

	private static final int CHANNELS = 1;
	private static final int CHANNEL_ROW = 2;
	private static final int VIDEOS = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(YouTubeContract.AUTHORITY, Channels.TABLE, CHANNELS);
		// '#' matches only a numeric segment, so channels/5 matches and channels/abc does not.
		MATCHER.addURI(YouTubeContract.AUTHORITY, Channels.TABLE + "/#", CHANNEL_ROW);
		MATCHER.addURI(YouTubeContract.AUTHORITY, Videos.TABLE, VIDEOS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// SQLiteOpenHelper opens the database only on the first getReadableDatabase or
		// getWritableDatabase call, so provider start does no disk work.
		helper = new SQLiteOpenHelper(getContext(), "youtube.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// link is UNIQUE, so a second channel with the same link fails in db.insert, which
				// then returns -1.
				db.execSQL("CREATE TABLE " + Channels.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "title TEXT, link TEXT UNIQUE, last_update TEXT)");
				db.execSQL("CREATE TABLE " + Videos.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "title TEXT, video_id TEXT, description TEXT, pubdate TEXT, thumb TEXT, "
						+ "channel_id INTEGER, last_update TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * The table a table uri names.
	 */
	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CHANNELS:
				return Channels.TABLE;
			case VIDEOS:
				return Videos.TABLE;
			default:
				// Row uris such as channels/5 also end up here, so insert, update and delete
				// reject them.
				throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table;
		if (MATCHER.match(uri) == CHANNEL_ROW) {
			table = Channels.TABLE;
			// The caller's selection is ANDed with _id=?, and the row id goes after the caller's
			// arguments so the placeholders line up: for channels/5 with title=? and [x], the
			// query runs (title=?) AND (_id=?) with [x, 5].
			selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
		} else {
			table = table(uri);
		}
		Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request uri, so a later notifyChange on that uri makes its loader
		// reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * A channel is kept once per link: inserting a known link returns the existing row's uri.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		if (table.equals(Channels.TABLE)) {
			// Looks the link up first and, on a match, returns the existing row's uri without
			// writing or notifying, so inserting a known link again changes nothing.
			Cursor c = db.query(table, new String[]{"_id"}, "link=?",
					new String[]{values.getAsString(Channels.LINK)}, null, null, null);
			try {
				if (c.moveToFirst()) {
					return ContentUris.withAppendedId(uri, c.getLong(0));
				}
			} finally {
				c.close();
			}
		}
		long id = db.insert(table, null, values);
		// db.insert reports failure as -1 rather than throwing; the caller then gets null and no
		// notification is sent.
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		// Notifies only when rows changed; an update that matches nothing, as when the feed
		// service meets a new video before inserting it, triggers no reload.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * No caller asks for MIME types.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
