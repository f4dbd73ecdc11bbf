/*
 * Keeps one in-memory AudioCacheMap for the current cache file and drives separate helper services
 * that download audio, save, load and update cache files. Callers use the public methods, through
 * the binder or start intents. Those methods change entry states and start helpers, and the inner
 * receivers apply the helpers' local broadcasts back to the map. Each state change passes through
 * statusListener, which stamps lastChangeTime and rebroadcasts it. When lastChangeTime is newer
 * than lastSaveTime, the map is saved after the last tracked download ends and on destroy.
 * foregroundCount and pendingDownloads, both shared by the receivers, keep the download
 * notification in the foreground while downloads are outstanding. The static cacheMaps registry
 * passes maps by file name between the service and its helpers.
 */
package com.callara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.callara.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSnapshot
{
	/**
	 * Passed as the first constructor argument to each AudioCacheMap this service builds, in the
	 * field initializer, onCreate and switchCache.
	 */
	static int defaultCacheSize() { return 1024; }

	/**
	 * Optional second recipient of status changes; statusListener calls it after the local
	 * broadcast, and null skips it.
	 */
	private CacheSnapshot.StatusListener listener;
	/**
	 * Stamped only when the saver reports SAVED for the name in savingFilename; isChangedSinceSave
	 * compares lastChangeTime against it.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change of the adopted map and after each load; a value newer than
	 * lastSaveTime marks the cache as unsaved.
	 */
	private long lastChangeTime;
	/**
	 * Name of the cache file the in-memory map belongs to; it stays empty until setCurrentFile,
	 * and it tags every download intent so results can be matched back.
	 */
	private String currentFile = "";
	/**
	 * Name of the file a save is running for; startSaving skips a repeat request for the same name
	 * until a saver result resets it to empty.
	 */
	private String savingFilename;
	/**
	 * Name of the file a load is running for; loadCache skips a repeat request for it, and loader
	 * results for other names are ignored.
	 */
	private String loadingFilename;
	/**
	 * File whose load waits for the running save; each saver outcome loads it and then empties it,
	 * and loadCache empties it when that file is loaded directly.
	 */
	private String queuedFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Count of outstanding foreground requests, one for each startDownload call that passes the
	 * pending check; it is clamped at zero, and the notification is removed only at zero.
	 */
	private int foregroundCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs with a download in flight, created lazily and reset to null once emptied, so null and
	 * empty both mean none.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Process-wide registry from cache file name to map; being static it outlives any service
	 * instance, and startSaving registers the map before starting the saver, since the intent
	 * carries only the name.
	 */
	static private Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Each call raises the count before (re)posting the foreground notification under the same id,
	 * so repeated calls update one notification.
	 */
	private void startForegroundNotification(@SuppressWarnings("SameParameterValue") @NonNull Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, withChannel(notification));
	}

	// support 25.3.1's builder takes no channel, and Android 8 and later refuse a notification without one
	private Notification withChannel(@NonNull Notification notification)
	{
		// The channel id is the one onCreate registers; below Android 8 the notification passes
		// through unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			return Notification.Builder.recoverBuilder(this, notification).setChannelId("audio_cache").build();
		return notification;
	}

	/**
	 * Balances one startForegroundNotification call; for example, with two downloads counted the
	 * first call leaves one and the notification stays, and the clamp keeps extra calls from
	 * driving it negative.
	 */
	private void stopForegroundNotification()
	{
		foregroundCount--;
		if (foregroundCount <= 0)
		{
			foregroundCount = 0;
			stopForeground(true);
		}
	}

	/**
	 * With a live instance it saves directly if changed; otherwise it starts the service with
	 * SAVE_CACHE and ONLY_IF_CHANGED, and with no FILENAME extra onStartCommand falls back to
	 * currentFile.
	 */
	@SuppressWarnings("SameParameterValue")
	static void saveCache(Context context, AudioCacheService cacheService)
	{
		if (cacheService != null)
		{
			cacheService.saveCacheIfChanged();
		}
		else
		{
			final Intent intent = new Intent("com.callara.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.callara.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}

	/**
	 * A null map removes the name's entry, a null or empty name is ignored, and the concurrent map
	 * is created on first use so receivers and other callers can share it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (cache != null)
					cacheMaps.put(filename, cache);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Stores "notfound_" plus the name as true in this service's private preferences, written
	 * asynchronously by apply; preloadFile reads the same key to skip that file afterwards.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				@android.annotation.SuppressLint("CommitPrefEdits")
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_"+ filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Requires a non-empty name and a map, and drops a second request for the name already saving;
	 * the map is registered under the name before the saver starts, and the version check selects
	 * startForegroundService or startService.
	 */
	private void startSaving(String filename, AudioCacheMap saveCache)
	{
		if (filename != null && filename.length() > 0 && saveCache != null && !filename.equals(savingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCache(filename, saveCache);
			intent.putExtra("com.callara.extra.FILENAME", filename);
			savingFilename = filename;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent); else startService(intent);
		}
	}

	/**
	 * Attached to every map the service adopts; a status change marks the cache unsaved and is
	 * rebroadcast as STATUS_CHANGE with the state's enum name and the entry key.
	 */
	private CacheSnapshot.StatusListener statusListener = new CacheSnapshot.StatusListener()
	{
		@Override
		public final void onStatusChanged(@NonNull String key, @NonNull CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.callara.extra.STATUS", status.name());
			intent.putExtra("com.callara.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Delete callback handed to every map built here; success becomes a DELETED broadcast and
	 * failure an ERROR broadcast whose message names the file.
	 */
	private AudioCacheMap.CacheDeleteCallback deleteListener = new AudioCacheMap.CacheDeleteCallback()
	{
		@Override
		public final void onDeleted(@NonNull String key, @NonNull String filename, boolean success)
		{
			if (success)
				broadcastDeleted(key, filename);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
		}
	};


	/**
	 * Adopts the map for newFilename; when none is registered it keeps or replaces the current
	 * map, registers it under the new name and starts a load, whose LOADED result calls this again
	 * with saveCurrent true.
	 */
	private void switchCache(String newFilename, boolean saveCurrent)
	{
		AudioCacheMap newCache;
		newCache = getCacheMap(newFilename);
		if (newCache == null)
		{
			// With saveCurrent true and a map present, the same map object is kept and registered
			// under the new name, so entries gathered so far carry over; otherwise a fresh empty
			// map is used.
			if (!saveCurrent || (cache == null))
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			cache.statusListener = statusListener;
			AudioCacheService.registerCache(newFilename, cache);
			loadCache(newFilename);
		}
		else
		{
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			// Merges current entries into the registered map only when the two are different
			// objects, so a map is never merged into itself.
			if (saveCurrent && (cache != null) && (newCache != cache))
				newCache.mergeFrom(cache);
			cache = newCache;
		}
		currentFile = newFilename;
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under the name.
	 */
	@Nullable
	public static AudioCacheMap getCacheMap(@NonNull String filename)
	{
		AudioCacheMap cache = null;
		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
			cache = cacheMaps.get(filename);
		return cache;
	}

	/**
	 * Saves only when a change came after the last confirmed save, and always under currentFile.
	 */
	private void saveCacheIfChanged()
	{
		if (isChangedSinceSave())
		{
			System.currentTimeMillis();
			startSaving(currentFile, cache);
		}
	}

	private void broadcastAlreadyInCache(@NonNull String fromUri, @NonNull String cachePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FROM_URI", fromUri);
		intent.putExtra("com.callara.extra.TO_PATH", cachePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * For example, a change at 1000 ms after a save at 900 ms gives true; a SAVED result at 1200
	 * ms turns it false until the next change.
	 */
	private boolean isChangedSinceSave() { return lastChangeTime > lastSaveTime; }

	/**
	 * Built once and reused, so each progress update mutates this shared builder and reposts the
	 * same notification.
	 */
	@NonNull
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
			                      .setContentTitle(getString(R.string.status_downloading))
			                      .setCategory(Notification.CATEGORY_SERVICE)
			                      .setSmallIcon(android.R.drawable.stat_sys_download)
			                      .setTicker("")
			                      .setOnlyAlertOnce(true)
			                      .setOngoing(true)
			                      .setShowWhen(false);
		return notificationBuilder;
	}

	private void saveFile(String filename) { startSaving(filename, cache); }

	/**
	 * The set is created on first use because every remover nulls it once it empties.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * -1 stands for "no position" while no map is held.
	 */
	@Override
	public int getPosition(@NonNull String key) { return ((cache != null) ? cache.getPosition(key) : -1); }

	public void setLevel(@NonNull String key, int level) { if (cache != null) cache.setLevel(key, level); }

	public void setLevelWithStatus(@NonNull String key, int level, @NonNull CacheState status) { if (cache != null) cache.setLevelWithStatus(key, level, status); }

	public void setStatus(@NonNull final String key, @NonNull CacheState status) { if (cache != null) cache.setStatus(key, status); }

	final void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FROM_URI", fromUri);
		intent.putExtra("com.callara.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Never overwrites and passes no autoplay intent.
	 */
	public boolean download(@NonNull final String fromUri, boolean autoplay) { return startDownload(fromUri, false, autoplay, null); }

	/**
	 * Returns true when the URI is already pending, already on disk, or queued with the
	 * downloader, and false otherwise. Every path except the queued one undoes the foreground
	 * increment made below; the queued path's increment is released by a receiver when the
	 * download ends.
	 */
	public boolean startDownload(@NonNull final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// a download that is already pending counts as started
		if (isPendingDownload(fromUri))
			return true;

		// The notification is raised before the checks, so each early exit has to call
		// stopForegroundNotification to keep foregroundCount balanced.
		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			if (!overwrite)
			{
				// The entry is reused only when the map marks it downloaded and the file still
				// exists; if the file is gone, the download runs again.
				if (cache.isDownloaded(fromUri))
				{
					final String cachePath = cache.getFilePath(fromUri);
					final File cacheFile = new File(cachePath);
					if (cacheFile.exists())
					{
						cache.setStatus(fromUri, CacheState.READY);
						broadcastAlreadyInCache(fromUri, cachePath);
						stopForegroundNotification();
						return true;
					}
				}
			}

			// QUEUED is set first and reaches listeners through statusListener; the path is stored
			// in the map before the intent is built, and TO_PATH is then read back from the map.
			if (StorageUtils.isExternalStorageAvailable())
			{
				cache.setStatus(fromUri, CacheState.QUEUED);
				new File(cache.getCacheDirectory()).mkdirs();
				final String downloadPath = cache.getDownloadPath(fromUri);
				cache.setPath(fromUri, downloadPath);

				final Intent serviceIntent = new Intent(this, FileDownloader.class);
				serviceIntent.putExtra("com.callara.extra.FROM_URI", fromUri);
				serviceIntent.putExtra("com.callara.extra.TO_PATH", cache.getFilePath(fromUri));
				serviceIntent.putExtra("com.callara.extra.ACCEPT_HEADER", "audio/*");
				serviceIntent.putExtra("com.callara.extra.AUTOPLAY", autoplay);
				// Tags the download with the cache file active now, so FileDownloaderReceiver can
				// tell whether a result belongs to the current file even if currentFile has
				// changed since.
				serviceIntent.putExtra("com.callara.extra.AUDIO_CACHE_FILENAME", currentFile);
				serviceIntent.putExtra("com.callara.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					serviceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
				serviceIntent.putExtra("com.callara.extra.OVERWRITE", false);
				// Besides the audio accept header, an HTML response is listed as unacceptable for
				// the downloader to check.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				serviceIntent.putStringArrayListExtra("com.callara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(serviceIntent);

				// Recorded only after the service is started; each download receiver removes it
				// when the download ends.
				addPendingDownload(fromUri);
				return true;
			}
		}
		// Reached when no map is held, the URI is null or empty, or external storage is
		// unavailable.
		stopForegroundNotification();
		return false;
	}

	/**
	 * NONE is returned while no map is held.
	 */
	@Override
	public CacheState getStatus(@NonNull String key) { return (cache != null) ? cache.getStatus(key) : CacheState.NONE; }

	@NonNull
	public String getCacheDirectory() { return (cache != null) ? cache.getCacheDirectory() : ""; }

	final void broadcastDeleted(@NonNull String fromUri, @NonNull String cachePath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FROM_URI", fromUri);
		intent.putExtra("com.callara.extra.TO_PATH", cachePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public void setFlag(String key, boolean flag) { if (cache != null) cache.setFlag(key, flag); }

	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Ignores a null or empty name and the name already loading; queuedFile is emptied when it
	 * names this file, so it is not loaded a second time after a save.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			final Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);
			loadServiceIntent.putExtra("com.callara.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadServiceIntent);

			// Compared after the load has started.
			if (filename.equals(queuedFile))
				queuedFile = "";
		}
	}

	final void broadcastErrorMessage(@NonNull String fromUri, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.callara.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another cache file for merging into the current one, unless the file
	 * was marked not found earlier or is the current file itself; AudioCacheLoaderReceiver does
	 * the merge.
	 */
	public void preloadFile(@NonNull String filename)
	{
		if (filename.length() > 0)
		{
			boolean isNotFound = false;
			if (filename.length() > 0)
			{
				final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					isNotFound = prefs.getBoolean("notfound_"+ filename, false);
			}

			// A file that once came back missing is never requested again, because markNotFound
			// stores its flag for good.
			if (!isNotFound && !filename.equals(currentFile))
			{
				final Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
				cacheLoader.putExtra("com.callara.extra.FILENAME", filename);
				cacheLoader.putExtra("com.callara.extra.MERGE_AND_DELETE", true);
				startService(cacheLoader);
			}
		}
	}

	/**
	 * With no map yet, or no current file, the new name is adopted directly. Switching from "a" to
	 * "b" first registers and saves the map under "a", then calls switchCache with saveCurrent
	 * false, so an unregistered "b" starts from an empty map and is loaded.
	 */
	public void setCurrentFile(@NonNull String filename)
	{
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (!filename.equals(currentFile))
				{
					// No earlier file exists, so entries gathered so far are kept rather than
					// saved.
					if ((currentFile == null) || (currentFile.length() <= 0))
						switchCache(filename, true);
					else
					{
						// Registration happens before saving, so the saver can find the map under
						// "a" by name.
						registerCache(currentFile, cache);
						saveFile(currentFile);
						switchCache(filename, false);
					}
				}
			}
			else switchCache(filename, false);
		}
	}

	/**
	 * False for a null URI or while no download is recorded.
	 */
	public boolean isPendingDownload(String fromUri) { return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri))); }

	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request; the status is not changed here, and
	 * FileDownloaderReceiver sets CANCELLED when the cancel broadcast arrives.
	 */
	public void cancelDownload(@NonNull String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			final CacheState status = cache.getStatus(fromUri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			{
				final Intent intent = new Intent("com.callara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.callara.extra.FROM_URI", fromUri);
				intent.putExtra("com.callara.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.callara.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the entry is downloaded and storage is available, even when the path is
	 * empty or a deletion later fails; the outcome is reported through DELETED or ERROR
	 * broadcasts.
	 */
	public boolean deleteDownload(@NonNull String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isExternalStorageAvailable() && cache.isDownloaded(fromUri))
		{
			final String filepath = cache.getFilePath(fromUri);
			if (filepath != null && filepath.length() > 0)
			{
				final File file = new File(filepath);
				// The file is deleted off the calling thread, and the callback then clears the
				// downloaded flag, resets the entry to READY and broadcasts.
				if (file.exists())
					new AsyncFileDeleter(success -> {
						if (success)
						{
							cache.setFlag(fromUri, false);
							cache.setStatus(fromUri, CacheState.READY);
							broadcastDeleted(fromUri, filepath);
						}
						else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filepath));
					}).execute(filepath);
				else
				{
					// A file that is already gone is only unflagged and reset, and no DELETED
					// broadcast is sent.
					cache.setFlag(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() instead of null while no map is held.
	 */
	public CacheItem getItem(@NonNull final String fromUri) { return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty(); }

	public boolean containsEntry(String key) { return ((cache != null) && (cache.containsEntry(key))); }

	public boolean isDownloaded(@NonNull String key) { return ((cache != null) && (cache.isDownloaded(key))); }

	@NonNull
	public String getFilePath(@NonNull String key) { return ((cache != null) ? cache.getFilePath(key) : ""); }

	@NonNull
	public String getCacheKey(@NonNull String storagePath) { return ((cache != null) ? cache.getCacheKey(storagePath) : ""); }

	final void broadcastCancelled(@NonNull String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(@NonNull String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.callara.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callara.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returning true from onUnbind makes the system call onRebind when clients bind again.
	 */
	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	/**
	 * Registers the notification channel and each receiver, at most once each thanks to the null
	 * guards, and makes sure a non-empty map carrying statusListener is in place.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The channel has to exist before withChannel posts notifications with its id on Android 8
		// and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already built a map; it is replaced only when it is null or
		// the shared EMPTY instance.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		cache.statusListener = statusListener;

		// Every helper result arrives by local broadcast, so these registrations have to happen
		// before any download, save or load starts.
		if (downloaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.callara.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.callara.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.callara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.callara.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.callara.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.callara.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.callara.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * Unregisters the receivers first so no helper result lands after teardown, then saves if
	 * changed and detaches the listeners.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs before cache is cleared; startSaving registers the map in the static registry, so
		// the saver can still reach it by name.
		saveCacheIfChanged();

		// The map may outlive this instance in cacheMaps, so its callbacks are cleared to stop it
		// calling into a destroyed service.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing, and START_NOT_STICKY keeps
	 * the system from restarting the service with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.callara.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.callara.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME falls back to currentFile; without ONLY_IF_CHANGED the
			// save runs even when nothing changed.
			String filename = intent.getStringExtra("com.callara.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			if (!intent.getBooleanExtra("com.callara.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave())
				saveFile(filename);
		}
		else if (action.equals("com.callara.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.callara.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadCache(filename);
		}
		else if (action.equals("com.callara.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.callara.AudioCache.action.DOWNLOAD"))
		{
			final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.callara.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.callara.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.callara.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.callara.AudioCache.action.DELETE"))
		{
			final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
			deleteDownload(fromUri);
		}

		return Service.START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }
	/**
	 * Requests onRebind for later binds instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent) { return true; }

	/**
	 * Field initializers run in textual order, and deleteListener is declared earlier, so it is
	 * already set here; statusListener is attached later, in onCreate or switchCache.
	 */
	private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
	/**
	 * Set in onCreate; every broadcast the service sends or receives stays inside this process.
	 */
	@SuppressWarnings("WeakerAccess") LocalBroadcastManager localBroadcastManager;


	/**
	 * Applies downloader results to the map. A result is handled when it is tagged with
	 * currentFile ("mine") or when its URI already has an entry in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final String downloadingAudioCacheFilename = intent.getStringExtra("com.callara.extra.AUDIO_CACHE_FILENAME");
			// False for results tagged with another cache file or with no tag at all.
			final boolean mine = ((downloadingAudioCacheFilename != null) && (downloadingAudioCacheFilename.equals(currentFile)));

			if ("com.callara.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// A download this instance did not start is still added to the pending set, so
					// its end releases the foreground count, which the clamp keeps from going
					// negative.
					if (mine || cache.containsEntry(fromUri))
					{
						final String cachePath = intent.getStringExtra("com.callara.extra.TO_PATH");
						cache.setStatus(fromUri, CacheState.DOWNLOADING);
						addPendingDownload(fromUri);

						final Intent bintent = new Intent();
						bintent.setAction("com.callara.AudioCache.broadcast.DOWNLOADING");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.callara.extra.FROM_URI", fromUri);
						bintent.putExtra("com.callara.extra.TO_PATH", cachePath);
						localBroadcastManager.sendBroadcast(bintent);
					}
				}
			}

			if ("com.callara.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (mine || cache.containsEntry(fromUri))
					{
						final String cachePath = intent.getStringExtra("com.callara.extra.TO_PATH");
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.callara.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.callara.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
								try { autoplayIntent.send(); } catch (PendingIntent.CanceledException error) { }
						}

						// Read before the URI leaves the set, because the removal right below
						// would otherwise make it false.
						final boolean wasPending = (mine || isPendingDownload(fromUri));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, cachePath);

						// When the last outstanding download ends, the cache is saved if changed,
						// before the notification is removed.
						if (wasPending)
						{
							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}

					// a download made for another cache file is recorded in that file by the updater service
					if (!mine)
					{
						final String cachePath = intent.getStringExtra("com.callara.extra.TO_PATH");
						if ((downloadingAudioCacheFilename != null) && (!downloadingAudioCacheFilename.isEmpty()) &&
						    ((fromUri != null) && (!fromUri.isEmpty())) &&
						    ((cachePath != null) && (!cachePath.isEmpty())))
						{
							// Copies every extra of the downloader's broadcast, autoplay ones
							// included, then sets the cache name, key and path explicitly; an
							// entry that is in the current map but tagged elsewhere goes through
							// both branches.
							final Intent serviceIntent = new Intent("com.callara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.callara.extra.AUDIO_CACHE_FILENAME", downloadingAudioCacheFilename);
							serviceIntent.putExtra("com.callara.extra.KEY", fromUri);
							serviceIntent.putExtra("com.callara.extra.PATH", cachePath);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent); else startService(serviceIntent);
						}
					}
				}
			}

			if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (mine || cache.containsEntry(fromUri))
					{
						// Missing size extras default to 0; the shown name is the text after the
						// last '/' or, failing that, the last '\', so "/sdcard/a/song.mp3" shows
						// "song.mp3".
						final long bytesDownloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
						final long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra("com.callara.extra.TO_PATH");
						String filename = "";
						if (toPath != null)
						{
							filename = toPath;
							int lastSeparator = filename.lastIndexOf('/');
							if (lastSeparator < 0)
								lastSeparator = filename.lastIndexOf('\\');
							if (lastSeparator >= 0)
								filename = filename.substring(lastSeparator + 1);
						}

						final Notification notification = getNotificationBuilder()
						                                  .setContentText(filename)
                                                          .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                                          .build();
						// Posted under the foreground notification's id, so it replaces that
						// notification's content instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, withChannel(notification));
					}
				}
			}

			if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (mine || cache.containsEntry(fromUri))
					{
						cache.setStatus(fromUri, CacheState.CANCELLED);
						// Checked after the status update; the foreground count is released only
						// for mine or pending downloads.
						final boolean wasPending = (mine || isPendingDownload(fromUri));

						if (wasPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (mine || cache.containsEntry(fromUri))
					{
						// A non-empty downloader message goes out in the FILE extra of the ERROR
						// broadcast; without one, broadcastError sends an empty FILE.
						cache.setStatus(fromUri, CacheState.ERROR);
						final String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
						if ((message != null) && (message.length() > 0))
						{
							final Intent bintent = new Intent();
							bintent.setAction("com.callara.AudioCache.broadcast.ERROR");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra("com.callara.extra.FILE", message);
							localBroadcastManager.sendBroadcast(bintent);
						}
						else broadcastError();

						final boolean wasPending = (mine || isPendingDownload(fromUri));
						if (wasPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}

							foregroundCount--;
							if (foregroundCount <= 0)
							{
								foregroundCount = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Handles saver results only for the name in savingFilename, so late results for other names
	 * are dropped. Each outcome empties savingFilename and then starts any queued load; only SAVED
	 * stamps lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.callara.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				// Stamped at receipt, so a change recorded while the save was running but before
				// this point still counts as saved.
				if ((filename != null) && (filename.equals(savingFilename)))
				{
					lastSaveTime = System.currentTimeMillis();
					final Intent bintent = new Intent();
					bintent.setAction("com.callara.AudioCache.broadcast.SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.callara.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bintent);
					savingFilename = "";

					if ((queuedFile != null) && (queuedFile.length() > 0))
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}

			if ("com.callara.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename)))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if ((queuedFile != null) && (queuedFile.length() > 0))
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}

			if ("com.callara.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename)))
				{
					broadcastError();
					savingFilename = "";

					if ((queuedFile != null) && (queuedFile.length() > 0))
					{
						loadCache(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}


	/**
	 * Handles loader results for direct loads of the current file and for preloads flagged with
	 * MERGE_AND_DELETE. A consumed LOADED result skips the failure branches below.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean consumed = false;
			final String action = intent.getAction();

			if ("com.callara.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					// The preload path adopts the loaded map only when the loader has registered
					// one under that name; otherwise nothing happens and the result is not
					// consumed.
					if (intent.getBooleanExtra("com.callara.extra.MERGE_AND_DELETE", false))
					{
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							AudioCacheMap newCache;
							newCache = getCacheMap(filename);
							if (newCache != null)
							{
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;

								if (newCache != cache && cache != null)
									newCache.mergeFrom(cache);
								cache = newCache;
								// The merged map takes over the current file's name, so it is the
								// one saved later.
								registerCache(currentFile, cache);

								final File cacheFile = getFileStreamPath(filename);
								final String fullPath = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
									new AsyncFileDeleter(success -> {}).execute(fullPath);

								// The preloaded file is deleted and marked not found, and its
								// registry entry dropped, so preloadFile never merges the same
								// file twice.
								markNotFound(AudioCacheService.this, filename);

								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
									cacheMaps.remove(filename);

								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
								consumed = true;
							}
						}
					}
					else if (filename.equals(currentFile))
					{
						// The loader registered the map under this name, so switchCache finds it,
						// merges in entries gathered during the load and adopts it.
						switchCache(filename, true);
						if (filename.equals(queuedFile))
							queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						consumed = true;
						loadingFilename = "";
					}
				}
			}

			if (!consumed)
			{
				if ("com.callara.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
					final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
					if ((filename != null) && (filename.equals(loadingFilename)))
					{
						broadcastCancelled(filename);
						loadingFilename = "";
					}
				}

				// A missing preload file is marked so preloadFile skips it later; a missing direct
				// load becomes an error only when it matches the load in progress.
				if ("com.callara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
				{
					final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
					if (intent.getBooleanExtra("com.callara.extra.MERGE_AND_DELETE", false))
					{
						markNotFound(AudioCacheService.this, filename);
					}
					else if ((filename != null) && (filename.equals(loadingFilename)))
					{
						broadcastError();
						loadingFilename = "";
					}
				}

				// Preload errors are silent; only an error for the running direct load is
				// broadcast.
				if ("com.callara.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
					final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
					if (!intent.getBooleanExtra("com.callara.extra.MERGE_AND_DELETE", false))
					{
						if ((filename != null) && (filename.equals(loadingFilename)))
						{
							broadcastError();
							loadingFilename = "";
						}
					}
				}
			}
		}
	}


	/**
	 * Handles results of the updater service, which records downloads tagged with another cache
	 * file; the URI is read from the KEY extra and the path from PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.callara.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					final String cachePath = intent.getStringExtra("com.callara.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.callara.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.callara.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException error) { }
					}
					// A pending download is released here and counted down like a download of the
					// current file; otherwise DOWNLOADED is only broadcast.
					if (isPendingDownload(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(fromUri, cachePath);
						foregroundCount--;
						if (foregroundCount <= 0)
						{
							foregroundCount = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
					else broadcastDownloaded(fromUri, cachePath);
				}
			}
			else if ("com.callara.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.KEY");
				// Cancelled and failed updates only release pending downloads; no status or
				// broadcast is changed.
				if ((fromUri != null) && (fromUri.length() > 0) && (isPendingDownload(fromUri)))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.callara.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.callara.extra.KEY");
				if ((fromUri != null) && (fromUri.length() > 0) && (isPendingDownload(fromUri)))
				{
					if (pendingDownloads != null)
					{
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					foregroundCount--;
					if (foregroundCount <= 0)
					{
						foregroundCount = 0;
						saveCacheIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}


}
