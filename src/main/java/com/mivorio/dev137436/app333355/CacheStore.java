package com.mivorio.dev137436.app333355;

/**
 * A store of cache items keyed by the uri they were downloaded from.
 */
public interface CacheStore {

	/**
	 * Told of every status change, with the uri of the item that changed.
	 */
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheStatus status);
	}

	void setStatusListener(StatusListener statusListener);

	/**
	 * True when the item exists and its file has been stored.
	 */
	boolean isCached(String fromUri);

	boolean hasItem(String fromUri);

	// The setters add the item when the store does not hold it yet.
	void setCached(String fromUri, boolean hasBeenCached);

	void setStatus(String fromUri, CacheItem.CacheStatus cacheStatus);

	void setLocalPath(String fromUri, String toPath);

	void setBytesLoaded(String fromUri, int bytesLoaded);

	void setBytesLoadedAndStatus(String fromUri, int bytesLoaded, CacheItem.CacheStatus cacheStatus);

	/**
	 * Returns CacheItem.empty() for a uri the store does not hold.
	 */
	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	/**
	 * The path recorded for the item, or an empty string.
	 */
	String getLocalPath(String fromUri);

	/**
	 * A path in the cache directory for the uri; it is not recorded.
	 */
	String createLocalPath(String fromUri);

	CacheItem.CacheStatus getStatus(String fromUri);

	/**
	 * The name of the uri's file in the cache directory.
	 */
	String getFileName(String fromUri);
}
