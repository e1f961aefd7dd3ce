/*
 * A preference screen inflated from podcast_preferences that shows each list preference's chosen
 * entry label as its summary. A shared-preferences listener is registered in onResume and removed
 * in onPause, so summaries update only while the screen is resumed.
 */
package com.mivorio.dev137436.app333355;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference defaultPlayModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// The cast requires the DEFAULT_PLAY_MODE entry in the XML to be a ListPreference.
		defaultPlayModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The summary is refreshed on resume because changes made while paused are not heard. The
		// stored value must match an entry, or getEntry yields null.
		defaultPlayModePreference.setSummary(defaultPlayModePreference.getEntry().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys not on this screen give null and fail the instanceof check, as do preferences that
		// are not lists.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

}
