/*
 * Downloads one URL per request into a temporary file beside the target path, moves the file into
 * place once it is complete, and reports each step as a local broadcast. Requests run one after
 * another on the IntentService worker thread. onStartCommand runs on the main thread as each
 * intent arrives and marks cancelled keys in a set shared with the worker, so a running or queued
 * download of that key stops.
 */
package com.gartatix.iKON;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH one request at a time, writing to a temporary file first. Each
 * result broadcast carries the request's extras, so AudioCacheService can tell which cache file
 * and autoplay request it belongs to.
 */
public class FileDownloader extends IntentService {
	/**
	 * Keys whose downloads were cancelled. A CANCEL is queued behind the downloads it cancels, so
	 * its key is released once the CANCEL intent itself is handled.
	 */
	private final Set<String> cancelledKeys = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.gartatix.iKON.FileDownloader.action.CANCEL".equals(intent.getAction()))
			cancelledKeys.add(intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra("com.gartatix.iKON.extra.FROM_URI");
		if ("com.gartatix.iKON.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// By the time the CANCEL itself is handled, every request queued before it has run, so
			// the key is released and later requests for it download again.
			cancelledKeys.remove(key);
			return;
		}
		String path = intent.getStringExtra("com.gartatix.iKON.extra.TO_PATH");
		File temp = new File(path + AudioCacheMap.TEMP_SUFFIX);
		// A request that was still queued when its key was cancelled ends without a DOWNLOADING
		// broadcast.
		if (cancelledKeys.contains(key)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(key).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.gartatix.iKON.extra.ACCEPT_HEADER"));
			int code = connection.getResponseCode();
			// Any status outside 200 to 299, for example 304 or 404, goes through the catch and
			// ends in the ERROR broadcast.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent
					.getStringArrayListExtra("com.gartatix.iKON.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters are dropped before the check: for "audio/mpeg; charset=x" the type
			// compared is "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable MIME type " + type);
			// getContentLength is -1 when the length is unknown. Then done never equals total, and
			// only the timer sends progress.
			long total = connection.getContentLength();
			long done = 0;
			// Starting at 0 means the first buffer always sends a progress broadcast, since its
			// time is far more than 500 ms past zero.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int n;
				while (!cancelledKeys.contains(key) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// At most two progress updates a second, and one at the end
					if (System.currentTimeMillis() - lastProgress > 500 || done == total) {
						lastProgress = System.currentTimeMillis();
						// The byte counts go on a copy of the request, so the extras of later
						// broadcasts stay unchanged.
						broadcast(new Intent(intent).putExtra("com.gartatix.iKON.extra.PROGRESS_BYTES", done)
								.putExtra("com.gartatix.iKON.extra.TOTAL_BYTES", total), "PROGRESS");
					}
				}
			}
			// Checked again because the loop also ends on a cancellation; in that case the partial
			// file is dropped.
			if (cancelledKeys.contains(key)) {
				temp.delete();
				broadcast(intent, "CANCELLED");
			} else if (temp.renameTo(new File(path)))
				broadcast(intent, "DOWNLOADED");
			else
				throw new IOException("Cannot move " + temp + " to " + path);
		} catch (IOException e) {
			// On any error the temporary file is removed, so no partial file is left behind.
			temp.delete();
			broadcast(new Intent(intent).putExtra("com.gartatix.iKON.extra.ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The request's extras go on each result, so receivers get FROM_URI, TO_PATH and whatever else
	 * the sender added.
	 */
	private void broadcast(Intent request, String result) {
		Intent intent = new Intent("com.gartatix.iKON.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
