/*
 * Abstract activity that lists one channel's videos from a content provider in a RecyclerView and
 * keeps them current through YouTubeService. onCreate and onResume register a receiver for
 * feed-start broadcasts and call refreshFeed(false). refreshFeed looks up the channel row and
 * treats the feed as stale five minutes after last_update. When it is stale, refreshFeed registers
 * a response receiver, blanks last_update and starts the service; on completion the receiver stops
 * the spinner, unregisters itself and stamps the current date. Loader 1 feeds the adapter with
 * videos for channelId. Subclasses supply the feed URL, adapter and refresh callbacks.
 */
package com.mivorio.dev137436.app333355;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Only broadcasts naming this screen's own feed URL start the spinner.
	 */
	public class YouTubeStartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if (url != null && url.equals(feedUrl)) {
				startRefreshAnimation();
			}
		}
	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String url = intent.getStringExtra("URL");

			boolean starting = intent.getBooleanExtra("STARTING", false);

			// FEED_STARTING spins regardless of URL. Other actions act only for this feed, with
			// STARTING true meaning the fetch is still in progress.
			if (intent.getAction().equals("com.mivorio.dev137436.app333355.intent.action.FEED_STARTING")) {
				startRefreshAnimation();
			}
			else {
				if (url != null && url.equals(feedUrl)) {
					if (starting) {
						startRefreshAnimation();
					}
					else {
						// Unregistering clears responseReceiver, which refreshFeed needs to be
						// null before it will run again. The new last_update starts a fresh
						// five-minute window.
						stopRefreshing();
						unregisterResponseReceiver();
						String freshDate = DateHelper.currentDateString();
						ContentResolver cr = getContentResolver();
						ContentValues values = new ContentValues();
						values.put("last_update", freshDate);
						cr.update(YouTubeContract.Channels.CONTENT_URI,
								values,
								"_id=?",
								new String[]{"" + channelId});
					}
				}
			}
		}
	}

	/**
	 * -1 marks the placement as not read yet; onCreate loads it once from AdSettings.
	 */
	int adPlacement = -1;
	protected CursorRecyclerViewAdapter adapter;
	//The RecyclerView
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * This screen's own feed, set in onCreate.
	 */
	private String feedUrl;

	/**
	 * Stays -1 until refreshFeed reads the channel row; onCreateLoader filters videos by it.
	 */
	private long channelId = -1;

	private YouTubeStartReceiver startReceiver;
	private YouTubeResponseReceiver responseReceiver;

	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request that arrived before the menu was inflated so onCreateOptionsMenu
	 * can replay it.
	 */
	private boolean refreshPending;
	private int spare1 = 0;
	private int spare2 = 0;
	private int spare3 = 0;
	private int spare4 = 0;

	private void registerStartReceiver() {
		// The null check makes the back-to-back calls from onCreate and onResume register only one
		// receiver.
		if (startReceiver == null) {
			IntentFilter startFilter = new IntentFilter("com.mivorio.dev137436.app333355.intent.action.FEED_STARTING");
			startFilter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			this.registerReceiver(startReceiver, startFilter);
		}
	}

	protected abstract String getFeedUrl();

	//invokes the service to refresh the feed when it is stale or the refresh is forced
	public final void refreshFeed(boolean forced) {
		// Skips when a refresh is already in flight (response receiver registered) or there is no
		// feed URL.
		if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
			ContentResolver cr = this.getContentResolver();
			boolean isExpired = false;
			ContentValues values = new ContentValues();
			values.put("title", feedUrl);
			values.put("link", feedUrl);

			// The row URI returned by the insert is queried, and its id becomes channelId. A null
			// or empty cursor leaves isExpired false, so no refresh starts.
			Uri uri = cr.insert(YouTubeContract.Channels.CONTENT_URI, values);
			Date now = null;

			String nowString = DateHelper.currentDateString();
			Cursor c = cr.query(uri, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					channelId = ContentUris.parseId(uri);

					if (!forced) {
						String date = c.getString(c.getColumnIndexOrThrow("last_update"));
						// A missing, empty or unparseable date counts as expired.
						if (date != null && !date.equals("")) {
							Date lastRetrieved = DateHelper.parseDate(date);
							if (lastRetrieved != null) {
								Calendar cal = Calendar.getInstance();
								cal.setTime(lastRetrieved);

								// Example: last_update 10:00 expires at 10:05. At 10:04 the
								// comparison is positive and the feed is fresh; at 10:06 it is
								// negative and the feed is expired. At exactly 10:05 it is zero
								// and the feed still counts as fresh.
								cal.add(Calendar.MINUTE, 5);

								Date expiresAt = cal.getTime();

								now = DateHelper.parseDate(nowString);

								if (expiresAt != null && now != null) {
									int comp = expiresAt.compareTo(now);
									isExpired = (comp < 0);
								}
								else {
									isExpired = true;
								}
							}
							else {
								isExpired = true;
							}
						}
						else {
							isExpired = true;
						}
					}
					else {
						isExpired = true;
					}
				}
				c.close();
			}
			if (isExpired) {
				// Subclasses are notified of the start only for non-forced refreshes.
				if (!forced) {
					onRefreshStarted();
				}

				IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app333355.intent.action.FEED_PROCESSED");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				responseReceiver = new YouTubeResponseReceiver();
				this.registerReceiver(responseReceiver, filter);

				//Empty the last updated date so that if the user exits the service will
				//refresh
				values = new ContentValues();
				values.put("last_update", "");
				cr.update(YouTubeContract.Channels.CONTENT_URI,
						values,
						"_id=?",
						new String[]{"" + channelId});

				Intent newFeedIntent = new Intent(this, YouTubeService.class);
				newFeedIntent.putExtra("URL", feedUrl);
				newFeedIntent.putExtra("CHANNEL_ID", channelId);
				newFeedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);

				this.startService(newFeedIntent);
			}
			else {
				unregisterResponseReceiver();
			}
		}
	}

	protected abstract CursorRecyclerViewAdapter createAdapter();

	protected abstract void onRefreshStopped();

	protected abstract void onRefreshStarted();

	protected final void unregisterResponseReceiver() {
		if (this.responseReceiver != null) {
			this.unregisterReceiver(this.responseReceiver);
			this.responseReceiver = null;
		}
	}

	/**
	 * Swaps the refresh item's view for the progress layout, or defers the request until the menu
	 * exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * onRefreshStopped runs on every call, including from onPause when nothing was refreshing.
	 */
	protected final void stopRefreshing() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		onRefreshStopped();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		feedUrl = getFeedUrl();

		if (adPlacement == -1) {
			adPlacement = AdSettings.getPlacement(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		adapter = createAdapter();
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}

		// refreshFeed runs before initLoader so channelId is set by the time onCreateLoader builds
		// its query.
		registerStartReceiver();
		//start the request to refresh the Feed
		refreshFeed(false);

		// Without a feed URL no loader starts and the list stays empty.
		if (feedUrl != null && !feedUrl.equals("")) {
			this.getSupportLoaderManager().initLoader(1, null, this);
		}

		//Set up the ad banner
		LinearLayout adParentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAdView(this, adParentLayout);
	}

	/**
	 * Selects the channel's videos. If the YouTubeRefreshDates preferences hold a date under the
	 * channel id as a string (channel 7 uses key "7"), only rows with last_update at or after it
	 * are kept.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] columns = new String[]{
				"_id",
				"title",
				"video_id",
				"description",
				"pubdate",
				"thumb"};
		String whereClause = "channel_id = ?";
		String channelIdInput = Long.toString(channelId);
		String[] whereArgs = new String[]{channelIdInput};
		String dateToCompare = null;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev137436.app333355.YouTubeRefreshDates", Context.MODE_PRIVATE);
		if (prefs != null) {
			dateToCompare = prefs.getString(channelIdInput, null);
		}

		if (dateToCompare != null) {
			whereClause += " AND last_update >= ?";
			whereArgs = new String[]{channelIdInput, dateToCompare};
		}
		Loader<Cursor> loader = new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI,
				columns, whereClause, whereArgs, null);
		return loader;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		if (refreshPending) {
			startRefreshAnimation();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor c = (Cursor) data;
		// Only loader 1 exists; its cursor replaces the adapter's current one.
		switch (loader.getId()) {
			case 1:
				adapter.changeCursor(c);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Drops the adapter's cursor when the loader's data goes away.
		adapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				// Forcing skips the five-minute check, but the call still does nothing while
				// another refresh is in flight.
				refreshFeed(true);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Teardown unregisters both receivers, clears the spinner and stops the service. An
		// interrupted refresh leaves last_update blank, so the next onResume treats the feed as
		// expired.
		if (startReceiver != null) {
			this.unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshing();

		this.stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When onResume follows onCreate, this second refreshFeed call returns early if the first
		// one already registered the response receiver.
		registerStartReceiver();
		//start the request to refresh the Feed
		refreshFeed(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
