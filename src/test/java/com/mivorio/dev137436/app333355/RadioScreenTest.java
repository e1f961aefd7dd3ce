/*
 * Opens the Radio55283 screen under Robolectric and checks a first start. The start must list
 * three track rows in order, write Radio55283_playlist.json to app storage and leave the playlist
 * status at SAVED. open() and rowTitles() are static so TrackInfoTest can reuse them. open() runs
 * the activity through setup() and then Host.run(). rowTitles() lays the list out before it reads
 * the row titles.
 */
package com.mivorio.dev137436.app333355;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

	@Before
	public void setUp() {
		Host.install();
	}

	static List<String> rowTitles(Radio55283 radio) {
		RecyclerView list = radio.findViewById(R.id.recycler);
		// A RecyclerView creates its child views only during layout, so the list is measured and
		// laid out at 1080x1920 first. Without this, getChildCount() is 0 and the returned list is
		// empty.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows laid out inside that area are children, so the titles are the visible
			// rows, top to bottom.
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	static Radio55283 open() {
		ActivityController<Radio55283> controller = Robolectric.buildActivity(Radio55283.class).setup();
		Host.run();
		return controller.get();
	}

	@Test
	public void firstStartExpandsTheTracksIntoTheListAndSavesThem() {
		Radio55283 radio = open();

		List<String> expected = new ArrayList<>();
		expected.add("Morning Tone");
		expected.add("Evening Tone");
		expected.add("Local Live Stream");
		assertEquals(expected, rowTitles(radio));
		File saved = RuntimeEnvironment.getApplication().getFileStreamPath("Radio55283_playlist.json");
		assertTrue(saved.exists());
		assertEquals(LoadStatus.SAVED, Radio55283_PlaylistManager.readStatus(radio));
	}
}
