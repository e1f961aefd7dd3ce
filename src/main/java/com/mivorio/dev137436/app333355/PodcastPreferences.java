/*
 * An activity that hosts PodcastPreferencesFragment under a toolbar, with the Up button closing
 * it. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE string that the fragment's list
 * preference stores and maps it to a PlayMode.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;
	/**
	 * Returns STREAM when nothing is stored. A stored string that is not a PlayMode constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode ret = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			String playMode = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			ret = PlayMode.valueOf(playMode);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// This runs on every onCreate, including recreation, and replace drops any fragment
		// already in the container.
		getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		final ActionBar ab = getSupportActionBar();
		if(ab != null){
			ab.show();
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			ab.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity but still lets super handle the item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// LifecycleHelper is told of each stop of this activity.
		LifecycleHelper.onActivityStopped(this);
	}
}
