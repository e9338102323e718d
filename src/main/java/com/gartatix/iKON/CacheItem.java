package com.gartatix.iKON;

/**
 * One entry of an AudioCacheMap: where the file of a URL is kept and how far its download got.
 */
public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public int size;
	public int progress;
	public CacheStatus status = CacheStatus.READY;
	/**
	 * True once the file at path holds the whole download.
	 */
	public boolean saved;

	/**
	 * A fresh item for a key that is not tracked.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
