package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background and
 * reports the results through local broadcasts. The current status is also
 * kept in the shared preferences.
 */
public class Podcast38376_PlaylistManager extends IntentService {

	/**
	 * Intent action for loading a playlist file.
	 */
	private static final String ACTION_LOAD = "com.callara.Podcast38376.PlaylistManager.action.LOAD";

	/**
	 * Intent action for saving the current playlist to a file.
	 */
	private static final String ACTION_SAVE = "com.callara.Podcast38376.PlaylistManager.action.SAVE";

	/** Local broadcast for when a playlist is loaded. */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		getPrefsPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Local broadcast for when a playlist was not loaded. */
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefsPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Local broadcast for when a playlist is saved. */
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		getPrefsPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Parameters for the load action. */

	/**
	 * Parameter of a load action specifying the file name of the playlist to load.
	 */
	private static final String EXTRA_FILENAME =
		"com.callara.PlaylistManager.extra.FILENAME";

	/**
	 * Parameter of a load action specifying the maximum age of a playlist
	 * in milliseconds before it is considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Parameters for the broadcast actions. */
	private static final String EXTRA_PLAYLIST_ID =
			"com.callara.PlaylistManager.extra.PLAYLIST_ID";

	/** Local broadcast for an error. */
	private static final String ACTION_BROADCAST_ERROR =
			getPrefsPrefix() + "broadcast.ERROR";

	/** Intent action for adding tracks from resource arrays to the current playlist. */
	private static final String ACTION_EXPAND =
			getPrefsPrefix() + "action.EXPAND";

	/**
	 * Sent after an expansion succeeds. It carries only the playlist ID, not a file name.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			getPrefsPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /* These parameters are used by ACTION_EXPAND: */

	/** The resource IDs of the arrays containing the tracks to add. */
	private static final String EXTRA_FILES_RES_ID =
			"com.callara.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID =
					"com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TITLES_RES_ID =
					"com.callara.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID =
					"com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Whether to save the playlist after expanding. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING_BOOL =
			"com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Cancel an in progress action. */
	private static final String ACTION_CANCEL =
			getPrefsPrefix() + "action.CANCEL";

	/**
	 * Status of the playlist manager, for instance, if a loaded playlist was fresh,
	 * stale or not found.
	 */
	private static final String EXTRA_STATUS =
			"com.callara.PlaylistManager.extra.STATUS";

	/** Returns the prefix of the actions of this service. */
	static public String getPrefsPrefix() {
		// Every action and broadcast built from this prefix changes if it is edited. ACTION_LOAD
		// and ACTION_SAVE are literals that happen to begin with the same text, so they must be
		// kept in step by hand.
		return "com.callara.Podcast38376.PlaylistManager.";
	}

	/** Shared preferences key indicating the status of the playlist manager. */
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Returns an intent for loading the playlist.
	 * @param context The context to use when creating the intent.
	 * @param fileName The file name of the playlist.
	 * @return The intent that when started will load the playlist in the specified file name.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The intent names this service class explicitly, so it is delivered only to this service.
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
					Podcast38376_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// Also specify that the target maximium age is 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/** The broadcast manager that is used to send intents. */
	private LocalBroadcastManager localBroadcastManager;

	/** The playlist that was last loaded or expanded. */
	private static Playlist currentPlaylist;

	/** Whether the long running operation has been cancelled or not. */
	private volatile boolean cancelled;

	/** For cancelling the loader. */
	private volatile Playlist.PlaylistLoader loader;

	/** For cancelling the builder. */
	private volatile Playlist.PlaylistBuilder builder;

	/** The current status of this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates a new Podcast38376_PlaylistManager instance.
	 */
	public Podcast38376_PlaylistManager() {
		super("Podcast38376_PlaylistManager");
	}

