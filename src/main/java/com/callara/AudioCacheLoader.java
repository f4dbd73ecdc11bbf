/*
 * Runs as an IntentService, handling one request at a time on a worker thread: it reads the
 * app-private file named by the FILENAME extra as UTF-8 text and answers with a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

// Loads a cache file into a new AudioCacheMap, registers it with AudioCacheService and reports the outcome.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	static String readFile(Context context, String filename) throws IOException
	{
		final StringBuilder text = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
		{
			String line;
			// readLine strips line ends, so the lines are joined with nothing between them.
			while ((line = reader.readLine()) != null)
				text.append(line);
		}
		return text.toString();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
		String outcome;
		try
		{
			// This map has no delete listener, so if the file holds more entries than the
			// capacity, evicting the oldest ones deletes their downloaded files without telling
			// anyone.
			final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.readJson(readFile(this, filename));
			AudioCacheService.registerCache(filename, map);
			outcome = "LOADED";
		}
		catch (FileNotFoundException error) { outcome = "FILE_NOT_FOUND"; }
		catch (IOException | JSONException | IllegalArgumentException error) { outcome = "ERROR"; }

		final Intent broadcast = new Intent("com.callara.AudioCacheLoader.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.callara.extra.FILENAME", filename);
		// Passed back unchanged, false when the request did not set it.
		broadcast.putExtra("com.callara.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.callara.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
