package com.gartatix.iKON;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths)
			success &= (new File(path)).delete();
		return success;
	}

	protected void onPostExecute(Boolean success) {
		callback.onDeleteResult(success);
	}
}
