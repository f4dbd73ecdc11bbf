package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//
// Loads saved playlist files if the desired file is available and
// not stale based on the specified max age. On request, expands
// the individual arrays specified by the supplied resource ids into playlist items,
// and saves playlists to file storage.
//
// Uses a single working thread for processing and an Intent queue to keep track of
// pending requests. The work is done in onHandleIntent which is called on the worker thread.
//
// Broadcasts activity using the following types of Intent objects:
//
// com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_LOADED - loaded a saved playlist object
// com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED - failed to load a saved playlist object
// com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_SAVED - saved a playlist to file storage
// com.callara.Podcast38435.PlaylistManager.broadcast.PLAYLIST_EXPANDED - created a playlist object
// com.callara.Podcast38435.PlaylistManager.broadcast.ERROR - a request failed or was cancelled
//
// Loading or expansion can be cancelled with the cancel action.
//
public class Podcast38435_PlaylistManager extends IntentService
{
	// set when playlist is successfully loaded or expanded
	private static Playlist currentPlaylist = null;

	// broadcast actions
	private static final String ACTION_PREFIX = 
		"com.callara.Podcast38435.PlaylistManager.";
	private static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";
	public static final String PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ERROR = 
		BROADCAST_PREFIX + "ERROR";

	// actions that can be performed by this intent service
	public static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";

	// extra data keys for intents
	private static final String EXTRA_PREFIX = 
		"com.callara.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	// preferences and persistent state
	private static final String SHARED_PREFERENCES_NAME = "com.callara.Podcast38435.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// sends broadcasts within the app
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	// status of the most recent job
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// set when cancel intent is received
	private volatile boolean cancelled;

	// loads or saves a playlist file
	private volatile Playlist.PlaylistLoader playlistFile;

	// expand any playlist, but just 1 at a time
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Podcast38435_PlaylistManager() {
		super("Podcast38435_PlaylistManager");
	}

	// intent to load this playlist file regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast38435_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is loaded however old
		// it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	// return the status of the most recent job request
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
			SHARED_PREFERENCES_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(
			preferences.getString(PREF_STATUS,
			PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	// action prefix for intent action comparisons
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// get the current "active" playlist object
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// expose a reference to the best current playlist available
	static void setCurrentPlaylist(Playlist candidate) {
		currentPlaylist = candidate;
	}

	// check if service is busy expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works from callers that
		// hold no reference to the running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// check if service is busy loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
			status == PlaylistStatus.EXPANDING;
	}

	// check if service is busy saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel loading and expansion when service is shut down
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || 
			playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist expandedPlaylist;
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day, while createLoadIntent passes 0 to
				// disable the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is still reported as an error.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcasting also makes this playlist the current one.
						if (playlist != null)
							broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status set inside loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING)
						// travels with this broadcast.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// must have a source playlist to expand
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					// Captured before the work starts so error broadcasts can name the source.
					String sourcePlaylistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, which passes this check; savePlaylist then
					// rejects it and broadcasts an error.
					boolean saveAfterExpanding = !"".equals(filename) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// a cancel request may have set this true
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							// load array data from resources
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (playlistExpander != null) {
									// A missing resource id arrives as 0, and getStringArray
									// throws for an id that does not exist.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Metadata is copied from the source, so the expanded playlist
									// keeps the same id, name and details with only the items
									// added.
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.category = sourcePlaylist.category;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.language = sourcePlaylist.language;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								} else {
									expandedPlaylist = null;
								}
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					}
					// Checked after build so a cancel during addItems wins over a result that was
					// produced anyway.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null)
							broadcastPlaylistExpanded(expandedPlaylist);
						// Saving runs after the expanded broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel loading or expansion on a cancel request
		if (intent != null) {
			String action = intent.getAction();
			// Handled here, not in onHandleIntent, because queued intents would only reach the
			// worker after the job being cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// A cancel intent is still passed to super below and queued, but onHandleIntent
				// ignores that action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// load a saved playlist file if it is not too old
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		try {
			if (playlistFile != null) {
				// check file age only if value is greater than 0
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// skip if the loader was cancelled or failed
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				} else {
					// A negative value means the timestamp is in the future; that counts as stale
					// unless the age check is off.
					long millisSinceInstall = now - playlistFile.timestamp;
					// ignore age if max age is 0 or less
					if (maxAgeMillis <= 0 || (millisSinceInstall >= 0 && millisSinceInstall <= maxAgeMillis)) {
						// The status is FRESH even if load returns null; the caller then
						// broadcasts PLAYLIST_NOT_LOADED.
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(result);
					} else {
						// file has expired
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean nullOrEmpty = playlist == null || filename == null || "".equals(filename);
		if (!nullOrEmpty) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this saver.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// Playlist is null or filename is null or empty String
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
			SHARED_PREFERENCES_NAME, 
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	// update and save status
	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts; the preference serves the static isX checks.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PLAYLIST_LOADED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get this playlist.
		Podcast38435_PlaylistManager.setCurrentPlaylist(playlist);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PLAYLIST_NOT_LOADED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(PLAYLIST_EXPANDED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		Podcast38435_PlaylistManager.setCurrentPlaylist(playlist);
		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(responseIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, status.name());
		// filename and playlist id are optional
		if (filename != null)
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(responseIntent);
	}
}
