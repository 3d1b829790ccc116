package com.mimenia.maherz;

import android.os.AsyncTask;

import java.io.File;

// Deletes the given paths off the main thread, then reports on the main thread whether all went.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths) success &= new File(path).delete();
		return success;
	}

	@Override protected void onPostExecute(Boolean success) {
		if(callback != null) callback.onDeleted(success);
	}
}