	/**
	 * This reads the stored status, so it also reflects work started by an earlier instance of the
	 * service.
	 */
	static boolean isExpanding(android.content.ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	/**
	 * Loads the playlist in the specified file.
	 * @param filename The file name of the playlist.
	 * @param maxAgeMillisecs The maximum age of the playlist; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the computed
				// age.
				final long beforeTimeMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A playlist is built only while the loader is neither cancelled nor failed. In any
				// other state null is returned, and a failed loader sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// For example, with a one-day limit of 86,400,000 ms, a file stamped two hours
					// before the load has an age of 7,200,000 and is fresh. A timestamp in the
					// future gives a negative age and counts as stale, unless the limit is 0 or
					// less.
					final long ageInMillisecs = beforeTimeMillisecs - this.loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((ageInMillisecs >= 0) && (ageInMillisecs <= maxAgeMillisecs))) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as a load error, so
				// listeners can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the current status from the shared preferences of the specified context.
	 * To see the updated status, repeat this method call.
	 * @param context
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus prefsStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
			context.getSharedPreferences("com.callara.Podcast38376.PlaylistManager", MODE_PRIVATE);
		// Without a stored key, the result is UNKNOWN.
		if ((prefs != null) && prefs.contains(SHARED_PREFS_STATUS)) {
			final String statusString = prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			prefsStatus = PlaylistStatus.valueOf(statusString);
		}
		return prefsStatus;
	}

	/**
	 * Sets the static reference of the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast38376_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the specified file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		boolean done = false;

		// A null playlist, or a null or empty file name, skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlistToSave != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, so onDestroy and the cancel handling see the
			// save in progress.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				done = true;

				broadcastSaved(fileName);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// This is reached on any IOException and on rejected input, so every save ends with
		// exactly one broadcast.
		if (!done) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before storing, because broadcastError and the not-loaded broadcast
		// read this.status.
		this.status = status;
		storeStatus(SHARED_PREFS_STATUS, status);
	}

	/** Broadcasts that the playlist was saved. */
	private void broadcastSaved(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the status to the shared preferences.
	 * @param key
	 * @param status
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs =
				getSharedPreferences("com.callara.Podcast38376.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus from another
				// component sees the new value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	/** Broadcasts that an error occured. */
	private void broadcastError(String fileName, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Add a status parameter that corresponds to the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Returns the playlist that was last loaded or expanded. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Whether the stored status is loading or expanding. */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and busy, so callers of either check wait for an
		// expansion.
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	/** Whether the stored status is saving or expanding. */
	static boolean isBusy(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is never marked cancelled here, so a shutdown does not interrupt a write
		// in progress.
		if ((this.status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.builder != null) && (this.builder.isRunning() || this.builder.isPending()))
			this.builder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// If the extra is absent, the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000
				// ms, one day. createLoadIntent always passes 0 instead.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

				if ((fileName != null) && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result. A playlist loaded just before a
					// cancel is then reported as CANCELLED_LOADING and is not published.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null)
					{
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the playlist.
							Podcast38376_PlaylistManager.currentPlaylist = playlist;
							// Include the file name and playlist ID in the broadcast.
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add a status parameter that corresponds to the result of the load.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						// Include the file name.
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				String playlistID = null;
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot switch playlists partway through the expansion.
				final Playlist currentPlaylistCopy = currentPlaylist;
				if (currentPlaylistCopy != null) {
					playlistID = currentPlaylistCopy.id;
					// A missing resource ID defaults to 0. getStringArray then throws
					// Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding =
							(!"".equals(fileName) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_BOOL, false));
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						return;
					} else if ((currentPlaylistCopy != null)) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the ID and name of the current playlist, so the
							// expanded playlist replaces it under the same ID.
							this.builder = new Playlist.PlaylistBuilder(currentPlaylistCopy.id, currentPlaylistCopy.title);
							if (this.builder != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
		
								this.builder.imageUrl = currentPlaylistCopy.imageUrl;
								this.builder.language = currentPlaylistCopy.language;
								this.builder.description = currentPlaylistCopy.description;
								this.builder.author = currentPlaylistCopy.author;
								expandedPlaylist =
										this.builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder aborted from onStartCommand or onDestroy is reported as cancelled,
					// even if build returned a playlist.
					if ((this.builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// The pre-expansion copy is passed here, not expandedPlaylist.
							AudioService.onPlaylistExpanded(currentPlaylistCopy);
							
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Save the playlist.
								Podcast38376_PlaylistManager.currentPlaylist = expandedPlaylist;
								// Include the playlist ID in the broadcast.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// The save runs after the expanded broadcast, so its SAVED or
							// ERROR_SAVING status overwrites EXPANDED.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, fileName);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// This is working with currentPlaylist (getCurrentPlaylist()
				// value) that can be published in a broadcast.
				final Playlist currentPlaylistCopy = currentPlaylist;
				// The current playlist is saved. If none has been loaded or expanded, this ends
				// with ERROR_SAVING.
				savePlaylist(currentPlaylistCopy, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * onHandleIntent processes intents one at a time on a worker thread. A cancel handled there
	 * would wait behind the running job, so it is caught here on the main thread instead.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the specified intent is not null and contains the cancel action,
		// then cancel the command.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing shown resets this flag, so it stays set for the rest of this instance's
			// life.
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			// stopSelf leads to onDestroy, which also aborts the loader and builder.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
