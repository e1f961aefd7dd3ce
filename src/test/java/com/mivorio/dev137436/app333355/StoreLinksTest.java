/*
 * Checks the links that Market42103 (the app's details page) and Market57880 (the developer page)
 * open through runIntent, for each MarketUtils.market value. opened() takes the next started
 * activity and requires an ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK. MarketUtils.market is static
 * and outlives a test, so restoreMarket() sets GOOGLE back after each one. With
 * checkActivities(true), Robolectric starts only intents that a registered activity resolves. The
 * fallback tests use this to reach the web page and the toast.
 */
package com.mivorio.dev137436.app333355;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void restoreMarket() {
		MarketUtils.market = MarketUtils.Market.GOOGLE;
	}

	private String opened() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Masking tests only that NEW_TASK is set, whatever other flags come with it; starting
		// from the application context, not an activity, needs that flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent.getDataString();
	}

	@Test
	public void market42103OpensItsStoreLink() {
		new Market42103().runIntent(app);
		assertEquals("market://details?id=com.mivorio.dev137436.app333355", opened());
	}

	@Test
	public void market57880OpensItsStoreLink() {
		new Market57880().runIntent(app);
		assertEquals("market://dev?id=com.mivorio.dev137436", opened());
	}

	@Test
	public void withNoStoreAppTheWebPageOpens() {
		shadowOf(app).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		pm.addIntentFilterForActivity(browser, web);

		new Market42103().runIntent(app);
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app333355", opened());
		new Market57880().runIntent(app);
		assertEquals("https://play.google.com/store/apps/dev?id=com.mivorio.dev137436", opened());
	}

	@Test
	public void whenNothingOpensTheLinkAToastSaysSo() {
		// Neither a store nor a browser is registered here.
		shadowOf(app).checkActivities(true);
		new Market42103().runIntent(app);
		// Nothing resolves, so no activity is recorded and the app shows the
		// unable_to_open_market_link toast instead.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void amazonBuildOpensTheAmazonStore() {
		MarketUtils.market = MarketUtils.Market.AMAZON;
		new Market42103().runIntent(app);
		assertEquals("amzn://apps/com.mivorio.dev137436.app333355", opened());
		new Market57880().runIntent(app);
		assertEquals("amzn://apps/com.mivorio.dev137436", opened());
	}

	@Test
	public void otherMarketBuildOpensTheOtherMarketPage() {
		MarketUtils.market = MarketUtils.Market.OTHER;
		new Market42103().runIntent(app);
		assertEquals("https://f-droid.org/packages/com.mivorio.dev137436.app333355/", opened());
		new Market57880().runIntent(app);
		assertEquals("https://f-droid.org/packages/com.mivorio.dev137436/", opened());
	}
}
