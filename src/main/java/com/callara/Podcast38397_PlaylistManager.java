/*
 * Runs queued playlist requests one at a time on the IntentService worker thread: load a playlist
 * file, expand the current playlist from resource string arrays, or save it to a file. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers even when the service is not
 * running. Outcomes are reported as local broadcasts carrying the file name, playlist id or status
 * name. The latest loaded or expanded playlist is kept in a static field shared with callers. A
 * cancel request is caught in onStartCommand on the main thread, which flags the loader and
 * expander and stops the service.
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

public class Podcast38397_PlaylistManager extends IntentService {

	/**
	 * Used for the action names and the broadcast action names, and returned by getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.callara.Podcast38397.PlaylistManager.";
	/**
	 * The status is stored as the enum constant's name and read back with valueOf, so the stored
	 * string must match a PlaylistStatus constant.
	 */
	private static final String STATUS_PREFS_NAME = "com.callara.Podcast38397.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.callara.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Zero or a negative value turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Only read when FILENAME is not an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Static, so it outlives each service instance; it is set just before the loaded and expanded
	 * broadcasts, and the EXPAND and SAVE requests read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Passes a max age of 0, which skips the staleness check; without this extra onHandleIntent
	 * would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38397_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; every
	 * other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent loading does not count toward
				// the age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, fileName);
				// if the loader was cancelled or failed, nothing is returned
				if (loader.isCancelled() || loader.hasFailed()) {
					// return playlist (null)
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					final long ageMilliSecs = currentTimeMillis - loader.timestamp;
					// With a max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE,
					// and so is a timestamp in the future, because its age comes out negative.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						// a stale playlist is not returned
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// it gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context; it gives
	 * UNKNOWN when nothing has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * This predicate and the two after it combine states of the persisted status for callers
	 * outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	public Podcast38397_PlaylistManager() {
		super("Podcast38397_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must exist before the first
		// onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// signal cancellation to the loader or expander, as needed
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		// and...call super
		super.onDestroy();

	}

	/**
	 * IntentService method: called for every queued Intent. Loads a playlist from the playlist file, expands the
	 * current playlist using resource IDs, or saves the current playlist to the playlist file. Cancelling is
	 * handled in {@link #onStartCommand(Intent, int, int)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// skipping the easy tests
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 60 * 60 * 24 * 1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000); // 24  hour default
				// A null or empty name skips loading and reports ERROR_LOADING.
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
					// The expander check covers an expansion that was cancelled earlier in this
					// same service instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(fileName, playlist);
						} else {
							broadcastPlaylistNotLoaded(fileName);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The static field is copied once, so the whole expansion works on one playlist
				// even if the field changes.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String expandedPlaylistId = oldPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);    // if a filename string is included
					// and it isn't empty (and the extra is true)
					// then the expanded playlist will be saved as this file name after expanding
					final boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before building starts ends the request here without
					// touching resources.
					if (cancelled) {
						// return expandedPlaylist = null
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The builder takes the old playlist's id and title, so the expanded
							// playlist keeps the same id.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								// get localized string arrays to feed to expander
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// copy over metadata from oldPlaylist
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.copyright = oldPlaylist.copyright;
								// add all the items
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// possible to cancel while building the playlist
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given oldPlaylist here, while the broadcast below stores
						// and announces expandedPlaylist.
						AudioService.onPlaylistExpanded(oldPlaylist);

						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving happens after the broadcast, which has already made
						// expandedPlaylist the current playlist.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now; a null playlist or an empty name ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here: ACTION_CANCEL is handled in onStartCommand(), which stops the service
			}
		}
	}

	/**
	 * Handles ACTION_CANCEL immediately, before the queued Intents reach {@link #onHandleIntent(Intent)}:
	 * cancels the loader and expander and stops the service.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// skipping the easy tests
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the cancel arrives, before any intents queued
			// ahead of it are handled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// pop everything in the queue and stop the service now!
				this.stopSelf();
			}
		}
		// The super call still queues every intent, ACTION_CANCEL included, which onHandleIntent
		// then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Replaces the loader field with one wrapping the playlist, so a later onDestroy sees a saving
	 * loader, and the SAVING status keeps that loader from being cancelled.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// a separate loader instance is created just to write the playlist file
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist) {
		// The static field is set before sending, so receivers that call getCurrentPlaylist see
		// the new playlist.
		currentPlaylist = playlist;
		// send broadcast on local broadcast manager
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String fileName) {
		// send broadcast on local broadcast manager
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing came back: NOT_FOUND, STALE, ERROR_LOADING
		// or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The file name and playlist id are added only when they are not null, so receivers must check
	 * whether they are present.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		// send broadcast on local broadcast manager
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The field serves this instance's broadcasts; the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
