/*
 * Runs the YouTubeChannel screen against a local HTTP server with YouTubeProvider registered for
 * YouTubeContract.AUTHORITY. The server serves an Atom feed built from (video id, title) pairs.
 * LocalChannel reads /feed.xml and OtherChannel /other.xml. Only /feed.xml requests are counted,
 * so the counter shows when LocalChannel's feed was fetched. The tests cover listing videos and
 * stamping last_update, and skipping a refetch within five minutes. They also cover dropping
 * videos gone from the feed, stamping even after a 500, and refreshing only the screen's own
 * channel.
 */
package com.mivorio.dev137436.app333355;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class YouTubeChannelTest {

	/** The screen with its feed on this test's server. */
	public static class LocalChannel extends YouTubeChannel {
		/**
		 * Static because Robolectric builds the activity from its class; setUp assigns it before
		 * any screen opens, and OtherChannel derives its own URL from it.
		 */
		static String url;

		@Override
		protected String getFeedUrl() {
			return url;
		}
	}

	/** A second channel, on another feed of the same server. */
	public static class OtherChannel extends YouTubeChannel {
		@Override
		protected String getFeedUrl() {
			// Swaps the file name only, so both channels share the server and its feed body but
			// only LocalChannel's requests are counted.
			return LocalChannel.url.replace("feed.xml", "other.xml");
		}
	}

	private static final String ENTRY = "<entry><yt:videoId>%s</yt:videoId><title>%s</title>"
			+ "<published>2024-01-02T10:00:00+00:00</published><media:group><media:title>x</media:title>"
			+ "<media:thumbnail url=\"http://localhost/t.jpg\"/><media:description>d</media:description>"
			+ "</media:group></entry>";

	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	/** The body served; null answers 500. */
	private volatile String feed;

	@Before
	public void setUp() throws Exception {
		Host.install();
		Robolectric.setupContentProvider(YouTubeProvider.class, YouTubeContract.AUTHORITY);
		// Port 0 lets the system choose a free port, which is read back into LocalChannel.url
		// below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().equals("/feed.xml")) {
				requests.incrementAndGet();
			}
			byte[] body = feed == null ? new byte[0] : feed.getBytes(UTF_8);
			// A length of -1 means no response body. A null feed therefore answers 500 with no
			// body, and a set feed answers 200 with its exact byte length.
			exchange.sendResponseHeaders(feed == null ? 500 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		LocalChannel.url = "http://localhost:" + server.getAddress().getPort() + "/feed.xml";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A feed of (video id, title) pairs. */
	private static String feed(String... idsAndTitles) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed"
				+ " xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\""
				+ " xmlns=\"http://www.w3.org/2005/Atom\"><title>Channel</title>");
		// Arguments are consumed in pairs; an odd count throws when idsAndTitles[i + 1] is read.
		for (int i = 0; i < idsAndTitles.length; i += 2) {
			xml.append(String.format(ENTRY, idsAndTitles[i], idsAndTitles[i + 1]));
		}
		return xml.append("</feed>").toString();
	}

	private static YouTubeChannel open() {
		YouTubeChannel screen = Robolectric.buildActivity(LocalChannel.class).setup().get();
		Host.run();
		return screen;
	}

	/** The listed titles, once the list shows the expected count (the loader works on its own thread). */
	private static List<String> titles(YouTubeChannel screen, int expected) throws InterruptedException {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Polls at most 500 times with 10 ms sleeps, about 5 s, idling the main looper each round
		// so loader results reach the adapter. If the count never matches, it carries on and the
		// caller's assertion shows what is listed.
		for (int i = 0; i < 500 && list.getAdapter().getItemCount() != expected; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Layout is what creates the row children read below.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	private static String lastUpdate() {
		// Selects the channel row whose link is LocalChannel's URL; that row must exist, since
		// moveToFirst's result is not checked.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				YouTubeContract.Channels.CONTENT_URI, null, "link=?", new String[]{LocalChannel.url}, null);
		c.moveToFirst();
		String date = c.getString(c.getColumnIndexOrThrow("last_update"));
		c.close();
		return date;
	}

	@Test
	public void openingListsTheFeedsVideosAndStampsTheChannel() throws Exception {
		feed = feed("v1", "First video", "v2", "Second video");
		YouTubeChannel screen = open();
		assertEquals(Arrays.asList("First video", "Second video"), titles(screen, 2));
		assertNotNull(DateHelper.parseDate(lastUpdate()));
	}

	@Test
	public void theFeedIsFetchedAgainOnlyAfterFiveMinutes() {
		feed = feed("v1", "First video");
		open();
		open();
		// The second open finds a last_update from the first and fetches nothing.
		assertEquals(1, requests.get());

		ContentValues stale = new ContentValues();
		// Backdates last_update by six minutes in yyyy-MM-dd HH:mm:ss form, past the five-minute
		// window, so the next open fetches and the count becomes 2.
		stale.put("last_update", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
		RuntimeEnvironment.getApplication().getContentResolver().update(
				YouTubeContract.Channels.CONTENT_URI, stale, "link=?", new String[]{LocalChannel.url});
		open();
		assertEquals(2, requests.get());
	}

	@Test
	public void refreshDropsTheVideosNoLongerInTheFeed() throws Exception {
		feed = feed("v1", "First video", "v2", "Second video");
		YouTubeChannel screen = open();
		titles(screen, 2);
		feed = feed("v2", "Second video");
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh is triggered through the toolbar's refresh item; v1 is no longer in the
		// feed, so only v2 may remain listed.
		Host.run();
		assertEquals(Arrays.asList("Second video"), titles(screen, 1));
	}

	@Test
	public void aFeedErrorStillEndsTheRefresh() {
		feed = null;
		open();
		// The failed fetch is counted once and still leaves a parseable last_update.
		assertEquals(1, requests.get());
		assertNotNull(DateHelper.parseDate(lastUpdate()));
	}

	@Test
	public void eachScreenRefreshesItsOwnChannel() {
		feed = feed("v1", "First video");
		YouTubeChannel first = open();
		// OtherChannel fetches /other.xml, which is not counted, so the count stays 1 and shows
		// that opening it did not refetch LocalChannel's feed.
		Robolectric.buildActivity(OtherChannel.class).setup();
		Host.run();
		assertEquals(1, requests.get());

		((Toolbar) first.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		Host.run();
		// Refreshing the first screen fetches /feed.xml again, so the count reaches 2.
		assertEquals(2, requests.get());
	}
}
