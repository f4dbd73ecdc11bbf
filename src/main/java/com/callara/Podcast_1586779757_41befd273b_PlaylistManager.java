/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file and, if it is
 * recent enough, keeps it in the static lastPlaylist. An EXPAND builds a larger playlist from four
 * string-array resources on top of lastPlaylist and can then save it, while a SAVE writes
 * lastPlaylist to a file. Every state change goes through setStatus, which also writes the status
 * to shared preferences so that the static isExpanding-style queries can read it from other
 * components. A CANCEL intent is acted on in onStartCommand, before queuing, so it can interrupt
 * work that is already running.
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

public class Podcast_1586779757_41befd273b_PlaylistManager extends IntentService
{
	public static final String ACTION_PREFIX = "com.callara.Podcast_1586779757_41befd273b.PlaylistManager.";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.callara.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.callara.Podcast_1586779757_41befd273b.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance of this service and by the static accessors. EXPAND and SAVE act on
	 * it, so a successful LOAD or a setCurrentPlaylist call must come first or they report an
	 * error.
	 */
	private static Playlist lastPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist replaces it too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the status last written to preferences. Broadcasts read its name, so it
	 * must be set before each broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; the shown code never clears it, so it stays set for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;

	public Podcast_1586779757_41befd273b_PlaylistManager()
	{
		super("Podcast_1586779757_41befd273b_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a playlist
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD, null,
			context, Podcast_1586779757_41befd273b_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh enough; otherwise it returns null with the reason left in status. Age is measured from
	 * a time taken before loading, so with maxAge 86,400,000 a file stamped 1,000 ms earlier is
	 * FRESH and one stamped 90,000,000 ms earlier is STALE. A timestamp later than now gives a
	 * negative age, which is STALE unless maxAge is non-positive. A cancelled load leaves status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;
					// A non-positive max age accepts a playlist of any age.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is caught ahead of its superclass IOException so that a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. A stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * ERROR broadcast; only a completed save broadcasts SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates both the field and the preference so that the worker thread's broadcasts and other
	 * components' static queries agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saved);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the next broadcast
				// goes out.
				editor.commit();
			}
		}
	}

	/**
	 * The ERROR broadcast always carries the current status name. Filename and playlist id are
	 * added only when non-null, so receivers must allow them to be missing.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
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
		// Stop the loader and expander if they are still busy,
		// unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
			(loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. Each branch sets a working status first so
	 * that the static queries see the job as in progress.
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to 24 × 3,600,000 ms, which is one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000L);
				if ((filename == null) || "".equals(filename))
				{
					// How did we get here with no filename?
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel from onStartCommand can arrive at any point during loading, so all
				// three cancel signals are checked before reporting; any one of them turns the
				// result into CANCELLED_LOADING.
				if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
					((expander == null) || !expander.isCancelled()))
				{
					if (playlist != null)
					{
						// Notify that the playlist was loaded successfully.
						if (playlist != null)
						{
							final Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced only on success, so a failed load keeps the
							// previous playlist for EXPAND and SAVE.
							lastPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loaded);
						}
					}
					else
					{
						// Notify that the playlist was not loaded successfully.
						final Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why, typically NOT_FOUND, STALE or
						// ERROR_LOADING as set by loadPlaylist.
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastPlaylist;
				if (playlist != null)
				{
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Resource ids default to 0 when absent, so the caller must supply all four
					// string arrays that are passed to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, not empty, so it passes this test; savePlaylist
					// then reports ERROR_SAVING.
					final boolean save =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Notify that the playlist was not expanded successfully.
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources r = getResources();
						if (r != null)
						{
							// The builder starts from the loaded playlist's id and title and
							// copies its description, image, author and link, so only the tracks
							// come from resources.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.link = playlist.link;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled from onStartCommand reports CANCELLED_EXPANDING even if
					// it produced a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Notify that the playlist was not expanded successfully.
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						// Notify that the playlist was expanded successfully.
						if (expandedPlaylist != null)
						{
							final Intent expanded = new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces lastPlaylist, so a later SAVE writes
							// the expanded version.
							lastPlaylist = expandedPlaylist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}

						if (save)
						{
							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// first and then SAVED or ERROR.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Notify that the playlist was not expanded successfully.
						broadcastError(null, playlistId);
					}
					return;
				}
				else
				{
					// How did we get here with no playlist?
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Notify that the playlist was not expanded successfully.
					broadcastError(null, null);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports ERROR_SAVING when lastPlaylist or the
				// filename is missing.
				savePlaylist(lastPlaylist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so it can stop a job that
		// onHandleIntent is already running. The CANCEL intent is still queued afterwards and does
		// nothing there.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// Try to force loader/expander to end.
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf() without an id stops the service even if more intents are queued, and
			// onDestroy then also tries to stop the loader and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
