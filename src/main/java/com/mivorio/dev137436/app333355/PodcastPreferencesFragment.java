package com.mivorio.dev137436.app333355;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows podcast settings and keeps list summaries matched to their saved values while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference defaultPlayModePreference;
	
	@Override
	public final void a() {
		// Inflate and attach the preference screen, schedule binding, then look up the play mode list
		if (this.a_4 == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c_3);
		PreferenceManager preferenceManager = this.a_4;
		boolean screenChanged;
		// Rebinding is scheduled only when the inflated screen differs from the current one.
		if (screen != preferenceManager.c_3) {
			if (preferenceManager.c_3 != null) {
				preferenceManager.c_3.l();
			}
			preferenceManager.c_3 = screen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && screen != null) {
			b = true;
			// The hasMessages check keeps at most one message 1 queued when this runs repeatedly.
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// onResume relies on this key resolving to a ListPreference; any other type throws
		// ClassCastException here.
		defaultPlayModePreference = (ListPreference) this.a_4.c_3.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			// Changes made while paused are not seen, so onResume refreshes the summary.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		defaultPlayModePreference.a((CharSequence) defaultPlayModePreference.f().toString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only list preferences are updated; other keys and keys not on this screen are ignored.
		Preference pref = a(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

}
