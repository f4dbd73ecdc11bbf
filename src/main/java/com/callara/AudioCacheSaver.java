/*
 * Runs as a foreground IntentService. On each request it looks up the map AudioCacheService holds
 * for the FILENAME extra, writes that map's JSON over the file, and broadcasts SAVED or ERROR
 * along with the file name. A name with no registered map gives ERROR and leaves the file
 * untouched. AudioCacheUpdater also uses the static helpers.
 */
package com.callara;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

// Writes the AudioCacheMap registered under a file name to that app file and reports the outcome.
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	// A service started with startForegroundService must go to the foreground (Android 8+).
	static void startInForeground(Service service)
	{
		// Below Android 8 this does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(R.id.audio_download_notification,
			                        new Notification.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	static void writeFile(Context context, String filename, String text) throws IOException
	{
		// MODE_PRIVATE truncates, so the file holds only the new text.
		try (OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			output.write(text.getBytes("UTF-8"));
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// This runs in onCreate, before any intent is handled.
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String outcome = "ERROR";
		if (map != null)
		{
			try
			{
				writeFile(this, filename, map.toJson());
				outcome = "SAVED";
			}
			catch (IOException | IllegalArgumentException error) { }
		}

		final Intent broadcast = new Intent("com.callara.AudioCacheSaver.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.callara.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
