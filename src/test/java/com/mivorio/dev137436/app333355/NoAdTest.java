/*
 * Starts the radio screen with Host installed, delivers every pending service start, and checks
 * that the screen's ad layout ends up with no child views.
 */
package com.mivorio.dev137436.app333355;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NoAdTest {

	@Test
	public void radioScreenLeavesItsAdLayoutEmpty() {
		Host.install();
		Radio55283 radio = Robolectric.buildActivity(Radio55283.class).setup().get();
		Host.run();

		LinearLayout adLayout = radio.findViewById(R.id.contentAdLayout);
		assertEquals(0, adLayout.getChildCount());
	}
}
