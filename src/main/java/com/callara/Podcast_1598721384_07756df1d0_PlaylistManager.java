package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a worker thread, so LOAD, EXPAND and SAVE
 * never overlap within one instance; CANCEL is handled early in onStartCommand on the main thread.
 */
public class Podcast_1598721384_07756df1d0_PlaylistManager extends IntentService
{
	// Shared preferences holding the status
	private static final String SHARED_PREFS_NAME =
		"com.callara.Podcast_1598721384_07756df1d0.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";
	
	// Intent message constants
	private static final String ACTION_PREFIX =
		"com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.";
	/**
	 * This prefix differs from ACTION_PREFIX, so extras and actions use different namespaces;
	 * receivers must read extras with these exact keys.
	 */
	private static final String EXTRA_PREFIX =
		"com.callara.PlaylistManager.";
	private static final String ACTION_LOAD   =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE   =
		ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Intent messages sent as broadcasts
	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";


	// The status of loading, saving, or expanding the current playlist
	private volatile PlaylistStatus status;
	
	// Local broadcast manager
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Loader (loading and saving) and builder (expanding) of the playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	// Keep track of current playlist for service
	private static Playlist currentPlaylist;
	
	public Podcast_1598721384_07756df1d0_PlaylistManager()
	{
		super(Podcast_1598721384_07756df1d0_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Build an Intent to load the playlist.
	 * @param c The context
	 * @return   The Intent.
	 */
	static Intent buildLoadIntent(Context c, String playlistFilename)
	{
		Intent loadIntent =
			new Intent(ACTION_LOAD, null, c, Podcast_1598721384_07756df1d0_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero disables the age check in loadPlaylist, so explicit loads accept a playlist file of
		// any age instead of the one-day default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads and returns a playlist from a file
	 * @return The loaded playlist
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;	
		
		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return playlist;
		}
		try
		{
			// Create loader and load playlist from file
			long now = System.currentTimeMillis();
			loader.load(this, playlistFilename);
			if (loader.isCancelled() || loader.hasFailed())
			{
				// Cancelled or failed -> no playlist returned
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Age is measured from the moment before loading started; a timestamp in the future
			// gives a negative age, which counts as stale.
			long age = now - loader.timestamp;
			// Only a positive maximum age is enforced. For example, with the default 86400000 ms,
			// a file saved 90000000 ms ago is stale.
			if (maxAgeMillis > 0L &&
				(age < 0 || age > maxAgeMillis))
			{
				// Playlist older than the maximum age is not loaded
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			else
			{
				// The status becomes FRESH only after the playlist object exists, so a failure in
				// createPlaylist leaves the status at LOADING.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException f)
		{
			// No playlist file
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			// Error loading playlist
			e.printStackTrace();
			// Reached only for I/O errors other than a missing file, because FileNotFoundException
			// is caught first.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gets status of loading, expanding, or saving the playlist.
	 * @param cw The context (used for shared preferences).
	 * @return   Status of loading, expanding, or saving the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status is shared between the service and activities of this app through this file.
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			String statusStr = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored string names no current PlaylistStatus constant, so
			// renaming a constant breaks reading old preferences.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Returns prefix for all actions and broadcasts of this service.
	 * @return The prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Set the current playlist.
	 * @param newPlaylist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		Podcast_1598721384_07756df1d0_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * Saves a playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		// Determine if playlist saved properly
		boolean playlistError = true;
		
		// Save only with a playlist and a filename
		if (playlist == null || playlistFilename == null ||
			"".equals(playlistFilename))
		{
			// The status is set before broadcasting because broadcastError reads the status field
			// into the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}	
		
		// Save the playlist
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			// If this branch were ever taken, the status would stay at SAVING and no broadcast
			// would be sent.
			return;
		}
		try
		{
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			playlistError = false;
			broadcastPlaylistSaved(playlistFilename);
		}
		catch (IOException e)
		{
			// Error saving playlist
			e.printStackTrace();
		}
		
		// This covers only an IOException from save; the success path clears the flag before
		// broadcasting.
		if (playlistError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Every status change is written synchronously with commit(), so readStatus in another
	 * component sees it at once, at the cost of disk I/O on the calling thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// Save the status of playlist operations via shared prefs
		// so any activity can know of it
		saveStatusPref(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(String playlistFilename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatusPref(String statusPref, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Store value in prefs
				editor.putString(statusPref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends error message to activities who want to know whether the
	 * playlist has loaded or not.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the current status field, so callers must call setStatus first to report the right
		// error kind.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not cancelled on destroy, so a partly written playlist file is not left
	 * behind.
	 */
	@Override
	public void onDestroy()
	{
		// Stop a pending or running loader unless saving, and a pending or
		// running expansion
		if (status != PlaylistStatus.SAVING && loader != null &&
			(loader.isLoading() || loader.isSaving()))
		{
			// Setting the state directly signals the loader to stop; the loader must poll this
			// state for it to take effect.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i == null)
		{
			return;
		}
		String action = i.getAction();
		if (ACTION_LOAD.equals(action))
		{			
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = i.getStringExtra(EXTRA_FILENAME);
			// One day in milliseconds (24 × 60 × 60 × 1000). It applies only when the intent has
			// no max-age extra; buildLoadIntent always supplies 0.
			long defaultMaxAgeMilliSeconds = 86400000L;
			long maxAgeMilliSeconds =
				i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							   defaultMaxAgeMilliSeconds);
			if (playlistFilename == null || "".equals(playlistFilename))
			{
				// No filename given
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(playlistFilename,
												 maxAgeMilliSeconds);
				// The cancel check comes before the null check, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (this.cancelled ||
					(loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					// Broadcast message that playlist was loaded
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static current playlist is replaced only on a successful load,
						// before it is broadcast, so receivers can read it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist oldPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (oldPlaylist == null)
			{
				// Broadcast error and quit
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// Resource IDs default to 0; getStringArray with 0 throws Resources.NotFoundException,
			// which nothing here catches.
			int filesResId =
				i.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId =
				i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
				i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
				i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = i.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			boolean saveAfterExpanding =
				!"".equals(playlistFilename) &&
					i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			
			// Try reading the old playlist and resources
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if (oldPlaylist != null)
			{
				Resources r = this.getResources();
				if (r != null)
				{
					// Expand playlist
					builder = new Playlist.PlaylistBuilder(
						oldPlaylist.id, oldPlaylist.title);
					if (builder != null)
					{
						String[] assetFiles = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions =
							r.getStringArray(descriptionsResId);
						String[] trackTypeCodes =
							r.getStringArray(trackTypesResId);
						builder.author = oldPlaylist.author;
						builder.link = oldPlaylist.link;
						builder.description = oldPlaylist.description;
						builder.imageUrl = oldPlaylist.imageUrl;
						expandedPlaylist =
							builder.addTracks(
								assetFiles, titles, descriptions,
								trackTypeCodes).build();
					}
				}
			}
			// The builder field outlives one intent, so a builder cancelled during an earlier
			// expansion still counts here if no new builder was created.
			if (builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				// Success
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the pre-expansion playlist object, not the expanded one.
				AudioService.onPlaylistExpanded(oldPlaylist);

				// Broadcast message that playlist was expanded
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes before the save below, so ACTION_SAVE intents queued
					// later save the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Save the playlist after expanding it (if requested)
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, playlistFilename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
		
			Playlist oldPlaylist = currentPlaylist;

			// Save the playlist
			String playlistFilename = i.getStringExtra(EXTRA_FILENAME);
			savePlaylist(oldPlaylist, playlistFilename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// Notify parts of loading code that they should stop
		if (i != null)
		{
			String action = i.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is never reset, so any later LOAD or EXPAND in this instance is treated
				// as cancelled.
				this.cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				// stopSelf ends the service after the current intent; intents still queued are
				// dropped when the service is destroyed.
				stopSelf();
			}
		}
		// Calling super queues the CANCEL intent too, and onHandleIntent ignores it.
		return super.onStartCommand(i, flags, startId);
	}
}
