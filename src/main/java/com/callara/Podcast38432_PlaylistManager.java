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
 * IntentService that loads, expands and saves playlists on one worker thread, one Intent at a
 * time. Its status is mirrored into SharedPreferences so UI code can poll progress without binding
 * to the service.
 */
public class Podcast38432_PlaylistManager extends IntentService {
	public Podcast38432_PlaylistManager() {
		super("Podcast38432_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to load a Playlist using PlaylistManager
	 * 
	 * @param context the Context in which the Intent will be used
	 * @param filename the filename of the Playlist to load
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit Intent bound to this class, so only this service receives the LOAD action.
		Intent intent = new Intent(Podcast38432_PlaylistManager.ACTION_LOAD, null, context, Podcast38432_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads, initializes, and verifies a Playlist from a text file. If the
	 * optional max age value is greater than 0, any existing Playlists older
	 * than that many milliseconds are considered stale. If there is no stored
	 * Playlist file yet, or the existing Playlist is empty or isInvalid (as 
	 * determined by the PlaylistLoader), or it is stale, returns null. Leaves
	 * the status and PlaylistLoader in instance variables.
	 * 
	 * @param filename the filename of the text file containing the Playlist to load
	 * @param maxAgeSecs the max age of any stored playlists in milliseconds
	 * @return the Playlist object loaded and verified,
	 * or null if there wasn't one, it is empty or isInvalid, or it is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeSecs) {
		Playlist playlist = null;
		// A new loader is made for each load and kept in a field so that onStartCommand and
		// onDestroy can mark it CANCELLED from another thread.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) return playlist;
		PlaylistStatus savedStatus;
		try {
			// The time is taken before the file is read, so age is measured from the start of the
			// load.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				// The age is measured against the stored timestamp. Example: with a max age of
				// 86400000 and a file saved 90000000 ms ago, deltaT exceeds the limit, so the
				// playlist is STALE.
				long deltaT = now - playlistStore.timestamp;
				// A max age of 0 or less accepts any age. A negative deltaT means a timestamp in
				// the future, which counts as stale.
				if (maxAgeSecs <= 0 || (deltaT >= 0 && deltaT <= maxAgeSecs)) {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				} else setStatus(PlaylistStatus.STALE);
			}
			// An empty or invalid store sets no status here, so the status stays whatever the
			// caller set before, LOADING when called from onHandleIntent.
			return playlist;
		} catch (FileNotFoundException fnfe) { savedStatus = PlaylistStatus.NOT_FOUND; }
		catch (IOException ioe) { ioe.printStackTrace(); savedStatus = PlaylistStatus.ERROR_LOADING; }
		// Reached only when an exception was caught. Both kinds still return null.
		setStatus(savedStatus);
		return playlist;
	}
	
	/**
	 * This returns the status that is saved in the preferences, which is not the
	 * same as the status instance variable, which only stores the PlaylistManager's
	 * state locally. This static method saves UI callers from having to bind to
	 * PlaylistManager to find out where it is in building a playlist.
	 * @param context context for caller
	 * @return the PlaylistStatus of any previously running instance
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.callara.Podcast38432.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) return status;
		// The contains check makes a missing key yield UNKNOWN.
		if (prefs.contains(KEY_STATUS)) status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * @return the prefix shared by the action strings of this service
	 */
	public static String getActionPrefix() { return "com.callara.Podcast38432.PlaylistManager."; }
	
	/** 
	 * This static method defines a package-private setter for the static
	 * variable loadedPlaylist for any calling context that needs to store 
	 * a playlist logically even if PlaylistManager doesn't persist it.
	 * @param playlist a playlist to store
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Saves an existing Playlist to a text file.
	 * 
	 * @param playlist the Playlist to save to a text file.
	 * @param filename the filename of the text file the save playlist will be written
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as a save error without
		// touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) return;
		// UNKNOWN stays only if the write succeeded. The catch below switches it to ERROR_SAVING,
		// which is then broadcast after the try.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		try {
			playlistStore.save(this, filename);
			newStatus = PlaylistStatus.SAVED;
			setStatus(newStatus);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			newStatus = PlaylistStatus.ERROR_SAVING;
		}
		if (newStatus == PlaylistStatus.ERROR_SAVING) {
			setStatus(newStatus);
			broadcastError(filename, (String)null);
		}
	}
	
	/**
	 * Updates the PlaylistStatus state variable locally and saves it in the
	 * preferences. No method should ever set the PlaylistStatus state variable
	 * other than this one.
	 * 
	 * @param newStatus the new value to set status with
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// This is the only writer of status. It keeps the field and the stored preference in step,
		// so both static readers and broadcasts report the same value.
		status = newStatus;
		saveStatusPref(KEY_STATUS, status);
	}
	
	/**
	 * Tells local receivers which file was written.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);  
	}
	
	/**
	 * Saves the status of this PlaylistManager instance in the SharedPreferences
	 * to indicate status if Activity is closed, orientation changes, etc.
	 * 
	 * @param key the key identifying which field in the Pref file to update
	 * @param value the value to update it with
	 */
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.callara.Podcast38432.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		prefsEditor.putString(key, value.name());
		// commit writes synchronously, so a status read right after returns (for example on an
		// orientation change) already sees the new value.
		prefsEditor.commit();
	}
	
