package com.gartatix.iKON;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheControl {
	/**
	 * Optional extra observer set through setStatusListener; statusBroadcaster calls it after
	 * sending its own broadcast.
	 */
	private CacheControl.StatusListener listener;

	/**
	 * Name of the cache file the active map belongs to. It is empty until setActiveFile first sets
	 * it, and it is sent with each download so replies can be told apart from those of other
	 * files.
	 */
	private String currentFile = "";
	/**
	 * A file whose load waits for the running save; the saver receiver starts its loader on SAVED,
	 * CANCELLED or ERROR and then clears it.
	 */
	private String pendingFile = "";
	/**
	 * Names of the files being saved and loaded; startSaver and startLoader refuse a second
	 * request for the same name until a receiver clears the field to empty.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * Keys whose downloader replies this service waits on. Created lazily and set back to null
	 * when the last key is removed, so null means none.
	 */
	private Set<String> pendingKeys;

	/**
	 * Wall-clock stamps in milliseconds compared by hasUnsavedChanges; lastSaveTime moves only on
	 * a SAVED reply for the file being saved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Number of download requests still holding the foreground notification; clamped so it never
	 * goes below zero.
	 */
	private int foregroundCount;

	/**
	 * Shared by every map this service adopts, so a file removal done by a map turns into a
	 * DELETED broadcast on success or an ERROR broadcast naming the path on failure.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		public final void onDeleted(String key, String path, boolean success) {
			if (success)
				AudioCacheService.this.broadcastDeleted(key, path);
			else
				AudioCacheService.this.broadcastErrorMessage(key,
						AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Created during field initialization, before onCreate runs; its status listener is attached
	 * only in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * Attached to every map this service adopts; it stamps the change time, broadcasts
	 * STATUS_CHANGE and then notifies the optional listener.
	 */
	private CacheControl.StatusListener statusBroadcaster = new CacheControl.StatusListener() {
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// This stamp is what makes hasUnsavedChanges true after any status change in an
			// attached map.
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Set first thing in onCreate; every broadcast helper and receiver registration below depends
	 * on it.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * The same id is used by startForeground and by the progress notify in FileDownloaderReceiver,
	 * so progress updates replace the foreground notification instead of adding a second one.
	 */
	private static final int SERVICE_NOTIFICATION = R.id.audio_download_notification;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Static, so entries outlive a service instance; created lazily as a ConcurrentHashMap on the
	 * first registration and keyed by cache file name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Capacity given to each new AudioCacheMap created here.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, since a ConcurrentHashMap
	 * cannot store null values.
	 */
	public static void registerCacheMap(String cache, AudioCacheMap map) {
		if (cache != null && cache.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(cache, map);
				else
					cacheMaps.remove(cache);
			}
		}
	}

	/**
	 * Returns null for a null or empty name and before anything was registered.
	 */
	public static AudioCacheMap getCacheMap(String cache) {
		if (cache != null && cache.length() > 0 && cacheMaps != null)
			return cacheMaps.get(cache);
		return null;
	}

	/**
	 * Records that the file was merged away or could not be found. mergeAndDelete then skips it on
	 * later calls.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			// The flag is stored in the service's private preferences under the file name with a
			// notfound_ prefix, the same key mergeAndDelete reads.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					// apply updates the in-memory preferences at once and writes to disk in the
					// background, so a mergeAndDelete call straight after already sees the flag.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Each broadcast helper sends a LocalBroadcastManager intent with the default category, so it
	 * reaches only receivers in this process that filter on that action and category.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.FROM_URI", key);
		intent.putExtra("com.gartatix.iKON.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.FROM_URI", key);
		intent.putExtra("com.gartatix.iKON.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts an empty FILE extra, so receivers reading it get an empty string rather than null.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.gartatix.iKON.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name, a plain string.
	 */
	private void broadcastStatusChange(String file, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.STATUS", status.name());
		intent.putExtra("com.gartatix.iKON.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.gartatix.iKON.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.gartatix.iKON.extra.FROM_URI", key);
		intent.putExtra("com.gartatix.iKON.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the active map under currentFile only when a status change happened after the last
	 * completed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFile, cache);
		}
	}

	// True when the cache changed after the last completed save
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused; settings a caller changes, such as the content text or the progress
	 * bar, stay on the builder for the next build. The channel id must match the one created in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Each call also re-posts the notification, so a new download resets what the notification
	 * shows.
	 */
	private void startForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(SERVICE_NOTIFICATION, notification);
	}

	/**
	 * Lowers the count raised by startForegroundNotification for a download that was not queued.
	 */
	private void stopForegroundNotification() {
		// With two downloads outstanding the count goes from 2 to 1 and the notification stays;
		// from 1 it reaches 0 and the notification is removed.
		if (foregroundCount > 0)
			foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			stopForeground(true);
		}
	}

	/**
	 * Always saves the active map, whatever name is given; startSaver also registers the active
	 * map under that name.
	 */
	private void requestSave(String file) {
		startSaver(file, cache);
	}

	/**
	 * When no map is registered for the file, a fresh empty map becomes active, is registered, and
	 * the loader is asked to fill it from disk. Otherwise the registered map is wired to this
	 * service's listeners and adopted, and with load set the entries of the map in use are merged
	 * into it first. Either way the previous map is dropped from the field.
	 */
	private void setCurrentFile(String file, boolean load) {
		AudioCacheMap toCache = getCacheMap(file);
		if (toCache == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cache.statusListener = statusBroadcaster;
			registerCacheMap(file, cache);
			startLoader(file);
		} else {
			toCache.deleteListener = deleteCallback;
			toCache.statusListener = statusBroadcaster;
			if (load && cache != null && toCache != cache) {
				toCache.mergeFrom(cache);
			}
			cache = toCache;
		}
		currentFile = file;
	}

	final void startLoader(String file) {
		// A load already running for the same name is not started twice; loadingFile is cleared by
		// the loader receiver.
		if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.gartatix.iKON.extra.FILENAME", file);
			loadingFile = file;

			startService(intent);

			// Clearing the pending name stops the saver receiver from loading the same file a
			// second time.
			if (file.equals(pendingFile))
				pendingFile = "";
		}
	}

	private void startSaver(String file, AudioCacheMap map) {
		// A save already running for this file is skipped; savingFile is cleared by the saver
		// receiver or in onDestroy.
		if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(file, map);

			intent.putExtra("com.gartatix.iKON.extra.FILENAME", file);
			savingFile = file;

			// On Android 8 and later this starts the saver as a foreground service, which must
			// then call startForeground itself.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	public void setStatusListener(CacheControl.StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * These delegating methods do nothing when cache is null, which is the state after onDestroy.
	 */
	public void setProgress(String key, int progress) {
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public void updateItem(String key, int size, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.updateItem(key, size, status);
		}
	}

	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	public void setItemSaved(String key, boolean saved) {
		if (cache != null) {
			cache.setSaved(key, saved);
		}
	}

	public void setActiveFile(String file) {
		// Three cases: the active file is asked for again and nothing happens; a named file is
		// active, so its map is registered and saved under that name before switching without a
		// merge; or no file was named yet, so entries gathered in the initial map are merged, but
		// only when a map for the new file is already registered.
		if (file.length() > 0) {
			if (cache != null) {
				if (file.equals(currentFile))
					return;
				if (currentFile != null && currentFile.length() > 0) {
					registerCacheMap(currentFile, cache);
					requestSave(currentFile);
				} else {
					setCurrentFile(file, true);
					return;
				}
			}
			// Reached when cache is null or after the old map was saved.
			setCurrentFile(file, false);
		}
	}

	/**
	 * Falls back to CacheItem.empty() rather than null when no map is active.
	 */
	public CacheItem getCacheItem(String key) {
		if (cache != null)
			return cache.getItem(key);
		return CacheItem.empty();
	}

	public boolean isTracked(String key) {
		if (cache != null)
			return cache.contains(key);
		return false;
	}

	public boolean isCached(String key) {
		if (cache != null)
			return cache.isCached(key);
		return false;
	}

	public String getCacheDirectory() {
		if (cache != null)
			return cache.getDirectory();
		return "";
	}

	public String getCachePath(String key) {
		if (cache != null)
			return cache.getPath(key);
		return "";
	}

	public String getTempPath(String key) {
		if (cache != null)
			return cache.getTempPath(key);
		return "";
	}

	/**
	 * ArraySet ignores duplicates, so a key added both by startDownload and by the DOWNLOADING
	 * reply is held once and removed once.
	 */
	private void addPendingKey(String key) {
		if (pendingKeys == null)
			pendingKeys = new ArraySet<>();
		pendingKeys.add(key);
	}

	final boolean isPending(String key) {
		return (pendingKeys != null && key != null && pendingKeys.contains(key));
	}

	/**
	 * Plain request: the cached copy is reused if present and nothing is played afterwards.
	 */
	public boolean download(String from) {
		return startDownload(from, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file on disk, or newly
	 * queued. Returns false with no active map, an empty key or no network. The foreground
	 * notification is started before these checks and released again when nothing is queued.
	 */
	public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// Returning before the notification call keeps a repeated request from raising
		// foregroundCount a second time.
		if (isPending(key))
			return true;
		// The count is raised before any check, so every return path that does not queue a
		// download must lower it again.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if (cache != null && key != null && key.length() > 0) {
			// A cached entry counts only if its file still exists on disk; otherwise the download
			// goes ahead and replaces the path.
			if (!overwrite && cache.isCached(key)) {
				String path = cache.getPath(key);
				if ((new File(path)).exists()) {
					cache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, path);
					stopForegroundNotification();
					return true;
				}
			}

			if (NetworkUtils.isAvailable()) {
				cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
				(new File(cache.getDirectory())).mkdirs();
				// A new path is generated on every queued download, so the item's stored path is
				// replaced even when an old file existed.
				String newPath = cache.generatePath(key);
				cache.setPath(key, newPath);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.gartatix.iKON.extra.FROM_URI", key);
				intent.putExtra("com.gartatix.iKON.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.gartatix.iKON.extra.ACCEPT_HEADER", "audio/*");

				intent.putExtra("com.gartatix.iKON.extra.AUTOPLAY", autoplay);

				// Receivers compare this name with currentFile; if the active file changes before
				// the reply arrives, the finished download goes through the AudioCacheUpdater path
				// instead.
				intent.putExtra("com.gartatix.iKON.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.gartatix.iKON.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.gartatix.iKON.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader is always told not to overwrite; the overwrite argument here only
				// controls the already-cached shortcut above.
				intent.putExtra("com.gartatix.iKON.extra.OVERWRITE", false);

				// Responses of type text/html are listed as unacceptable for the downloader.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.gartatix.iKON.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				startService(intent);

				// The raised count stays until a receiver sees a DOWNLOADED, CANCELLED or ERROR
				// reply, or an updater reply, for this key.
				addPendingKey(key);
				return true;
			}
		}
		stopForegroundNotification();
		return false;
	}

	public boolean deleteCachedFile(final String key) {
		// Returns true once the key is cached and the network check passes, even when the path is
		// empty and nothing is done; returns false otherwise.
		if (cache != null && key != null && key.length() > 0) {
			if (NetworkUtils.isAvailable() && cache.isCached(key)) {
				final String path = cache.getPath(key);
				if (path != null && path.length() > 0) {
					if ((new File(path)).exists()) {
						// The delete runs through FileDeleteTask; on success the item is marked
						// unsaved and READY and DELETED is broadcast, on failure an error message
						// naming the path is broadcast.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							public final void onDeleteResult(boolean success) {
								if (success) {
									cache.setSaved(key, false);
									cache.setStatus(key, CacheItem.CacheStatus.READY);
									broadcastDeleted(key, path);
								} else
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						});
						task.execute(path);
					} else {
						// The file is already gone, so the item is reset at once and no broadcast
						// is sent.
						cache.setSaved(key, false);
						cache.setStatus(key, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public void cancelDownload(String key) {
		if (cache != null && key != null && key.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(key);
			// Only queued or running downloads are cancelled; the item's status changes later,
			// when the downloader sends its CANCELLED reply.
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.gartatix.iKON.FileDownloader.action.CANCEL", null, getApplicationContext(),
						FileDownloader.class);
				intent.putExtra("com.gartatix.iKON.extra.FROM_URI", key);
				intent.putExtra("com.gartatix.iKON.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.gartatix.iKON.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	public void mergeAndDelete(String file) {
		// Files marked by markNotFound and the active file are skipped; otherwise the loader reads
		// the file with MERGE_AND_DELETE set and AudioCacheLoaderReceiver does the merge.
		if (file.length() > 0) {
			boolean notFound = false;
			if (file.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + file, false);
				}
			}

			if (!notFound && !file.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.gartatix.iKON.extra.FILENAME", file);
				intent.putExtra("com.gartatix.iKON.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this service.
		return new ServiceBinder<>(this);
	}

	public void onCreate() {
		super.onCreate();

		// Must come first, since the receiver registrations below use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8; the low importance, hidden lock screen,
		// no badge, lights or vibration keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the EMPTY sentinel; the status listener is then attached,
		// which the field initializer does not do.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		cache.statusListener = statusBroadcaster;
		// Each receiver is registered only if not already present, so the registrations happen
		// once per instance.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartatix.iKON.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.gartatix.iKON.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.gartatix.iKON.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.gartatix.iKON.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.gartatix.iKON.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartatix.iKON.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.gartatix.iKON.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.gartatix.iKON.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Marks that no save is running; loadingFile below is reset the same way.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartatix.iKON.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.gartatix.iKON.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.gartatix.iKON.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.gartatix.iKON.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gartatix.iKON.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.gartatix.iKON.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.gartatix.iKON.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	public void onDestroy() {
		// Receivers are removed first, so replies arriving after this point, including the one for
		// the save started below, are not handled here.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile first means an unfinished save of the same file does not block
			// the final save below.
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// A final save of the active map, only if changes arrived since the last completed save.
		saveIfChanged();

		if (cache != null) {
			// Listeners are detached so a map kept in the static registry no longer calls back
			// into this destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_NOT_STICKY, the system does not restart the service with a null intent after
		// killing it.
		String intentAction = intent.getAction();
		// START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
		// back to the active file when no name is given, DOWNLOAD goes to startDownload and DELETE
		// to deleteCachedFile; other actions are ignored.
		if (!intentAction.equals("com.gartatix.iKON.AudioCache.action.START"))
			if (intentAction.equals("com.gartatix.iKON.AudioCache.action.SAVE_CACHE")) {
				String saveFile = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if ((saveFile == null || saveFile.length() == 0) && currentFile != null && currentFile.length() > 0)
					saveFile = currentFile;
				boolean onlyIfChanged = intent.getBooleanExtra("com.gartatix.iKON.extra.ONLY_IF_CHANGED", false);

				// With ONLY_IF_CHANGED set, the save is skipped unless a change followed the last
				// completed save.
				if (!onlyIfChanged || hasUnsavedChanges())
					requestSave(saveFile);
			} else if (intentAction.equals("com.gartatix.iKON.AudioCache.action.LOAD_CACHE")) {
				String loadFile = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0)
					loadFile = currentFile;
				startLoader(loadFile);
			} else if (!intentAction.equals("com.gartatix.iKON.AudioCache.action.SET_ITEM"))
				if (intentAction.equals("com.gartatix.iKON.AudioCache.action.DOWNLOAD")) {
					String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.gartatix.iKON.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.gartatix.iKON.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = intent
							.getParcelableExtra("com.gartatix.iKON.extra.AUTOPLAY_INTENT");
					startDownload(key, overwrite, autoplay, autoplayIntent);
				} else if (intentAction.equals("com.gartatix.iKON.AudioCache.action.DELETE")) {
					String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");
					deleteCachedFile(key);
				}
		return START_NOT_STICKY;
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds.
		return true;
	}

	/**
	 * Handles replies from AudioCacheUpdater, which records downloads for a cache file other than
	 * the active one; a pending key is released on success, cancel or error.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gartatix.iKON.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("com.gartatix.iKON.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.gartatix.iKON.extra.AUTOPLAY", false);
				// Autoplay fires only after the updater reports the download as recorded; a
				// cancelled PendingIntent is ignored.
				if (autoplay) {
					PendingIntent autoplayIntent = intent
							.getParcelableExtra("com.gartatix.iKON.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ce) {
						}
				}

				// Keys not pending here still get a DOWNLOADED broadcast but leave the count
				// unchanged.
				if (isPending(key)) {
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty())
							pendingKeys = null;
					}
					broadcastDownloaded(key, path);

					// Example: with two downloads counted, the first reply takes the count to 1
					// and keeps the notification; the second takes it to 0, saves if needed and
					// removes the notification.
					if (foregroundCount > 0)
						foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else
					broadcastDownloaded(key, path);
			} else if ("com.gartatix.iKON.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (isPending(key)) {
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty())
							pendingKeys = null;
					}
					if (foregroundCount > 0)
						foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.gartatix.iKON.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				if (isPending(key)) {
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty())
							pendingKeys = null;
					}
					if (foregroundCount > 0)
						foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader replies. Events are acted on when their cache file is the active one
	 * or their key is in the active map; the others are ignored, except a finished download, which
	 * is handed to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String file = intent.getStringExtra("com.gartatix.iKON.extra.AUDIO_CACHE_FILENAME");
			// Whether the download belongs to the currently active cache file
			boolean isMatch = (file != null && file.equals(currentFile));
			if ("com.gartatix.iKON.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");

				if (key != null && key.length() > 0 && (isMatch || cache.contains(key))) {
					String path = intent.getStringExtra("com.gartatix.iKON.extra.TO_PATH");
					cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// Adding here covers downloads this service did not start itself; ArraySet
					// keeps the key once.
					addPendingKey(key);
					Intent downloading = new Intent();
					downloading.setAction("com.gartatix.iKON.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.gartatix.iKON.extra.FROM_URI", key);
					downloading.putExtra("com.gartatix.iKON.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloading);
				}
			}
			if ("com.gartatix.iKON.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");

				if (key == null || key.length() <= 0)
					return;
				// Saved is set before the status change so observers of the change already see the
				// item as saved.
				if (isMatch || cache.contains(key)) {
					final String path = intent.getStringExtra("com.gartatix.iKON.extra.TO_PATH");
					cache.setSaved(key, true);
					cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.gartatix.iKON.extra.AUTOPLAY", false);

					if (autoplay) {
						PendingIntent autoplayIntent = intent
								.getParcelableExtra("com.gartatix.iKON.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ce) {
							}
					}

					// Computed before the key is removed, because isPending is false afterwards.
					boolean updateNotification = (isMatch || isPending(key));
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty())
							pendingKeys = null;
					}

					broadcastDownloaded(key, path);

					if (updateNotification) {
						if (foregroundCount > 0)
							foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// A download for another cache file is recorded in that file by the updater
				if (!isMatch) {
					String path = intent.getStringExtra("com.gartatix.iKON.extra.TO_PATH");
					// This also runs when the key was found in the active map above, so such a
					// download is recorded in both places.
					if (file != null && file.length() > 0 && key.length() > 0 && path != null && path.length() > 0) {
						Intent i = new Intent("com.gartatix.iKON.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						// Copies all downloader extras, such as the autoplay ones, then sets the
						// file, key and path for the updater.
						if (intent != null)
							i.putExtras(intent.getExtras());
						i.putExtra("com.gartatix.iKON.extra.AUDIO_CACHE_FILENAME", file);
						i.putExtra("com.gartatix.iKON.extra.KEY", key);
						i.putExtra("com.gartatix.iKON.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
				}
			} else if ("com.gartatix.iKON.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");
				if (key == null || key.length() <= 0 || (!isMatch && !cache.contains(key)))
					return;
				long progress = intent.getLongExtra("com.gartatix.iKON.extra.PROGRESS_BYTES", 0L);
				long total = intent.getLongExtra("com.gartatix.iKON.extra.TOTAL_BYTES", 0L);
				String path = intent.getStringExtra("com.gartatix.iKON.extra.TO_PATH");
				String fn = "";
				if (path != null) {
					// Takes the text after the last slash or backslash, so /data/audio/track.mp3
					// shows as track.mp3 and a path with neither shows whole.
					int sep = path.lastIndexOf('/');
					if (sep < 0)
						sep = path.lastIndexOf('\\');
					if (sep >= 0) {
						fn = path.substring(sep + 1);
					} else {
						fn = path;
					}
				}
				// The counts are cast to int for the progress bar; with 512000 of 1024000 bytes
				// received the bar is half full. The shared id updates the foreground notification
				// in place.
				Notification notif = getNotificationBuilder().setContentText(fn)
						.setProgress((int) total, (int) progress, false).build();
				notificationManager.notify(R.id.audio_download_notification, notif);
			} else if ("com.gartatix.iKON.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isMatch || cache.contains(key))) {
					// The status is set for any matching key, but the count is lowered only for
					// the active file's downloads or pending keys.
					cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					if (isMatch || isPending(key)) {
						if (pendingKeys != null) {
							pendingKeys.remove(key);
							if (pendingKeys.isEmpty())
								pendingKeys = null;
						}
						if (foregroundCount > 0)
							foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.gartatix.iKON.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");

				if (key == null || key.length() <= 0 || (!isMatch && !cache.contains(key)))
					return;
				cache.setStatus(key, CacheItem.CacheStatus.ERROR);
				String error = intent.getStringExtra("com.gartatix.iKON.extra.ERROR_MESSAGE");
				// A message from the downloader is forwarded with the key; without one a generic
				// ERROR with an empty FILE extra is sent.
				if (error != null && error.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.gartatix.iKON.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.gartatix.iKON.extra.ERROR_MESSAGE", error);
					errorIntent.putExtra("com.gartatix.iKON.extra.FILE", key);
					broadcastManager.sendBroadcast(errorIntent);
				} else
					broadcastError();

				if (isMatch || isPending(key)) {
					if (pendingKeys != null) {
						pendingKeys.remove(key);
						if (pendingKeys.isEmpty())
							pendingKeys = null;
					}
					if (foregroundCount > 0)
						foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. Merge loads fold another file into the active map; plain loads
	 * activate the file just loaded; errors are reported only for the file in loadingFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gartatix.iKON.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean isMerge = intent.getBooleanExtra("com.gartatix.iKON.extra.MERGE_AND_DELETE", false);
					if (isMerge) {

						// A merge reply for the active file is ignored; for another file, the map
						// registered under its name absorbs the active map's entries and becomes
						// the active map.
						if (file.length() > 0 && !file.equals(currentFile)) {
							AudioCacheMap toCache = AudioCacheService.getCacheMap(file);
							if (toCache != null) {
								toCache.deleteListener = deleteCallback;
								toCache.statusListener = statusBroadcaster;
								if (toCache != cache && cache != null)
									toCache.mergeFrom(cache);
								cache = toCache;
								// The merged map takes over the active file's registry entry,
								// while its own name is removed below.
								AudioCacheService.registerCacheMap(currentFile, cache);

								// The merged cache file is no longer needed
								final String path = AudioCacheService.this.getFileStreamPath(file).getAbsolutePath();
								if ((new File(path)).exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										public final void onDeleteResult(boolean success) {
										}
									});
									task.execute(path);
								}

								// Marking the file keeps later mergeAndDelete calls from loading
								// it again.
								markNotFound(AudioCacheService.this, file);
								if (file != null && file.length() > 0 && AudioCacheService.cacheMaps != null)
									AudioCacheService.cacheMaps.remove(file);

								// Stamping a change makes the next saveIfChanged write the merged
								// map under the active name.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(file);
							}
						}
					} else if (file.equals(currentFile)) {
						setCurrentFile(file, true);
						if (file.equals(pendingFile))
							pendingFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);
						loadingFile = "";
					}
				}
			} else if ("com.gartatix.iKON.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);
					loadingFile = "";
				}
			} else if ("com.gartatix.iKON.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.gartatix.iKON.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is marked so it is not tried again; a missing
				// plain load is reported as an error only for the file in loadingFile.
				if (isMerge) {
					markNotFound(AudioCacheService.this, file);
				} else if (file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.gartatix.iKON.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				boolean isMerge = intent.getBooleanExtra("com.gartatix.iKON.extra.MERGE_AND_DELETE", false);
				// Merge errors are dropped without marking the file, so a later mergeAndDelete
				// tries it again.
				if (!isMerge && file != null && file.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles saver replies for the file in savingFile only; each outcome clears savingFile and
	 * then starts any load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gartatix.iKON.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Only a successful save moves this stamp, so after a cancelled or failed save
					// the changes still count as unsaved and the next saveIfChanged tries again.
					lastSaveTime = System.currentTimeMillis();
					Intent saved = new Intent();
					saved.setAction("com.gartatix.iKON.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.gartatix.iKON.extra.FILENAME", file);
					broadcastManager.sendBroadcast(saved);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.gartatix.iKON.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.gartatix.iKON.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.gartatix.iKON.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
}
