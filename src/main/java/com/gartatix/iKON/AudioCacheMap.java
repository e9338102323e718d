package com.gartatix.iKON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL, least recently used first. Past its size the eldest entry is dropped
 * and its file deleted. The files live in one folder that needs no Context to name: the app's
 * cache folder, which Android gives every process as java.io.tmpdir.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Appended to an entry's path while its download is incomplete.
	 */
	static final String TEMP_SUFFIX = ".part";

	public CacheControl.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= size)
					return false;
				removed(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void removed(final String key, final CacheItem item) {
		if (item.saved && item.path.length() > 0) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				public final void onDeleteResult(boolean success) {
					if (deleteListener != null)
						deleteListener.onDeleted(key, item.path, success);
				}
			}).execute(item.path);
		}
	}

	private CacheItem track(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.saved;
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		CacheItem.CacheStatus old;
		synchronized (this) {
			CacheItem item = track(key);
			old = item.status;
			item.status = status;
		}
		if (old != status && statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public void updateItem(String key, int size, CacheItem.CacheStatus status) {
		synchronized (this) {
			track(key).size = size;
		}
		setStatus(key, status);
	}

	public synchronized void setProgress(String key, int progress) {
		track(key).progress = progress;
	}

	public synchronized void setSaved(String key, boolean saved) {
		track(key).saved = saved;
	}

	public synchronized void setPath(String key, String path) {
		track(key).path = path;
	}

	public String getPath(String key) {
		return getItem(key).path;
	}

	public String getTempPath(String key) {
		return getPath(key) + TEMP_SUFFIX;
	}

	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A file name from the hash of the URL and its last segment, so different URLs ending alike
	 * get different files.
	 */
	public String generatePath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes over all entries of the other map; where both have a key, the other's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * One line an entry, eldest first: key, path, size, status and saved, separated by tabs.
	 */
	public synchronized void write(File file) throws IOException {
		try (Writer out = new FileWriter(file)) {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.write(e.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status.name() + "\t"
						+ item.saved + "\n");
			}
		}
	}

	public synchronized void read(File file) throws IOException {
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] fields = line.split("\t", -1);
				CacheItem item = track(fields[0]);
				item.path = fields[1];
				item.size = Integer.parseInt(fields[2]);
				item.status = CacheItem.CacheStatus.valueOf(fields[3]);
				item.saved = Boolean.parseBoolean(fields[4]);
			}
		}
	}
}
