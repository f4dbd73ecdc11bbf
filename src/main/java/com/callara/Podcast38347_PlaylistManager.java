/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step also writes a status name into
 * shared preferences, so other components can poll progress through readStatus and the is...
 * helpers without binding. A load reads a file through a PlaylistLoader and stores the result in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources on
 * top of currentPlaylist and replaces it, and a save writes currentPlaylist back to a file, so
 * both need an earlier load or setCurrentPlaylist. Cancel requests are handled on the main thread
 * in onStartCommand, where they can flag the loader and builder that the worker is still using.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38347_PlaylistManager extends IntentService {
	/**
	 * Returned by getActionPrefix; every action and broadcast name below starts with it, but the
	 * extra keys do not.
	 */
	static final String ACTION_PREFIX = "com.callara.Podcast38347.PlaylistManager.";
	static final String ACTION_LOAD = "com.callara.Podcast38347.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.callara.Podcast38347.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.callara.Podcast38347.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.callara.Podcast38347.PlaylistManager.action.CANCEL";
	/**
	 * The broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	static final String ACTION_LOADED = "com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_FAILED = "com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_EXPANDED = "com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.callara.Podcast38347.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.callara.Podcast38347.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The preferences file and key that hold the name of the latest PlaylistStatus.
	 */
	static final String PREFS_NAME = "com.callara.Podcast38347.PlaylistManager";
	static final String KEY_STATUS = "STATUS";
	/**
	 * 86,400,000 ms, used as the max age when a load intent carries no max-age extra.
	 */
	static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader and builder are kept in fields so onStartCommand and onDestroy can cancel
	 * whatever the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Only a cancel intent sets this and nothing here clears it, so later load or expand intents
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast38347_PlaylistManager() {
		super("Podcast38347_PlaylistManager");
	}

	/**
	 * Builds an explicit start intent for this service with the load action.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Podcast38347_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null whenever the playlist is stale, missing, failed or cancelled, and the status
	 * field records which one happened (a cancel leaves it as LOADING). The caller tells these
	 * cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86,400,000 and a saved timestamp 90,000,000 ms
					// before now, the age is over the limit and the result is STALE with no
					// playlist. A timestamp in the future gives a negative age and is also treated
					// as stale.
					long age = now - loader.timestamp;
					if (maxAgeMilliseconds > 0
							&& (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before onHandleIntent runs, because every branch there can send a
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not flagged as cancelled when the service is destroyed, but an
		// unfinished build is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written first so isLoadingOrExpanding reports the load while it runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
			// A null or empty filename ends the load at once with ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked after the load from three sources: the flag set by
			// onStartCommand, the loader, and a builder left over from an earlier expand.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder
							.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			Intent broadcastIntent;
			// Receivers read EXTRA_STATUS to tell STALE, NOT_FOUND and ERROR_LOADING apart.
			if (playlist == null) {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_FAILED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS,
						status.name());
				broadcastIntent.putExtra(
						EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(
							EXTRA_FILENAME,
							filename);
					broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			// Expand builds on currentPlaylist, so it fails at once if nothing has been loaded or
			// set.
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			// All four resource ids must be supplied. The default of 0 is not a valid resource,
			// and getStringArray would throw for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off here. A missing filename still passes this check
			// and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// The new playlist keeps the current id, title, author, description and image,
					// and gets its tracks from the four parallel resource arrays.
					builder = new Playlist.PlaylistBuilder(
							playlist.id, playlist.title);
					if (builder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descrResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						builder.title = playlist.title;
						builder.author = playlist.author;
						builder.description = playlist.description;
						builder.imageUrl = playlist.imageUrl;
						expandedPlaylist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during the build is reported here.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(ACTION_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, as for a load, so receivers and a following
					// save see the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs on the same worker thread right after the expanded broadcast, so
				// the status then moves on to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds when the intent is handled.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/**
	 * Reads the status most recently persisted by any instance and returns UNKNOWN if none was
	 * ever written. A stored string that is not an enum constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The status is updated before every broadcast, so the EXTRA_STATUS that broadcastError reads
	 * from the field carries the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the preference is updated before the broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME,
				filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Always carries the current status, and adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * These static accessors let other components read the playlist, or seed the one that expand
	 * and save work on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING and nothing is
	 * written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so a cancel from onStartCommand reaches the save.
		// onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The helpers below read the persisted status, so they work from any component with a context
	 * and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
