package com.gartatix.iKON;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file that was not active: marks KEY as downloaded
 * at PATH in that file's map and saves the file.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.gartatix.iKON.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.gartatix.iKON.extra.KEY");
		// A map still registered for the file is updated in place, so a later save keeps the entry.
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		boolean saved = true;
		if (map == null) {
			map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			File source = getFileStreamPath(file);
			try {
				if (source.exists())
					map.read(source);
			} catch (IOException | RuntimeException e) {
				saved = false;
			}
		}
		if (saved) {
			map.setPath(key, intent.getStringExtra("com.gartatix.iKON.extra.PATH"));
			map.setSaved(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			saved = save(map, file);
		}
		broadcast(intent, saved ? "SAVED" : "ERROR");
	}
}
