/*
 * Describes one playable track and the tests callers make on it. Builder sets the four identifying
 * fields; artist, album and genre are set only directly on the item and travel in the parcel.
 * equals compares uri, title, description and type, while same compares only normalized uris.
 */
package com.mivorio.dev137436.app333355;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track: an asset under the playlist's folder, a file, a URL or a live stream. The track_types
 * arrays hold the Type constant names.
 */
public final class AudioItem implements Parcelable {

	public enum Type {
		ASSET, FILE, URL, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static final class Builder {
		public String uri;
		public String title;
		public String description;
		public Type type = Type.ASSET;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String uri;
	public String title;
	public String description;
	public Type type = Type.ASSET;
	public String artist;
	public String album;
	public String genre;

	static AudioItem empty() {
		return EMPTY;
	}

	public boolean isUrl() {
		// Decided by the uri's scheme, not by type, so a FILE item with an http uri still counts
		// as a URL.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** A URL that is not a live stream can be saved to a file. */
	public boolean isDownloadable() {
		return isUrl() && !type.isLiveStream();
	}

	/** Both null, or both with the same normalized uri. */
	static boolean same(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/** The uri trimmed, without a trailing slash. */
	static String normalizeUri(String s) {
		String uri = s.trim();
		// Only one trailing slash goes, so "a//" becomes "a/".
		return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && type == other.type;
	}

	@Override
	public int hashCode() {
		// Hashes only the uri, which equals also compares, so equal items share a hash.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type goes as its constant name and createFromParcel reads fields in this same order;
		// valueOf needs that name to still exist.
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(genre);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
