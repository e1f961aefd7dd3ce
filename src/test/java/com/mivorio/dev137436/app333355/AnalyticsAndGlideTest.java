/*
 * Robolectric tests of two app-wide setups: the analytics events logged when the Radio screen
 * opens, and the Glide module that the manifest names, with the decode format it sets.
 */
package com.mivorio.dev137436.app333355;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.flurry.android.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndGlideTest {

	/**
	 * The part of the list a.c() returns from index from to its end, so each test sees only the
	 * events added after it began.
	 */
	private static List<String> newEvents(int from) {
		List<String> events = a.c();
		return events.subList(from, events.size());
	}

	@Test
	public void openingAScreenStartsTheSessionAndLogsItsPageView() {
		a.b();
		int before = a.c().size();
		AnalyticsTracker.logPageView("Radio");
		// A page view logged before any activity has run must add no event.
		assertTrue(newEvents(before).isEmpty());

		Host.install();
		Robolectric.buildActivity(Radio55283.class).setup();
		Host.run();

		List<String> events = newEvents(before);
		assertTrue(a.a());
		// The new events must be exactly three, in order: the package name, the app launch and the
		// Radio page view.
		assertEquals("package_name=com.mivorio.dev137436.app333355", events.get(0));
		assertEquals("app_launch{package_name=com.mivorio.dev137436.app333355}", events.get(1));
		String pageView = events.get(2);
		assertTrue(pageView, pageView.startsWith("page_view{"));
		assertTrue(pageView, pageView.contains("package_name=com.mivorio.dev137436.app333355"));
		assertTrue(pageView, pageView.contains("activity_type=Radio"));
		assertEquals(3, events.size());
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDeclaredMethod plus setAccessible reaches the method whatever its access modifier.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