	/**
	 * Either argument may be null and is then left out. The current status is always included, so
	 * receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);  
	}
	
	/** 
	 * This static method defines a package-private getter for the static variable
	 * loadedPlaylist for any calling context that needs to retrieve a playlist
	 * stored logically, even if PlaylistManager doesn't persist it.
	 *
	 * @return the last playlist stored, loaded or expanded
	 */
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	/**
	 * Reads only the stored status, so it reflects the last instance that wrote it, even one no
	 * longer running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * UI thread calls this to see if any instance of PlaylistManager is still 
	 * loading or expanding. Only uses the state stored in SharedPreferences.
	 * @param context context for caller
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) ||
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a save or an expansion is in progress, judged from the stored status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || 
			   (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Called by the system when the service is first created. Do not call this method directly. 
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers depend on this, so no broadcast can be sent before onCreate has
		// run.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.
	 */
	@Override
	public void onDestroy() {
		// cancel a busy loader unless this instance is saving
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
			(playlistStore.isLoading() || playlistStore.isSaving())
		   ) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// cancel playlistBuilder if it is building or paused
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time. It handles the LOAD, EXPAND and
	 * SAVE actions and reports results through local broadcasts.
	 * 
	 * @param intent Input
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before validation, so pollers see the service as busy as soon as the request
			// starts.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String)null);
				return;
			}
			Playlist playlist = null;
			playlist = loadPlaylist(filename, maxAgeSecs);
			// An empty store is handled like a cancellation and reported as CANCELLED_LOADING, not
			// as NOT_LOADED.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled() ) ||
				(playlistBuilder != null && playlistBuilder.isCancelled())
			   ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String)null);
				return;
			}
			// A null result covers not found, stale, invalid and I/O errors. Receivers read the
			// status extra to tell these apart.
			if (playlist != null) broadcastFresh(filename, playlist);
			else broadcastNotLoaded(filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist held in the static field, set by an earlier load or
			// by setLoadedPlaylist.
			final Playlist playlist = getLoadedPlaylist();
			String playlistId = null;
			Playlist freshPlaylist = null;
			int episodesRes = 0, titlesRes = 0, descriptionsRes = 0, typesRes = 0;
			String filename = "";
			boolean autoSave = false;
			PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
			if (playlist != null) {
				playlistId = playlist.id;
				// Missing resource id extras default to 0.
				episodesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Auto-save needs both the flag and a filename that is not empty. A null filename
				// passes this test, but savePlaylist rejects it.
				autoSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return; 
			}
			// if already cancelled, return without trying to expand
			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlist.id);
				return; 
			}
			if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (playlistBuilder != null) {
						String[] episodeFiles = resources.getStringArray(episodesRes);
						String[] episodeTitles = resources.getStringArray(titlesRes);
						String[] episodeDescriptions = resources.getStringArray(descriptionsRes);
						String[] episodeTypes = resources.getStringArray(typesRes);
						// The builder takes the folder from the loaded playlist, so the expanded
						// result keeps it.
						playlistBuilder.folder = playlist.folder;
						freshPlaylist = playlistBuilder.
								addTracks(episodeFiles, episodeTitles, episodeDescriptions, episodeTypes).
								build();
					}
				}
			}
			// if cancelled while expanding playlist, return w status cancelled and no Playlist to save
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, playlist.id);
				return; 
			}
			if (freshPlaylist != null) {
				savedStatus = PlaylistStatus.EXPANDED;
				// Status becomes EXPANDED before any auto-save, which then moves it on to SAVING
				// and then SAVED or ERROR_SAVING.
				setStatus(savedStatus);
				AudioService.onPlaylistExpanded(playlist);
				broadcastExpanded(freshPlaylist);
			} else { 
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlist.id);
				return;
			}
			// save the expanded playlist when requested
			if (autoSave) savePlaylist(freshPlaylist, filename);
		} else if (ACTION_SAVE.equals(action)) {
			// Set here as well, so pollers see SAVING before savePlaylist runs its own checks.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	private void broadcastFresh(String filename, Playlist playlist) {
		if (playlist == null) return;
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The static field is set before sending, so receivers that call getLoadedPlaylist get
		// this playlist.
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);		
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist == null) return;
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces the loaded playlist with the expanded one before receivers are notified.
		loadedPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcast);		
	}

	/**
	 * The status extra carries the reason: NOT_FOUND, STALE, ERROR_LOADING, or the unchanged
	 * LOADING for an empty or invalid file.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Runs on the main thread before the Intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// by setting cancelled flag, we tell onHandleIntent to stop
				cancelled = true;
				// if loading or saving playlist, tell playlistLoader to stop
				if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// if building or expanding playlist, tell playlist builder to stop
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}
		// The CANCEL Intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/** Actions handled by this service */
	public static final String ACTION_LOAD = "com.callara.Podcast38432.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.callara.Podcast38432.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.callara.Podcast38432.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.callara.Podcast38432.PlaylistManager.action.CANCEL";
	
	/** Broadcast actions sent when operations finish */
	public static final String ACTION_PLAYLIST_LOADED = "com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.callara.Podcast38432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "com.callara.Podcast38432.PlaylistManager.broadcast.ERROR";
	
	/** Intent extras used by the actions and broadcasts */
	public static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
			
	/** 
	 * This attribute allows the Playlist broadcast by this IntentService to persist  
	 * after the intent returns, for the UI to access.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * The volatile fields are written on the worker thread and read or changed from the main
	 * thread in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	/** Current status of this instance; also saved in the preferences */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/** Sends the broadcasts of this service within the app */
	private LocalBroadcastManager broadcaster;
	/** Preference key for the saved status */
	private static final String KEY_STATUS = "STATUS";
	/** Set when a CANCEL intent arrives */
	private volatile boolean cancelled = false;
}
