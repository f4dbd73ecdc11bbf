/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, keeps it in the
 * static currentPlaylist and hands it to AudioService. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, and can go straight on to a save. Each step
 * records a PlaylistStatus both in the volatile status field and in private SharedPreferences, so
 * the static helpers can check progress from other components. A cancel arrives on the main thread
 * in onStartCommand and reaches the worker through the volatile cancelled flag and the shared
 * loader and expander objects.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// IntentService automatically shuts itself down when it's finished processing its intent
public class Podcast_1598721432_367d0cc25e_PlaylistManager extends IntentService
{
	/**
	 * Common prefix of the action and broadcast strings below, handed out by getActionPrefix.
	 */
	private static final String TAG_ACTION_PREFIX = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.";

	/**
	 * Actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead,
	 * before the worker sees it.
	 */
	static final String ACTION_LOAD = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.action.CANCEL";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers registered in this process get
	 * them; BROADCAST_ERROR always carries EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions, so receivers must use these constants
	 * rather than building keys from getActionPrefix.
	 */
	static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Private preferences file holding the status name under the STATUS key, read by readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "com.callara.Podcast_1598721432_367d0cc25e.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Written on the worker thread but read and cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only in onStartCommand and never cleared in this class; checked after a load and before
	 * an expansion starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Last status set; sendErrorBroadcast and the NOT_LOADED broadcast read it, so setStatus must
	 * run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives the service instance, which IntentService destroys once its queue is
	 * empty; expand and save rely on an earlier load or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast_1598721432_367d0cc25e_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast_1598721432_367d0cc25e_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1598721432_367d0cc25e_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
		// age is accepted; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * not stale; otherwise it returns null, and after a cancel the status stays LOADING for
	 * onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long currentTimeMillis;
		Playlist playlist = null;
		PlaylistStatus status;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				currentTimeMillis = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAgeMillis of one day (86,400,000) and a timestamp
					// 90,000,000 ms old, age exceeds the limit, so the status becomes STALE and
					// null is returned; a timestamp in the future gives a negative age and is
					// stale as well.
					long age = currentTimeMillis - loader.timestamp;
					
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before this method returns, so before the LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// Returning here skips the setStatus(status) below, which runs only after a caught
				// exception.
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(status);
		}

		return playlist;
	}
	
	/**
	 * Reads the persisted status, giving UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return TAG_ACTION_PREFIX;
	}

	/**
	 * Lets other code supply the source for a later ACTION_EXPAND or ACTION_SAVE without loading a
	 * file.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast_1598721432_367d0cc25e_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Null playlist or null or empty filename gives ERROR_SAVING at once; success sets SAVED and
	 * sends the saved broadcast; an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so a cancel arriving during the save targets this save
			// loader; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	/**
	 * Keeps the in-memory and persisted status in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void storeStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit updates the preferences before returning, so a receiver calling
				// readStatus after the following broadcast sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * These static checks go by the last stored status, not by whether the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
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
		// stop a load still in progress, unless a save is running
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);	
				// Defaults to one day when the extra is missing; createLoadIntent always sets it
				// to 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					// this is a synchronous, blocking call
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a cancel that lands after the file was
					// read still ends in CANCELLED_LOADING and an error broadcast, even with a
					// playlist in hand.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null && playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				        broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				        // ERROR_LOADING.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist;
				String sourcePlaylistId;
				Resources resources;
				
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				
				String filename;
				boolean submittedSaveRequest = false;
				
				// Local copy, so a setCurrentPlaylist call during the build does not change the
				// source partway through.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					sendErrorBroadcast(null, null);
				}
				else
				{
					sourcePlaylistId = sourcePlaylist.id;
					
					playlist = null;

					// Each id defaults to 0 when missing, so the caller must supply all four
					// resource arrays.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null filename with the save flag set gives true, and savePlaylist
					// then reports ERROR_SAVING; an empty filename gives false, so no save is
					// tried.
					submittedSaveRequest = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// were we cancelled before we started?
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null && (resources = getResources()) != null)
					{
						// Stored in the field so onStartCommand or onDestroy can cancel it while
						// addTracks and build block this thread.
						expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(trackTypesResId);
							
							expander.title = sourcePlaylist.title;
							expander.source = sourcePlaylist.source;
							// this is a synchronous, blocking call
							playlist =  expander.addTracks(files, titles, descriptions, types).build();
						}
					}

					// did we get cancelled before or during playlist creation?
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, sourcePlaylistId);
					}
					else if (playlist != null && playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist, and it gets it before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				        broadcastManager.sendBroadcast(broadcastIntent);

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or the save error.
						if (submittedSaveRequest)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						sendErrorBroadcast(null, sourcePlaylistId);
					}
				}
			}
			// save currentPlaylist using the filename name that was passed along
			else if (ACTION_SAVE.equals(action))
			{
				// Set here as well as in savePlaylist, so even bad input passes through SAVING
				// before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever currentPlaylist holds at this moment; null leads to ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	
	// ACTION_CANCEL is handled here, before the intent is queued, so that running work can be stopped
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread while the worker may be blocked in a load or build;
		// super.onStartCommand still queues the cancel intent, which onHandleIntent then ignores.
		if (intent != null)
		{
			String action = intent.getAction();
            
			// stop the running load / expansion and the service
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendPlaylistSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}	
}
