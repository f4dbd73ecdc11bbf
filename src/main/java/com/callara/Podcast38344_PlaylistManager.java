/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in the status field and in private shared
 * preferences, so the static helpers can query progress from any ContextWrapper. Results go out as
 * local broadcasts whose action is ACTION_PREFIX + "broadcast." + a suffix such as PLAYLIST_LOADED
 * or ERROR, carrying filename, playlist id or status extras. The loaded or expanded playlist lives
 * in the static currentPlaylist. Expand and save work on whatever a load, an expand or
 * setCurrentPlaylist stored there last. Cancel requests arrive through onStartCommand on the main
 * thread and reach the worker through volatile fields.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Podcast38344_PlaylistManager extends IntentService {
	/**
	 * Used for storing and retrieving instances' states from preferences.
	 */
	private static final String PREFERENCES = "com.callara.Podcast38344.PlaylistManager";

	/**
	 * Preference key under which setStatus stores the status as its enum name.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Actions of incoming intents and outgoing broadcasts both start with this prefix, e.g.
	 * ACTION_PREFIX + "broadcast.ERROR" for errors.
	 */
	private static final String ACTION_PREFIX = "com.callara.Podcast38344.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST = "broadcast";
	/**
	 * Every extra key is this prefix plus a name such as "FILENAME", "STATUS" or "PLAYLIST_ID".
	 */
	private static final String PREFIX_PLAYLIST_MANAGER_EXTRA = "com.callara.PlaylistManager.extra.";

	/**
	 * The playlist last loaded or expanded; used by the expand and save actions.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Replaced by each load and save; onDestroy and onStartCommand read it from the main thread to
	 * cancel, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
	 * into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	/*
	 * Factory and helper methods.
	 */

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 switches off the age check in loadPlaylist, so this intent accepts a
		// saved playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38344_PlaylistManager.class);
		intent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "FILENAME", filename);
		intent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING) ? true : false);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding counts as loading
		return ((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true
				: false);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true
				: false);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored strings come from enum names, so
	 * valueOf maps them back to constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String DEFAULT_VALUE = PlaylistStatus.UNKNOWN.name();

		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, DEFAULT_VALUE));
		}

		return status;
	}

	// Prefix of the actions and broadcasts of this service.
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// END Factory methods.

	public Podcast38344_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Podcast38344_PlaylistManager");
	}

	// Non-intent-handling methods

	/**
	 * Loads a Playlist from a file.
	 * 
	 * @return <code>null</code> if loading fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		// Returns null on cancel, failure, a stale file or a missing file, and the status then
		// tells which; a cancel without failure sets no status here.
		Playlist playlist = null;

		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// Take the current time before loading, which may take a while.
				long now = System.currentTimeMillis();

				// Blocks the worker thread until the file is read, failed or cancelled.
				this.playlistStore.load(this, filename);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000; with the
					// default max of 86,400,000 the playlist is FRESH, with a max of 5,000 it is
					// STALE. A negative age also counts as STALE unless the max is 0 or less.
					long ageMilliseconds = now - this.playlistStore.timestamp;

					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						playlist = this.playlistStore.getPlaylist(this);
						// FRESH is set even when getPlaylist returns null; the caller then
						// broadcasts PLAYLIST_NOT_LOADED with that status.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.hasFailed()) {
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

	/**
	 * A null playlist, a null or empty filename or an IOException each end in ERROR_SAVING plus an
	 * error broadcast carrying the filename, which may be null; success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistStore lets a cancel or onDestroy reach the store doing this save.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (saved == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new status once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	/**
	 * The STATUS extra is taken from the field, so callers must call setStatus before
	 * broadcasting.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST + ".ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		intent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "PLAYLIST_ID", playlistID);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + BROADCAST + ".PLAYLIST_SAVED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		intent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String pref, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set before
		// onHandleIntent needs it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the store is not marked cancelled and a running save is left to
		// finish; the builder is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
				// Signal to the load thread that it should stop.
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
			// Signal to the expand thread that it should stop.
			this.playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	// END Non-intent-handling methods

	/**
	 * The IntentService calls this method from the default worker thread with the
	 * intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so an empty filename moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						PREFIX_PLAYLIST_MANAGER_EXTRA + "FILENAME");
				// Without the extra the max age is 86,400,000 ms (24 hours); createLoadIntent
				// always sets 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(PREFIX_PLAYLIST_MANAGER_EXTRA
						+ "MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as a cancel arrived is dropped and CANCELLED_LOADING is
					// broadcast.
					if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled())
							|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(ACTION_PREFIX + BROADCAST + ".PLAYLIST_LOADED");
							finishedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Kept in a static field so receivers of the broadcast can read it.
							currentPlaylist = playlist;
							finishedIntent
									.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "FILENAME",
											filename);
							finishedIntent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}
					} else {
						// The STATUS extra says why no playlist came back: STALE, NOT_FOUND or
						// ERROR_LOADING, or FRESH when the loader gave a null playlist.
						Intent finishedIntent = new Intent();
						finishedIntent
								.setAction(ACTION_PREFIX + BROADCAST + ".PLAYLIST_NOT_LOADED");
						finishedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						finishedIntent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "STATUS",
								this.status.name());
						finishedIntent.putExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "FILENAME",
								filename);
						broadcastManager.sendBroadcast(finishedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_PREFIX.concat("action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the playlist stored by an earlier load, expand or setCurrentPlaylist;
				// with none it goes to ERROR_EXPANDING.
				final Playlist playlist = Podcast38344_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					int filesResID = intent.getIntExtra(PREFIX_PLAYLIST_MANAGER_EXTRA + "FILES_RES_ID",
							0);
					int titlesResID = intent.getIntExtra(
							PREFIX_PLAYLIST_MANAGER_EXTRA + "TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra(PREFIX_PLAYLIST_MANAGER_EXTRA
							+ "DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra(PREFIX_PLAYLIST_MANAGER_EXTRA
							+ "TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra(PREFIX_PLAYLIST_MANAGER_EXTRA
							+ "FILENAME");
					// A null filename passes this test, so the save flag then comes from the
					// extra, and savePlaylist rejects the null name with ERROR_SAVING.
					boolean save = ("".equals(filename) == false) ? intent.getBooleanExtra(
							PREFIX_PLAYLIST_MANAGER_EXTRA + "SAVE_AFTER_EXPANDING",
							false) : false;

					Playlist expandedPlaylist = null;
					// A cancel received before building starts ends the expand here, with no
					// builder created.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
									playlist.title);
							if (this.playlistBuilder != null) {
								// The four arrays go to addTracks as parallel lists of files,
								// titles, descriptions and track types.
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources
										.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								Playlist.PlaylistBuilder builder = this.playlistBuilder;
								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel during building takes precedence over any result the builder
					// returned.
					if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent finishedIntent = new Intent();
							finishedIntent
									.setAction(ACTION_PREFIX + BROADCAST + ".PLAYLIST_EXPANDED");
							finishedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// reading it find the expanded playlist.
							currentPlaylist = expandedPlaylist;
							finishedIntent.putExtra(
									PREFIX_PLAYLIST_MANAGER_EXTRA + "PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(finishedIntent);
						}

						// Saving comes after the expanded broadcast; savePlaylist moves the status
						// on to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_PREFIX.concat("action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Podcast38344_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(PREFIX_PLAYLIST_MANAGER_EXTRA
						+ "FILENAME");
				// Saves currentPlaylist as it is when this intent is handled, not when it was
				// sent.
				savePlaylist(playlist, filename);
			} else if (ACTION_PREFIX.concat("action.CANCEL").equals(action)) {
				// This is handled by onStartCommand(), which then calls
				// stopSelf() and thus ends this service.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
		// effect even while the worker is busy with an earlier intent.
		if (intent != null) {
			if (ACTION_PREFIX.concat("action.CANCEL").equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					// Signal to the load thread that it should stop.
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistBuilder != null) {
					// Signal to the expand thread that it should stop.
					this.playlistBuilder.cancel();
				}
				// Always stop the service if a cancel intent has been received.
				stopSelf();
			}
		}

		// The superclass queues every intent, a cancel included, for onHandleIntent on the worker
		// thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
