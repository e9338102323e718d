package com.gartatix.iKON;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers its map under the file's name
 * before it broadcasts LOADED, so the receiver finds the map with AudioCacheService.getCacheMap.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
		File source = getFileStreamPath(file);
		String result = "LOADED";
		if (!source.exists())
			result = "FILE_NOT_FOUND";
		else
			try {
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				map.read(source);
				AudioCacheService.registerCacheMap(file, map);
			} catch (IOException | RuntimeException e) {
				result = "ERROR";
			}
		Intent loaded = new Intent("com.gartatix.iKON.AudioCacheLoader.broadcast." + result);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		loaded.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(loaded);
	}
}
