/*
 * Deletes files off the main thread and hands the callback, on the main thread, whether every one
 * was deleted.
 */
package com.callara;

import android.os.AsyncTask;

import java.io.File;

public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean success);
	}

	private final Callback callback;

	public AsyncFileDeleter(Callback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		// &= does not short-circuit, so every path is tried even after a failure; no paths gives
		// true.
		for (String path : paths)
			success &= new File(path).delete();
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) { callback.onDeleted(success); }
}
