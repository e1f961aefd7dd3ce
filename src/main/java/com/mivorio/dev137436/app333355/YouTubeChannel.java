/*
 * An activity listing the titles of one YouTube feed's videos. Its overrides answer a base
 * activity's hooks: the feed URL and toolbar title from string resources, an adapter that puts
 * each cursor row's title column into an inflated row, and fixed answers for the toolbar, window
 * colour, parent screen and analytics names. The refresh hooks are left empty on purpose.
 */
package com.mivorio.dev137436.app333355;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The YouTube channel screen: the titles of the videos of the feed named by youtube_feed_url.
 */
public class YouTubeChannel extends YouTubeActivityBase {

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.youtube_activity_title);
	}

	@Override
	protected String getFeedUrl() {
		return getString(R.string.youtube_feed_url);
	}

	@Override
	protected CursorRecyclerViewAdapter createAdapter() {
		return new CursorRecyclerViewAdapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Inflated with attachToRoot false so the RecyclerView attaches the row itself;
				// the layout's root must be a TextView, since binding casts itemView to one.
				View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_video_row, parent, false);
				// An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
				return new RecyclerView.ViewHolder(row) {
				};
			}

			// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no title
			// column, so the adapter's query must project it.
			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
				((TextView) holder.itemView).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
			}
		};
	}

	// The spinner on the refresh item, which the base runs, is all this screen shows of a refresh.
	@Override
	protected void onRefreshStarted() {
	}

	@Override
	protected void onRefreshStopped() {
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.youtube_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.youtube_channel);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only when the shared checker accepts this activity with
		// the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// The toolbar keeps the theme's colours.
	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
	}
}
