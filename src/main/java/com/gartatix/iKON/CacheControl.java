package com.gartatix.iKON;

import android.app.PendingIntent;

/**
 * What a bound client can do with the download cache. AudioCacheService implements it and hands
 * itself out through a ServiceBinder.
 */
public interface CacheControl {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	/**
	 * The listener hears every status change of the active cache; null removes it.
	 */
	void setStatusListener(StatusListener listener);

	void setProgress(String key, int progress);

	void updateItem(String key, int size, CacheItem.CacheStatus status);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemSaved(String key, boolean saved);

	void setActiveFile(String file);

	CacheItem getCacheItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	String getCacheDirectory();

	String getCachePath(String key);

	String getTempPath(String key);

	boolean download(String from);

	boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String key);

	void cancelDownload(String key);

	void mergeAndDelete(String file);
}
