/*
 * Handles only SET_DOWNLOADED requests. It marks KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, using the map AudioCacheService has registered under that name, or else
 * one read from the file. It then writes the map back and broadcasts SAVED or ERROR with the key,
 * the path and the autoplay extras it was given. Like AudioCacheSaver, it runs in the foreground.
 */
package com.callara;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.callara.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file other than the one in use, and reports the outcome.
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.callara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		final String filename = intent.getStringExtra("com.callara.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.callara.extra.KEY");
		final String path = intent.getStringExtra("com.callara.extra.PATH");
		String outcome = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try { map.readJson(AudioCacheLoader.readFile(this, filename)); }
				catch (FileNotFoundException error) { }
			}
			// Only the file name is kept, as getFilePath rebuilds the full path under the cache
			// directory.
			map.setPath(key, new File(path).getName());
			map.setFlag(key, true);
			map.setStatus(key, CacheState.DOWNLOADED);
			// A registered map is also changed in place, so its status listener hears of the
			// change before the write.
			AudioCacheSaver.writeFile(this, filename, map.toJson());
		}
		catch (IOException | JSONException | IllegalArgumentException error) { outcome = "ERROR"; }

		final Intent broadcast = new Intent("com.callara.AudioCacheUpdater.broadcast." + outcome);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.callara.extra.KEY", key);
		broadcast.putExtra("com.callara.extra.PATH", path);
		broadcast.putExtra("com.callara.extra.AUTOPLAY", intent.getBooleanExtra("com.callara.extra.AUTOPLAY", false));
		broadcast.putExtra("com.callara.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.callara.extra.AUTOPLAY_INTENT"));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
