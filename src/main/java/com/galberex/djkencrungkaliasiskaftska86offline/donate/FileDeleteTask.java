package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteResultListener {
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	FileDeleteTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. This gives false when the file is missing, is a non-empty
		// directory or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onResult(deleted);
	}
}
