/*
 * Holds the cache state of one track: its state, the file name it is cached under, whether it is
 * downloaded, and a position; empty() gives an item in state NONE with an empty file name.
 */
package com.callara;

import android.content.Context;
import android.support.annotation.NonNull;

public class CacheItem
{
	/**
	 * Each state carries a label resource id; NONE has id 0, so getLabel returns an empty label
	 * for it without a resource lookup.
	 */
	public enum CacheState
	{
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(R.string.status_ready),
		STREAMING(R.string.status_streaming),
		PLAYING(R.string.status_playing),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error);

		private final int labelId;

		CacheState(int labelId) { this.labelId = labelId; }

		@NonNull
		public String getLabel(@NonNull Context context) { return (labelId != 0) ? context.getString(labelId) : ""; }
	}

	public CacheState state = CacheState.NONE;
	public String fileName = "";
	public boolean downloaded;
	int position;

	@NonNull
	public static CacheItem empty() { return new CacheItem(); }
}
