/*
 * Robolectric tests of the audio cache service and its file downloader against an HTTP server on
 * the loopback address. They cover downloads that succeed, are refused because the answer is HTML,
 * fail with an HTTP status, are skipped with no network or are cancelled midway, and also saving
 * and loading the status map and deleting cached files. Most tests start a service through the
 * application, call Host.run(), and then check the cache's statuses, the files on disk and the
 * broadcast intents that were sent.
 */
package com.mivorio.dev137436.app333355;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The extra keys passed in start intents; they must equal the keys the services read.
	 */
	private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app333355.extra.FROM_URI";
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app333355.extra.FILENAME";

	private Application app;
	private HttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		Host.install();
		// Port 0 lets the system pick a free port, which serve() reads back for each URL; a
		// backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.start();
		// The tests read and set this instance's state directly around each start.
		cache = Host.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// A delay of 0 stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Registers a fixed answer for path and returns its full URL. The length given is body.length,
	 * so an empty body is sent with length 0, which HttpServer treats as a chunked body.
	 */
	private String serve(String path, int status, String contentType, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
	}

	/**
	 * Starts the service with a single string extra, then runs Host.run() before the caller
	 * asserts.
	 */
	private void start(String action, String extra, String value) {
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
		Host.run();
	}

	/**
	 * The first broadcast with that action, or null; callers that use the result without a check
	 * fail with a NullPointerException when nothing was sent.
	 */
	private Intent sent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void downloadEndsDownloadedWithTheServedBytes() throws IOException {
		// A fixed seed gives the same 50000 bytes on every run, and random bytes expose any
		// truncated or reordered copy.
		byte[] body = new byte[50000];
		new Random(1).nextBytes(body);
		String url = serve("/tone.ogg", 200, "audio/ogg", body);

		start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, url);

		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(url));
		assertTrue(cache.isCached(url));
		assertArrayEquals(body, Files.readAllBytes(new File(cache.getLocalPath(url)).toPath()));
		assertTrue(sent(AudioCacheService.ACTION_DOWNLOADED) != null);
	}

	@Test
	public void htmlAnswerIsRefused() {
		// The mixed-case type with a charset parameter must still be recognised as HTML.
		String url = serve("/page", 200, "Text/HTML; charset=utf-8", "<html></html>".getBytes());

		start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, url);

		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getLocalPath(url)).exists());
	}

	@Test
	public void httpErrorStatusSendsItsMessage() {
		String url = serve("/gone.ogg", 404, "audio/ogg", new byte[0]);

		start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, url);

		assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(url));
		String message = sent(FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
		// The downloader's message starts with the HTTP status code, here 404.
		assertTrue(message, message.startsWith("404"));
		// The cache's own ERROR broadcast must carry the URL and repeat the downloader's message.
		Intent error = sent("com.mivorio.dev137436.app333355.AudioCache.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FILE));
		assertEquals(message, error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void aFolderTargetGetsTheUrlsFileName() {
		String url = serve("/tone.ogg", 200, "audio/ogg", new byte[100]);
		File folder = app.getCacheDir();

		// FileDownloader is started directly with a folder as the target, so the file takes the
		// URL's last path segment, tone.ogg.
		app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url)
				.putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath()));
		Host.run();

		assertEquals(100, new File(folder, "tone.ogg").length());
	}

	@Test
	public void withoutNetworkDownloadDoesNothing() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network reports DISCONNECTED, so the download must create neither an item nor
		// a file.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		String url = serve("/tone.ogg", 200, "audio/ogg", new byte[100]);

		start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, url);

		assertFalse(cache.hasItem(url));
		// createLocalPath gives the path the file would have, since there is no item to ask.
		assertFalse(new File(cache.createLocalPath(url)).exists());
	}

	@Test
	public void cancelStopsTheDownloadAndDropsThePart() throws Exception {
		// firstPart opens once the first 1000 bytes have been flushed; cancelled holds back the
		// rest of the body until the cancel has been sent, for up to 10 seconds.
		CountDownLatch firstPart = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		server.createContext("/long.ogg", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
			// Length 0 makes the body chunked, with no known size, so the client keeps reading
			// until the server ends it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(new byte[1000]);
				out.flush();
				firstPart.countDown();
				cancelled.await(10, TimeUnit.SECONDS);
				for (int i = 0; i < 100; i++) {
					out.write(new byte[1000]);
				}
				exchange.close();
			} catch (IOException | InterruptedException e) {
				// the client hung up
			}
		});
		String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/long.ogg";

		// The starts are handed over one by one, so the download is under way when the cancel comes.
		app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, url));
		// Each queued start is passed to onStartCommand by hand, with start ids 1, 2 and 3; the
		// cache's start queues the FileDownloader start that is taken next.
		cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		FileDownloader downloader = Host.get(FileDownloader.class);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertTrue(firstPart.await(10, TimeUnit.SECONDS));
		app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url));
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		// The cancel must make the downloader stop itself at once, while its download is still
		// waiting on the server.
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		// Releasing the server lets it write the rest of the body or fail on the closed
		// connection.
		cancelled.countDown();
		// The system destroys the service later: the worker may first meet the cancel queued behind the download.
		Host.run();

		// The bytes written before the cancel must be deleted, and the status must end as
		// CANCELLED.
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getLocalPath(url)).exists());
	}

	@Test
	public void savedMapLoadsBackWithStatusesAndPaths() {
		cache.setStatus("http://a/1.ogg", CacheItem.CacheStatus.DOWNLOADED);
		cache.setCached("http://a/1.ogg", true);
		cache.setLocalPath("http://a/1.ogg", "/music/1.ogg");
		cache.setStatus("http://a/2.ogg", CacheItem.CacheStatus.QUEUED);
		start(AudioCacheService.ACTION_SAVE_CACHE, EXTRA_FILENAME, "test_cache.dat");
		// The state changes after saving, so the load must bring back the saved values and not
		// keep the new ones.
		cache.setStatus("http://a/1.ogg", CacheItem.CacheStatus.ERROR);
		cache.setCached("http://a/1.ogg", false);

		start(AudioCacheService.ACTION_LOAD_CACHE, EXTRA_FILENAME, "test_cache.dat");

		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus("http://a/1.ogg"));
		assertTrue(cache.isCached("http://a/1.ogg"));
		assertEquals("/music/1.ogg", cache.getLocalPath("http://a/1.ogg"));
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus("http://a/2.ogg"));
		// loadedFileName records the file last loaded; a failed load leaves it empty, as the next
		// test checks.
		assertEquals("test_cache.dat", cache.loadedFileName);
	}

	@Test
	public void loadOfMissingFileSendsError() {
		cache.setStatus("http://a/1.ogg", CacheItem.CacheStatus.QUEUED);

		start(AudioCacheService.ACTION_LOAD_CACHE, EXTRA_FILENAME, "missing.dat");

		assertTrue(sent("com.mivorio.dev137436.app333355.AudioCache.broadcast.ERROR") != null);
		// A failed load leaves the map in memory unchanged.
		assertEquals(CacheItem.CacheStatus.QUEUED, cache.getStatus("http://a/1.ogg"));
		assertEquals("", cache.loadedFileName);
	}

	/**
	 * Puts a 10-byte file at the path the cache would choose and marks the URL as cached and
	 * DOWNLOADED, as a finished download would; mkdirs runs first because the cache folder may not
	 * exist yet.
	 */
	private String cachedFile(String url) throws IOException {
		String path = cache.createLocalPath(url);
		new File(cache.getCacheDirectory()).mkdirs();
		Files.write(new File(path).toPath(), new byte[10]);
		cache.setLocalPath(url, path);
		cache.setCached(url, true);
		cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
		return path;
	}

	@Test
	public void deleteRemovesTheFileAndUncaches() throws IOException {
		String url = "http://a/1.ogg";
		String path = cachedFile(url);

		start(AudioCacheService.ACTION_DELETE, EXTRA_FROM_URI, url);

		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
		// After a delete the status goes back to READY.
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(url));
		assertTrue(sent(AudioCacheService.ACTION_DELETED) != null);
	}

	@Test
	public void deleteNeedsNoNetworkAndEndsAfterTheServiceIsGone() throws IOException {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network at all, and the delete must run anyway.
		shadowOf(cm).setActiveNetworkInfo(null);
		String first = cachedFile("http://a/1.ogg");
		String second = cachedFile("http://a/2.ogg");

		start(AudioCacheService.ACTION_DELETE, EXTRA_FROM_URI, "http://a/1.ogg");
		assertFalse(new File(first).exists());
		assertFalse(cache.isCached("http://a/1.ogg"));

		// deleteFromCache returns true when called directly, but the file is checked only after
		// onDestroy and idling the main looper, so its removal may finish later.
		assertTrue(cache.deleteFromCache("http://a/2.ogg"));
		cache.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(second).exists());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast must be ACTION_DELETED for the second URL, so the delete still
		// completes after onDestroy.
		assertEquals(AudioCacheService.ACTION_DELETED, sent.get(sent.size() - 1).getAction());
		assertEquals("http://a/2.ogg", sent.get(sent.size() - 1).getStringExtra(EXTRA_FROM_URI));
	}
}
