/*
 * An AsyncTask that deletes files in the background and reports the combined outcome on the main
 * thread.
 */
package com.quavebex.surgaku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells its listener on the main thread whether
 * every file went.
 */
class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
	interface Listener {
		void onComplete(boolean result);
	}

	private final Listener listener;

	DeleteFilesTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean allDeleted = true;
		for (String path : paths) {
			final File file = new File(path);
			// A file that is already gone counts as deleted. One failure makes the result false,
			// yet the remaining paths are still tried.
			allDeleted &= file.delete() || !file.exists();
		}
		return allDeleted;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onComplete(result);
	}
}
