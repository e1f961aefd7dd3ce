/*
 * Keeps per-uri download state for the audio cache in a HashMap and moves it between storage and
 * intents. Setters create an entry on first use through itemFor, while getters return a fresh
 * empty item or defaults for unknown uris without adding one. Status changes go through
 * changeStatus, which alone notifies the listener. write and read give the file form used by
 * AudioCacheSaver and AudioCacheLoader; writeToParcel and CREATOR give the intent form, and
 * neither carries the listener.
 */
package com.mivorio.dev137436.app333355;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from uri to CacheItem. It is parcelled to AudioCacheSaver and back
 * from AudioCacheLoader; the status listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private static final String CACHE_FOLDER = "audio_cache";

	private final HashMap<String, CacheItem> items = new HashMap<>();
	private StatusListener statusListener;

	public AudioCacheMap() { }

	/**
	 * Creates and stores an entry on first use, so after any setter hasItem is true for that uri.
	 */
	private CacheItem itemFor(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * The listener is told only when the status really changes.
	 */
	private void changeStatus(String fromUri, CacheItem item, CacheItem.CacheStatus cacheStatus) {
		// Setting the same status twice, e.g. DOWNLOADING then DOWNLOADING, fires the listener
		// only once.
		if (item.status != cacheStatus) {
			item.status = cacheStatus;
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, cacheStatus);
			}
		}
	}

	@Override
	public void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public boolean isCached(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.stored;
	}

	@Override
	public boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public void setCached(String fromUri, boolean hasBeenCached) {
		itemFor(fromUri).stored = hasBeenCached;
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus) {
		changeStatus(fromUri, itemFor(fromUri), cacheStatus);
	}

	@Override
	public void setLocalPath(String fromUri, String toPath) {
		itemFor(fromUri).localPath = toPath;
	}

	@Override
	public void setBytesLoaded(String fromUri, int bytesLoaded) {
		itemFor(fromUri).bytesLoaded = bytesLoaded;
	}

	@Override
	public void setBytesLoadedAndStatus(String fromUri, int bytesLoaded, CacheItem.CacheStatus cacheStatus) {
		// The byte count is stored before the status change, so a listener reading the item sees
		// the new count.
		CacheItem item = itemFor(fromUri);
		item.bytesLoaded = bytesLoaded;
		changeStatus(fromUri, item, cacheStatus);
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The fallback is not stored, so reading an unknown uri neither adds it nor lets changes
		// to the returned item reach the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * A folder of the app's external files directory.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(NetworkChecker.appContext.getExternalFilesDir(null), CACHE_FOLDER).getAbsolutePath();
	}

	@Override
	public String getLocalPath(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.localPath != null ? item.localPath : "";
	}

	@Override
	public String createLocalPath(String fromUri) {
		// The path is only computed; nothing is created on disk, and setLocalPath must be called
		// to record it.
		return new File(getCacheDirectory(), getFileName(fromUri)).getAbsolutePath();
	}

	@Override
	public CacheItem.CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	/**
	 * The uri's own file name, after the uri's hash so that two uris ending in the same name do
	 * not share a file.
	 */
	@Override
	public String getFileName(String fromUri) {
		// For a uri ending in song.mp3 the name is the uri's hashCode in hex, an underscore, then
		// song.mp3.
		return Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
	}

	/**
	 * The cache file's format, read back by read.
	 */
	void write(DataOutputStream out) throws IOException {
		// Format: the entry count, then for each entry its uri, stored flag, status name, local
		// path (null written as "") and byte count; read must take them in this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.stored);
			out.writeUTF(item.status.name());
			out.writeUTF(item.localPath != null ? item.localPath : "");
			out.writeInt(item.bytesLoaded);
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = CacheItem.empty();
			String fromUri = in.readUTF();
			item.stored = in.readBoolean();
			// valueOf throws IllegalArgumentException for a name not in CacheStatus, which
			// AudioCacheLoader turns into its ERROR broadcast.
			item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			item.localPath = in.readUTF();
			item.bytesLoaded = in.readInt();
			map.items.put(fromUri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same field order as the file, but the stored flag goes as 1 or 0 and a null localPath
		// stays null; createFromParcel reads them back in this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeInt(item.stored ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeString(item.localPath);
			dest.writeInt(item.bytesLoaded);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = CacheItem.empty();
				String fromUri = in.readString();
				item.stored = in.readInt() != 0;
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.localPath = in.readString();
				item.bytesLoaded = in.readInt();
				map.items.put(fromUri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
