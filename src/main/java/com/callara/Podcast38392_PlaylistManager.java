/*
 * Background IntentService that loads, expands, saves and cancels playlists in response to
 * intents. Queued intents are handled one at a time on a worker thread, while a cancel intent is
 * acted on earlier, in onStartCommand on the main thread. Every step records a PlaylistStatus both
 * in the status field and in private shared preferences, so the static readStatus helpers can
 * answer from any context without a service instance. Outcomes go out as local broadcasts. The
 * playlist that was loaded or expanded is kept in the static loadedPlaylist, which EXPAND and SAVE
 * read, so a LOAD (or setLoadedPlaylist) has to come first.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38392_PlaylistManager extends IntentService
{
	//
	// Actions
	//
	
	private static final String ACTION_BASE_PREFIX = "com.callara.Podcast38392.PlaylistManager.";
	/**
	 * Every action string shares the prefix returned by getActionPrefix, so receivers can match
	 * all of this service's actions and broadcasts by that prefix.
	 */
	private static final String ACTION_LOAD = ACTION_BASE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE_PREFIX + "action.CANCEL";
	/**
	 * The broadcast actions are sent through LocalBroadcastManager, so only receivers registered
	 * in the same app process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BASE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BASE_PREFIX + "broadcast.ERROR";

	//
	// Extras
	//
	
	private static final String EXTRA_BASE_PREFIX = "com.callara.PlaylistManager.";
	/**
	 * Extras use a separate prefix from the actions, so extra keys have to be built from these
	 * constants and not from getActionPrefix.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = EXTRA_BASE_PREFIX + "extra.FILENAME";
	/**
	 * A value of 0 turns the age check in loadPlaylist off (it only applies when maxAge > 0). When
	 * the extra is absent, onHandleIntent falls back to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE_PREFIX + "extra.PLAYLIST_ID";

	// Name of the shared preferences that hold the status.
	private static final String PREFERENCES_NAME = "com.callara.Podcast38392.PlaylistManager";
	
	/** The most recent playlist loaded or expanded. */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate; it is null until then.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may mark this
	 * loader cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The only assignment sets this to true, so once a cancel arrives it stays set for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it as their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	public Podcast38392_PlaylistManager()
	{
		// IntentService uses this string to name its worker thread.
		super("Podcast38392_PlaylistManager");
	}
	
	/**
	 * Creates an Intent for use in loading the playlist from the specified filename.
	 * @param host the host component for which to create the Intent.
	 * @param filename the name of the file to load the playlist from.
	 * @return an Intent configured to load the playlist contained in the
	 * specified filename.  The host component can just call startService()
	 * using the returned intent to start the Podcast38392_PlaylistManager.
	 */
	static Intent createLoadIntent(Context host, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, host, Podcast38392_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 means a playlist loaded through this intent is never rejected as stale.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the loaded playlist only when the load is neither cancelled nor failed and is young
	 * enough; otherwise it returns null and leaves the reason in status. For example, with maxAge
	 * 86400000 and a timestamp two days old, age is 172800000 > maxAge, so the status becomes
	 * STALE and null is returned. A timestamp in the future (age < 0) is treated as stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		try
		{
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				// The time is taken before load, so the time spent loading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, neither branch sets a status; onHandleIntent
				// detects this itself through loader.isCancelled().
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Compute the age of the loaded playlist...
					long age = now - loader.timestamp;
					// and if the playlist is too old, don't return it.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch has to stay ahead of the IOException catch, because FileNotFoundException
			// is a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	/**
	 * On success it sets SAVED, broadcasts the filename and returns early. A null playlist, a null
	 * or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null
			&& filename != null
			&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy and a cancel request reach the loader that
			// is doing the save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status extra carries the current status name, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Writing to shared preferences as well lets other components read the status through
	 * readStatus without a reference to this service.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously; all setStatus calls come from onHandleIntent, so
				// they block only the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored text matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}
		
		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_BASE_PREFIX;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, not the state of a live service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if PlaylistManager is loading or expanding a playlist.
	 * @param context the context whose shared preferences hold the status.
	 * @return true if PlaylistManager is currently loading or expanding; false
	 * otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted; otherwise a loader that is still loading or
		// saving is marked cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// An expansion that is still pending or running is cancelled so the builder can stop.
		if (expander != null
			&& (expander.isPending()
			|| expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Dispatches on the intent action. Every LOAD, EXPAND and SAVE path sets a status and ends
	 * with at least one broadcast describing the outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the playlist, so a cancel that arrives during
					// loading is reported as CANCELLED_LOADING even when a playlist was returned.
					if (cancelled
						|| (loader != null
							&& loader.isCancelled())
						|| (expander != null
							&& expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = null;
						if (playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is stored before the broadcast is sent, so a receiver
							// calling getLoadedPlaylist sees the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status extra carries whatever loadPlaylist last set, for example
						// STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expansion builds a new playlist from the loaded one plus four string-array
				// resources whose ids come in the intent extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist asXml = loadedPlaylist;
				if (asXml != null)
				{
					final String playlistId = asXml.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is done only when the save flag is true and the filename is not
					// empty; savePlaylist rejects a null name on its own.
					boolean shouldSave = !"".equals(filename);
					shouldSave = shouldSave && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the build starts stops here, and the playlist
					// is not built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, asXml.id);
						return;
					}
					else if (asXml != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The builder takes the loaded playlist's id and title; its folder and
							// description are copied next.
							expander = new Playlist.PlaylistBuilder(asXml.id, asXml.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = asXml.folder;
								expander.description = asXml.description;
								// The four arrays are passed together to addTracks, and build
								// produces the expanded playlist.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during the build is reported as CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified with the playlist as it was before expanding
						// (asXml).
						AudioService.onPlaylistExpanded(asXml);
						Intent broadcastIntent = null;
						if (playlist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later SAVE or EXPAND works from the expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save the expanded playlist if requested.
						if (shouldSave)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no loaded playlist there is nothing to expand, and the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Get the playlist to save.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, before it is queued. This lets a
	 * cancel reach a load or expansion that is already in progress on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent != null ? intent.getAction() : null;
		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed to super, so it is queued as well and later reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
