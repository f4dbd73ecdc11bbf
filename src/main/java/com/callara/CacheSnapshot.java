/*
 * Queries the cache by track key for position, status and download flag; StatusListener is told
 * when a key's status changes.
 */
package com.callara;

import android.support.annotation.NonNull;

public interface CacheSnapshot
{
	interface StatusListener
	{
		void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState status);
	}

	int getPosition(@NonNull String key);

	CacheItem.CacheState getStatus(@NonNull String key);

	boolean isDownloaded(@NonNull String key);
}
