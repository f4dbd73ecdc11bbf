/*
 * Tracks the cache state of each track, keyed by track uri, in an access-ordered map bounded by a
 * capacity. Getters return defaults for unknown keys, while setters create the entry on first use
 * through obtain. toJson and readJson move the whole map to and from text. Most methods lock the
 * map so several services can share one instance. Status changes go to statusListener and evicted
 * files to deleteListener, both called while the lock is held.
 */
package com.callara;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import com.callara.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioCacheMap
{
	public interface CacheDeleteCallback
	{
		void onDeleted(@NonNull String key, @NonNull String filename, boolean success);
	}

	/**
	 * With capacity 0, any put is evicted at once (size 1 > 0), so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read through AudioCacheMap.this at eviction time, so it can be set after construction.
	 */
	CacheDeleteCallback deleteListener;
	CacheSnapshot.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	// Entries are kept in order of use; past the capacity the least used one is dropped and its downloaded file deleted.
	public AudioCacheMap(final int capacity, CacheDeleteCallback deleteListener)
	{
		this.deleteListener = deleteListener;
		// true makes iteration run from least to most recently accessed. get and put both count as
		// accesses, so even the read-only getters reorder entries.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Checked after each put. With capacity 2, putting a third key gives size 3 > 2,
				// and the least recently used entry is dropped; at most one entry goes per put.
				if (size() <= capacity)
					return false;
				final CacheItem item = eldest.getValue();
				// Entries not yet downloaded, or with no file name, are dropped without deleting
				// anything.
				if (item.downloaded && (item.fileName.length() > 0))
				{
					final boolean success = new File(getCacheDirectory(), item.fileName).delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.fileName, success);
				}
				return true;
			}
		};
	}

	@NonNull
	private CacheItem obtain(String key)
	{
		// A new key is put here, which can evict another entry.
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheState status)
	{
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	public synchronized boolean containsEntry(String key) { return items.containsKey(key); }

	@NonNull
	public synchronized CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		// Unknown keys get CacheItem.empty() and are not added.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheState getStatus(String key)
	{
		final CacheItem item = items.get(key);
		return (item != null) ? item.state : CacheState.NONE;
	}

	public synchronized int getPosition(String key)
	{
		final CacheItem item = items.get(key);
		return (item != null) ? item.position : 0;
	}

	public synchronized boolean isDownloaded(String key)
	{
		final CacheItem item = items.get(key);
		return (item != null) && item.downloaded;
	}

	public synchronized void setStatus(String key, CacheState status)
	{
		obtain(key).state = status;
		// The listener is told even when the state is unchanged.
		notifyStatus(key, status);
	}

	/**
	 * Unlike setLevelWithStatus, this tells no listener.
	 */
	public synchronized void setLevel(String key, int position) { obtain(key).position = position; }

	public synchronized void setLevelWithStatus(String key, int position, CacheState status)
	{
		final CacheItem item = obtain(key);
		item.position = position;
		item.state = status;
		notifyStatus(key, status);
	}

	public synchronized void setFlag(String key, boolean flag)
	{
		final CacheItem item = obtain(key);
		// The listener is told only when the flag actually changes, and it gets the entry's
		// existing state.
		if (item.downloaded != flag)
		{
			item.downloaded = flag;
			notifyStatus(key, item.state);
		}
	}

	public synchronized void setPath(String key, String fileName) { obtain(key).fileName = fileName; }

	@NonNull
	public String getCacheDirectory() { return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath(); }

	// A file name under the cache directory for the download of uri.
	@NonNull
	public String getDownloadPath(@NonNull String uri)
	{
		// For a uri ending in /ep 1.mp3 the name part is ep_1.mp3, prefixed by the uri's hashCode
		// in hex and an underscore, so the same uri always gives the same name; a uri with no path
		// segment gives just the hex and an underscore.
		final String segment = Uri.parse(uri).getLastPathSegment();
		final String name = (segment != null) ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	// The full path of the file of an entry, given its key or its stored file name.
	@NonNull
	public synchronized String getFilePath(String keyOrFileName)
	{
		// A key with an entry wins; otherwise the argument is taken as the file name.
		final CacheItem item = items.get(keyOrFileName);
		final String fileName = (item != null) ? item.fileName : keyOrFileName;
		if ((fileName == null) || (fileName.length() == 0))
			return "";
		return new File(getCacheDirectory(), fileName).getAbsolutePath();
	}

	@NonNull
	public synchronized String getCacheKey(String storagePath)
	{
		// This is a linear scan that returns the first match; iterating does not reorder entries.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			final String fileName = entry.getValue().fileName;
			if ((fileName.length() > 0) && new File(getCacheDirectory(), fileName).getAbsolutePath().equals(storagePath))
				return entry.getKey();
		}
		return "";
	}

	// Entries of other replace those of this map.
	public void mergeFrom(AudioCacheMap other)
	{
		final Map<String, CacheItem> entries;
		// The copy is taken under other's lock and released before this lock is taken, so the two
		// locks are never held together; putAll can also evict.
		synchronized (other) { entries = new LinkedHashMap<>(other.items); }
		synchronized (this) { items.putAll(entries); }
	}

	@NonNull
	synchronized String toJson()
	{
		// Entries are written least recently used first, so readJson puts them back in the same
		// order.
		final JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				final CacheItem item = entry.getValue();
				array.put(new JSONObject()
				          .put("key", entry.getKey())
				          .put("fileName", item.fileName)
				          .put("downloaded", item.downloaded)
				          .put("state", item.state.name())
				          .put("position", item.position));
			}
		}
		catch (JSONException error) { }
		return array.toString();
	}

	// A download cut off when the app last stopped is queued again.
	synchronized void readJson(String json) throws JSONException
	{
		// Entries are added to those already present, and an existing key is replaced. If a later
		// object fails, the entries read before it stay in the map.
		final JSONArray array = new JSONArray(json);
		for (int index = 0; index < array.length(); index++)
		{
			final JSONObject object = array.getJSONObject(index);
			final CacheItem item = new CacheItem();
			item.fileName = object.optString("fileName", "");
			item.downloaded = object.optBoolean("downloaded", false);
			item.state = CacheState.valueOf(object.optString("state", CacheState.NONE.name()));
			if (item.state == CacheState.DOWNLOADING)
				item.state = CacheState.QUEUED;
			item.position = object.optInt("position", 0);
			items.put(object.getString("key"), item);
		}
	}
}
