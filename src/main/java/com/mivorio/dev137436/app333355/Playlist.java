package com.mivorio.dev137436.app333355;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and the modes that choose the next one. Its id
 * and url are the path it was built from; its folder, the path's parent, holds its assets.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceMode { AUTOMATIC, MANUAL }

	public enum TrackChangeTrigger { MANUAL, AUTOMATIC }

	String id;
	String url;
	String sourceId;
	String baseUrl;
	String titleSuffix;
	String options;
	String name;
	String ownerClassName;
	String folder;
	String path;
	ArrayList<AudioItem> items;
	long loadedTime;
	long expiresTime;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
	private int currentIndex = -1;
	private final Random random = new Random();

	private Playlist() { }

	/** The playlist a loader read from its file. */
	Playlist(PlaylistLoader loader, Context context, byte flags) {
		copy(loader.playlist, this);
	}

	private static void copy(Playlist from, Playlist to) {
		to.id = from.id;
		to.url = from.url;
		to.sourceId = from.sourceId;
		to.baseUrl = from.baseUrl;
		to.titleSuffix = from.titleSuffix;
		to.options = from.options;
		to.name = from.name;
		to.ownerClassName = from.ownerClassName;
		to.folder = from.folder;
		to.path = from.path;
		to.items = from.items;
		to.loadedTime = from.loadedTime;
		to.expiresTime = from.expiresTime;
		to.shuffleMode = from.shuffleMode;
		to.repeatMode = from.repeatMode;
		to.advanceMode = from.advanceMode;
	}

	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_is_expandable);
	}

	/** Playlists keep no lazily loaded shared state, so there is nothing to load first. */
	static void ensureLoaded() {
	}

	boolean isValidIndex(int index) {
		return items != null && index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int size() {
		return items != null ? items.size() : 0;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the track after the current one and returns it. At the end of the list a manual
	 * change or ALL_TRACKS wraps to the first; an automatic change with repeat OFF stops there and
	 * returns null. An automatic change under ONE_TRACK keeps the current track; SHUFFLE picks
	 * another track at random.
	 */
	AudioItem next(TrackChangeTrigger trigger) {
		int count = size();
		if (count == 0) {
			return null;
		}
		if (trigger == TrackChangeTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return getCurrentItem();
		}
		int index;
		if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			index = random.nextInt(count - 1);
			if (index >= currentIndex) {
				index++;
			}
		} else if (currentIndex + 1 < count) {
			index = currentIndex + 1;
		} else if (trigger == TrackChangeTrigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			index = 0;
		} else {
			return null;
		}
		currentIndex = index;
		return getCurrentItem();
	}

	/** Moves to the track before the current one, from the first to the last. */
	AudioItem previous() {
		int count = size();
		if (count == 0) {
			return null;
		}
		currentIndex = currentIndex > 0 ? Math.min(currentIndex, count) - 1 : count - 1;
		return getCurrentItem();
	}

	/** Both lists were built from the same place. */
	boolean isSameSource(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(url, other.url);
	}

	/**
	 * Builds a playlist from the four resource arrays: file names, titles, descriptions and the
	 * AudioItem.Type names.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		String id;
		String url;
		String path;
		ArrayList<AudioItem> items;
		long timestamp;
		AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		String sourceId;
		String baseUrl;
		String titleSuffix;
		String options;

		public PlaylistExpander(Context context) {
		}

		/** Expands anew the playlist with this id, built from the path url. */
		public PlaylistExpander(String id, String url) {
			this.id = id;
			this.url = url;
			this.path = url;
		}

		/** Arrays of unequal lengths give no items. */
		PlaylistExpander withResources(String[] files, String[] titles, String[] descs, String[] types) {
			state = ExpanderState.RUNNING;
			items = null;
			if (files.length == titles.length && files.length == descs.length && files.length == types.length) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++) {
					if (state == ExpanderState.CANCELLED) {
						return this;
					}
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = files[i];
					builder.title = titles[i];
					builder.description = descs[i];
					builder.type = AudioItem.Type.valueOf(types[i]);
					items.add(builder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = ExpanderState.DONE;
			return this;
		}

		Playlist build() {
			Playlist pl = new Playlist();
			pl.path = path;
			pl.id = id != null ? id : path;
			pl.url = url != null ? url : path;
			if (path != null) {
				int slash = path.lastIndexOf('/');
				pl.folder = slash > 0 ? path.substring(0, slash) : "";
				pl.name = path.substring(slash + 1);
			}
			pl.items = items != null ? items : new ArrayList<AudioItem>();
			pl.loadedTime = timestamp;
			pl.advanceMode = advanceMode;
			pl.shuffleMode = shuffleMode;
			pl.repeatMode = repeatMode;
			pl.ownerClassName = ownerClassName;
			pl.sourceId = sourceId;
			pl.baseUrl = baseUrl;
			pl.titleSuffix = titleSuffix;
			pl.options = options;
			return pl;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		/** True only once cancelled, as the manager reads it. */
		boolean isFinished() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/**
	 * Reads a playlist from, or writes it to, a JSON file. The file keeps the playlist's own
	 * timestamp, which becomes the loader's timestamp when read.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			this.timestamp = playlist.loadedTime;
		}

		void load(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			InputStream in = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				Playlist pl = fromJson(new JSONObject(bytes.toString("UTF-8")));
				if (state == LoaderState.RUNNING) {
					playlist = pl;
					timestamp = pl.loadedTime;
					state = LoaderState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.ERROR;
				throw new IOException("Bad playlist file " + filename, e);
			} finally {
				in.close();
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/** True only once cancelled, as the manager reads it. */
		boolean isFinished() {
			return state == LoaderState.CANCELLED;
		}

		private static JSONObject toJson(Playlist pl) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", pl.id).put("url", pl.url).put("sourceId", pl.sourceId).put("baseUrl", pl.baseUrl)
					.put("titleSuffix", pl.titleSuffix).put("options", pl.options).put("name", pl.name)
					.put("ownerClassName", pl.ownerClassName).put("folder", pl.folder).put("path", pl.path)
					.put("timestamp", pl.loadedTime).put("expires", pl.expiresTime)
					.put("shuffleMode", pl.shuffleMode.name()).put("repeatMode", pl.repeatMode.name())
					.put("advanceMode", pl.advanceMode.name());
			JSONArray items = new JSONArray();
			for (AudioItem item : pl.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name()));
			}
			return o.put("items", items);
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			Playlist pl = new Playlist();
			pl.id = o.optString("id", null);
			pl.url = o.optString("url", null);
			pl.sourceId = o.optString("sourceId", null);
			pl.baseUrl = o.optString("baseUrl", null);
			pl.titleSuffix = o.optString("titleSuffix", null);
			pl.options = o.optString("options", null);
			pl.name = o.optString("name", null);
			pl.ownerClassName = o.optString("ownerClassName", null);
			pl.folder = o.optString("folder", null);
			pl.path = o.optString("path", null);
			pl.loadedTime = o.getLong("timestamp");
			pl.expiresTime = o.optLong("expires");
			pl.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
			pl.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			pl.advanceMode = AdvanceMode.valueOf(o.getString("advanceMode"));
			JSONArray array = o.getJSONArray("items");
			pl.items = new ArrayList<AudioItem>(array.length());
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = item.optString("uri", null);
				builder.title = item.optString("title", null);
				builder.description = item.optString("description", null);
				builder.type = AudioItem.Type.valueOf(item.getString("type"));
				pl.items.add(builder.build());
			}
			return pl;
		}
	}
}
