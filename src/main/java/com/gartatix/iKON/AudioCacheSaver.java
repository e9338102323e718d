package com.gartatix.iKON;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder. It is started
 * with startForegroundService, so it enters the foreground as soon as it is created.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	public void onCreate() {
		super.onCreate();
		// The channel is the one AudioCacheService creates before it starts this service.
		startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
						.setContentTitle(getString(R.string.status_saving)).build());
	}

	protected void onHandleIntent(Intent intent) {
		String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
		// The map can be unregistered meanwhile when its file was merged away.
		AudioCacheMap map = AudioCacheService.getCacheMap(file);
		broadcast(intent, map != null && save(map, file) ? "SAVED" : "ERROR");
	}

	final boolean save(AudioCacheMap map, String file) {
		try {
			map.write(getFileStreamPath(file));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Named after the running class, so the updater's results go out under its own name.
	 */
	final void broadcast(Intent request, String result) {
		Intent intent = new Intent(getClass().getName() + ".broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
