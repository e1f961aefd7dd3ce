package com.mivorio.dev137436.app333355;

/**
 * One entry of the audio cache. It travels inside AudioCacheMap's parcel and file.
 */
public class CacheItem {

	public enum CacheStatus {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	/**
	 * True once the file has been downloaded to localPath.
	 */
	public boolean stored;
	public CacheStatus status = CacheStatus.NONE;
	public String localPath = "";
	public int bytesLoaded;

	/**
	 * A fresh item, so callers reading a missing entry never share state.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
