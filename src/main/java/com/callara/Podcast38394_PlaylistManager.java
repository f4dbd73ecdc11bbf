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

/**
 * Runs each request on one worker thread in arrival order; cancel requests take effect in
 * onStartCommand() on the main thread, so they can interrupt work already under way.
 */
public class Podcast38394_PlaylistManager extends IntentService {

	public final static String
		BROADCAST_PLAYLIST_SAVED        = "com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_LOADED       = "com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED   = "com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED     = "com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_ERROR        = "com.callara.Podcast38394.PlaylistManager.broadcast.ERROR",

		EXTRA_FILENAME                  = "com.callara.PlaylistManager.extra.FILENAME",
		EXTRA_FILES_RES_ID              = "com.callara.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID             = "com.callara.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID       = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID        = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_MAX_AGE_MILLISECS         = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING      = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID               = "com.callara.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_STATUS                    = "com.callara.PlaylistManager.extra.STATUS";

	/**
	 * Actions are private, so other components only reach them through factory methods such as
	 * createLoadIntent().
	 */
	final static private String
		ACTION_LOAD                     = "com.callara.Podcast38394.PlaylistManager.action.LOAD",
		ACTION_EXPAND                   = "com.callara.Podcast38394.PlaylistManager.action.EXPAND",
		ACTION_SAVE                     = "com.callara.Podcast38394.PlaylistManager.action.SAVE",
		ACTION_CANCEL                   = "com.callara.Podcast38394.PlaylistManager.action.CANCEL";

	// The playlist that is currently loaded.

	private static Playlist loadedPlaylist;

	// The current status of the playlist manager.

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Broadcast manager used to broadcast playlist status
	// within the app.

	private LocalBroadcastManager broadcastManager;

	// Subcomponents that do the actual work
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand() and onDestroy() read these on the main thread while
	 * onHandleIntent() replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// Set once a cancel request has arrived in onStartCommand()
	private volatile boolean cancelled;

	public Podcast38394_PlaylistManager() {
		super("Podcast38394_PlaylistManager");
	}

	/**
	 * Create a Intent for loading from the playlist file.<p>
	 *
	 * The playlist will not load at all if the playlist file is missing
	 */

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, context, Podcast38394_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file is never treated as stale, unlike the one-day default used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Attempt to load the playlist from a file, also telling the caller if
	 * the file is stale (older than maxAgeMillisecs, or with a timestamp in
	 * the future). A max age of 0 or less never makes the file stale.<p>
	 *
	 * The status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 *
	 * @param filename name of the playlist file
	 * @param maxAgeMillisecs playlist file is stale if older than this
	 * @return the loaded playlist, or null if it was not loaded
	 */

	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// A fresh loader per load, so a cancel flag left on an earlier loader does not carry over.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancel returns without setting a status, so the caller's LOADING status stays until
			// the caller checks for cancellation.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			final long then = loader.timestamp;
			// A negative age means the file's timestamp is in the future. For example, a file
			// written 25 hours ago exceeds the 86400000 ms default and is STALE.
			final long age = now - then;
			if (maxAgeMillisecs > 0L) {
				if (age < 0L) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				if (age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// The header is read separately first so a stale file is rejected without reading the
			// whole playlist.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException fnf) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Query the playlist manager status with a ContextWrapper
	 *
	 * Any Activity, Service, etc. can call this because
	 * any of them can call getSharedPreferences().
	 *
	 * @param contextWrapper used to query the shared preferences
	 */

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
			.getSharedPreferences("com.callara.Podcast38394.PlaylistManager",
					Context.MODE_PRIVATE);
		// Without a stored status the result is UNKNOWN. valueOf() throws if the stored text is
		// not a constant name.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusText = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

	/**
	 * Return the prefix for broadcasting playlist status
	 */

	public static String getActionPrefix() {
		return "com.callara.Podcast38394.PlaylistManager.";
	}

	/**
	 * Mark a playlist as the loaded playlist
	 */

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file.<p>
	 *
	 * Notify the caller if anything went wrong, so it can notify the user, but
	 * don't notify the user directly from here.
	 *
	 * @param playlist
	 * @param filename
	 */

	private void save(Playlist playlist, String filename) {
		// Null or empty input falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Cache the status in memory and on disc
	 *
	 * Cache it in memory for quick access, and cache it
	 * on disk for access by other application components.
	 */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast results of saving the playlist.<p>
	 *
	 * @param filename file that contains the playlist definition
	 */

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Store a playlist related preference
	 */

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.callara.Podcast38394.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(key, status.name());
				// commit() writes synchronously, so other components see the new status as soon as
				// setStatus() returns.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Let foreground activity know there's an error
	 *
	 * The broadcast carries the current status.
	 *
	 * @param filename (if bad)
	 * @param playlistId (if bad)
	 */

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before, so callers must call setStatus() before
		// broadcastError().
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Return the loaded playlist
	 */

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Tell if the playlist manager is expanding
	 */

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final boolean expanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	/**
	 * Tell if the playlist manager is loading
	 */

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, because expanding may end with a save.
		final boolean loading =
				(status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
		return loading;
	}

	/**
	 * Tell if the playlist manager is saving
	 */

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		final boolean saving =
				(status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
		return saving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here, so the playlist file is not left half written.
		if (status != PlaylistStatus.SAVING &&
				loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

		/*
		 * Load playlist in a background thread. Broadcast the
		 * success or failure to the foreground activity.
		 */

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day (24 x 60 x 60000 = 86400000 ms) is
			// stale.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60000L);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = load(filename, maxAgeMillisecs);
				// Cancellation is checked on the manager flag and on both workers, because a
				// cancel can arrive before, during or after load().
				boolean loading = loader != null && loader.isCancelled();
				boolean expanding = this.expander != null && this.expander.isCancelled();
				if (cancelled || loading || expanding) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		/*
		 * Expand the loaded playlist in a background thread.
		 */

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			// Taken into a local because onHandleIntent() reassigns the static loadedPlaylist
			// further down.
			final Playlist unexpandedPlaylist = loadedPlaylist;
			if (unexpandedPlaylist != null) {
				String playlistId = unexpandedPlaylist.id;
				// A missing resource ID stays 0, and getStringArray(0) throws, so callers must
				// supply all four arrays.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename does not, and save() then
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding =
						"".equals(filename)? false:
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) {
							final String[] filenames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = unexpandedPlaylist.description;
							expander.author = unexpandedPlaylist.author;
							expander.language = unexpandedPlaylist.language;
							expander.copyright = unexpandedPlaylist.copyright;
							playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}
				// This local hides the field and checks only the expander's own cancellation.
				final boolean cancelled = expander != null && expander.isCancelled();
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(unexpandedPlaylist);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so listeners may see the expanded
						// playlist before it is on disk.
						save(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		/*
		 * Save the loaded playlist, which is likely to be
		 * expanded, but perhaps also partially incomplete.
		 */

		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			save(playlist, filename);

		/*
		 * Cancelling is handled in onStartCommand().
		 */

		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do
		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		/*
		 * Cancel the playlist manager, which will attempt to stop
		 * itself from loading or expanding a playlist
		 */

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Flag set on the main thread before stopSelf(), so work still queued in
				// onHandleIntent() sees it and reports cancellation.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
				// cleanup may happen in onDestroy
			}
		}
		// Cancel intents are still passed on and queued, and onHandleIntent() ignores them.
		return super.onStartCommand(intent, flags, startId);
	}
}
