/*
 * Opens Radio55283 through RadioScreenTest's helpers, long-presses a track row, chooses the first
 * context-menu item "Track info" and reads the dialog it shows. Row 2 is the live stream. With a
 * server on localhost:18555 answering /7.html, the dialog adds the song and a listener status.
 * With no server, it shows just the title and description. Row 0 is an asset whose artist and
 * title come from Robolectric's shadow MediaMetadataRetriever.
 */
package com.mivorio.dev137436.app333355;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Before
	public void setUp() {
		Host.install();
	}

	/** Long-presses the row, chooses "Track info" and returns the dialog that ends up showing. */
	private static Dialog showTrackInfo(int row) {
		Radio55283 radio = RadioScreenTest.open();
		// Called only to lay the list out, so that getChildAt(row) returns a row view instead of
		// null.
		RadioScreenTest.rowTitles(radio);
		View rowView = ((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		rowView.createContextMenu(menu);
		MenuItem trackInfo = menu.getItem(0);
		assertEquals("Track info", trackInfo.getTitle().toString());
		radio.onContextItemSelected(trackInfo);
		Host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden view yields null, so tests can assert a field is left out of the dialog.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void aLiveStreamShowsItsShoutcastStatus() throws Exception {
		// The port is fixed because the test does not hand this address to the app; the stream row
		// must already point here for a status to show.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18555), 0);
		server.createContext("/7.html", exchange -> {
			// Per the assertions below, 5,1,10,100,4,128 gives listeners 5, peak 10, max 100,
			// unique 4 and bitrate 128. The last field becomes the song shown under the title.
			byte[] body = "<html><body>5,1,10,100,4,128,Some Artist - Some Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Dialog dialog = showTrackInfo(2);

			assertEquals("Local Live Stream\n\nSome Artist - Some Song", text(dialog, R.id.title_text));
			String status = text(dialog, R.id.shoutcast_text);
			// Only the start and end are checked, so any lines the dialog puts between peak and
			// max listeners are not constrained.
			assertTrue(status, status.startsWith("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 10\n"));
			assertTrue(status, status.endsWith("Max listeners: 100\nBitrate: 128 kbps"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aStreamWhoseServerIsDownShowsItsTitleAlone() {
		// No server is started, so the status fetch fails and the shoutcast and artist fields stay
		// hidden.
		Dialog dialog = showTrackInfo(2);

		assertEquals("Local Live Stream", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals("The station's live stream.", text(dialog, R.id.description_text));
	}

	@Test
	public void anAssetShowsItsTags() {
		// Every file descriptor maps to the key "asset", so whichever file the retriever opens for
		// the row, it gets the metadata registered below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");

		Dialog dialog = showTrackInfo(0);

		assertEquals("Morning Tone\n\nSine Band - Tone A", text(dialog, R.id.title_text));
		assertEquals("A two-second 440 Hz tone.", text(dialog, R.id.description_text));
	}
}
