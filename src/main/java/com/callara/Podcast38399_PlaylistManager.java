package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing various playlist loading, expanding, and saving operations.
 */
public class Podcast38399_PlaylistManager extends IntentService {
	// Intent Actions
	private static final String ACTION = "com.callara.Podcast38399.PlaylistManager.";
	/**
	 * Each action is the shared prefix plus a suffix, so getPrefix() callers can match any of
	 * these four by prefix.
	 */
	private static final String ACTION_LOAD = ACTION + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION + "action.CANCEL";

	// Broadcast Actions
	private static final String BROADCAST = "com.callara.Podcast38399.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	// Intent Extras
	static final String EXTRA = "com.callara.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA + "STATUS";

	// Preferences
	private static final String PREFERENCES = "com.callara.Podcast38399.PlaylistManager";

	// Preference Keys
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	volatile private PlaylistLoader loader;
	volatile private PlaylistBuilder expander;
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set it marks every later LOAD as
	 * cancelled and every later EXPAND as cancelled before it starts, for as long as this instance
	 * lives.
	 */
	volatile private boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives the service instance between intents; EXPAND and SAVE both read it, so
	 * they do nothing useful until a LOAD or setCurrentPlaylist has stored one.
	 */
	private static Playlist currentPlaylist;

	public Podcast38399_PlaylistManager() {
		super(Podcast38399_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an intent that asks this service to load a single playlist.
	 *
	 * @param context The Context in which this method is called.
	 * @param asset   The name of the file that stores the playlist.
	 */
	static Intent createLoadIntent(Context context, String asset) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38399_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, asset);
		// Passing 0 here matters because onHandleIntent defaults a missing extra to one day, not
		// to 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // A maximum age of 0 disables the staleness check.
		return intent;
	}

	/*
	 * Called from {@link #onHandleIntent(android.content.Intent)} to load a playlist.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus result = null;

		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load() so the time spent opening is not counted in the playlist's
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, with a one-day maximum (86400000 ms) and a timestamp two days
					// old, age is 172800000 and the playlist is STALE and never read.
					final long age = now - loader.timestamp;

					// A negative age, or one greater than the given maximum age,
					// marks the playlist as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// A stale playlist returns null, so the caller broadcasts NOT_LOADED with
						// status STALE.
						result = PlaylistStatus.STALE;
					} else {
						playlist = loader.getPlaylist(this);
						// FRESH is set directly; result stays null, so the check after the try
						// does not overwrite it.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					result = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; the order keeps NOT_FOUND
				// distinct from ERROR_LOADING.
				result = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			if (result != null) {
				setStatus(result);
			}
		}
		return playlist;
	}

	/**
	 * @param <T>     A subclass of ContextWrapper.
	 * @param context The Context of the caller.
	 * @return The current {@link PlaylistStatus}.
	 */
	static <T extends ContextWrapper> PlaylistStatus readStatus(T context) {
		// Stays UNKNOWN when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * @return The action prefix associated with this service.
	 */
	public static String getPrefix() {
		return ACTION;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Called from {@link #onHandleIntent(android.content.Intent)} to perform the
	 * actual saving of a playlist to a file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null) {
			// A null or empty filename, a null playlist, or an IOException all end in ERROR_SAVING
			// plus an error broadcast with the given filename.
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				loader = new PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(filename);
						saved = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Every status change is persisted so other components can read it through readStatus
		// without holding this instance.
		putPreference(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * Helper method to store status values in the application's named preferences.
	 *
	 * @param key   The name of the preference item.
	 * @param value The {@link PlaylistStatus} to put.
	 */
	private void putPreference(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {  // Should not be null.
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failure kinds apart by this status name, so setStatus must run before
		// each broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * @return The current {@link com.callara.Playlist}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static <T extends ContextWrapper> boolean isExpanding(T context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static <T extends ContextWrapper> boolean isBusyLoading(T context) {
		PlaylistStatus state = readStatus(context);
		// EXPANDING counts as busy for both loading and saving because an expand may be followed
		// by a save.
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
	}

	static <T extends ContextWrapper> boolean isBusySaving(T context) {
		PlaylistStatus state = readStatus(context);
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so the file is not cut off mid-write; load and expand
		// work is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loadPlaylist returns, so a cancel arriving mid-load turns even
					// a successful read into CANCELLED_LOADING, though AudioService has already
					// been told of the playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the loaded playlist using the given resource ids.
				Playlist incompletePlaylist = getCurrentPlaylist();
				Playlist playlist = null;
				if (incompletePlaylist != null) {
					final String playlistId = incompletePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only when the filename is not empty; a null filename
					// still lets the flag through, and savePlaylist then reports ERROR_SAVING.
					final boolean saving = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Resources resources;

					// Before beginning, check if we have been cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} else if (incompletePlaylist != null && (resources = getResources()) != null) {
						expander = new PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
						if (expander != null) {
							// Each id defaults to 0 if the extra is missing; getStringArray throws
							// Resources.NotFoundException for an id that does not exist.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.description = incompletePlaylist.description;
							expander.link = incompletePlaylist.link;
							expander.author = incompletePlaylist.author;
							expander.imageUrl = incompletePlaylist.imageUrl;

							// The copied metadata fields must be set before build() so the
							// expanded playlist keeps them.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel during addTracks or build wins over a built playlist, which is then
					// neither broadcast nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is given the playlist as it was before expansion, while
							// the broadcast and currentPlaylist get the expanded one.
							AudioService.onPlaylistExpanded(incompletePlaylist);

							broadcastPlaylistExpanded(playlist);
							if (saving) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist so onDestroy does not cancel the loader while
				// the save runs.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intercepted here because onHandleIntent queues behind the current request and would
			// see CANCEL only after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf only asks the service to stop; the running onHandleIntent still returns
				// normally and sees the cancelled state.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// Broadcast the loaded playlist.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Setting currentPlaylist before the broadcast lets receivers read it through
			// getCurrentPlaylist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		// Broadcast that the requested playlist was not loaded.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Replaces the incomplete playlist, so a later EXPAND works on the expanded one.
		currentPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
}
