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
 * PlaylistManager is an IntentService that loads/expands/saves a playlist.
 * It reports the results back via local broadcasts and keeps its current
 * status in SharedPreferences.
 */
public class Podcast38369_PlaylistManager extends IntentService {
	
	// Extended data passed in to the actions of this Service:
	private static final String EXTRA_FILENAME = 
			"com.callara.PlaylistManager.extra.FILENAME";
	/**
	 * Defaults to one day in onHandleIntent when absent; 0 or less skips the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras default to 0 when absent; EXPAND passes them straight to
	 * Resources.getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = 
			"com.callara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.callara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Other extended data, used in broadcasts and when expanding.
	private static final String EXTRA_STATUS = 
			"com.callara.PlaylistManager.extra.STATUS";
	/**
	 * In LOADED and EXPANDED broadcasts this carries the new playlist's id; in ERROR broadcasts,
	 * the id of the playlist the failed task worked on.
	 */
	private static final String EXTRA_PLAYLIST_ID = 
			"com.callara.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is not empty; savePlaylist still rejects a null filename.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// PlaylistManager reports its results via one of these broadcast actions.
	public static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";

	// Actions for PlaylistManager intents: 
	//  ACTION_LOAD loads a playlist from a file.
	//  ACTION_EXPAND expands the shared playlist with tracks from resource arrays.
	//  ACTION_SAVE saves the shared playlist to a file.
	//  ACTION_CANCEL cancels any task in the works.
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";	
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
	/**
	 * Set from onStartCommand on the caller's thread while onHandleIntent runs on the worker
	 * thread, hence volatile; once set it is never cleared, so every later LOAD and EXPAND on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy to cancel it; volatile
	 * so those see the current instance.
	 */
	private volatile Playlist.PlaylistLoader loader;			
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept after a task ends, so a later LOAD can still see an old cancelled builder and report
	 * CANCELLED_LOADING.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// The playlist last loaded or expanded; it is shared through this static
	//  field instead of being put into an Intent.
	static private Playlist sharedPlaylist;

	/**
	 * Creates the Intent that makes PlaylistManager load the playlist 
	 * stored in the given file.
	 * 
	 * @param context context used to create the Intent
	 * @param playlistFilename file to load
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// Create the intent to start PlaylistManager:
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast38369_PlaylistManager.class);
		// Leaving the max-age extra out would give the one-day default instead of no check.
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // A max age of 0 skips the freshness check.
		return i;
	}

	/**
	 * Loads the playlist from the file given by filename.
	 * 
	 * @param filename			file containing the playlist
	 * @param maxAgeMillisecs	max age of the loaded data; if 0 or less, 
	 * 	the age is not checked
	 * @return  the loaded playlist, if successfully loaded; null if playlist not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed: nothing to return
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Taken before read() so the time spent reading doesn't count toward the age;
					// a negative age (file dated in the future) fails the check unless the check
					// is off.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs) {
						p = loader.getPlaylist(this);
						// Only this branch returns a playlist; every other outcome returns null
						// with the reason left in status, which the NOT_LOADED broadcast then
						// reports.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						// older than maxAgeMillisecs
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is a status, not an error broadcast; the caller sends NOT_LOADED
				// with this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Query the current status of PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN until the service first calls setStatus, or when the preferences hold no STATUS
		// key.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the SharedPreferences of this Service:
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.callara.Podcast38369.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a current
			// constant name, so renaming a PlaylistStatus constant breaks reading an older stored
			// value.
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return Prefix used for the broadcasts and actions of this PlaylistManager.
	 */
	public static String getActionPrefix() {
		// Must match on both sides; broadcast receivers filter on these action strings.
		return "com.callara.Podcast38369" + ".PlaylistManager.";
	}
	
	/**
	 * @param p playlist to share
	 */
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	/**
	 * @return the shared playlist, or null if there is none
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	public Podcast38369_PlaylistManager() {
		// The name is used for the worker thread; intents are handled one at a time on it.
		super("Podcast38369_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		boolean expandedAndSave = false;
		
		// Guards against a null Intent, which IntentService can pass when the process is
		// restarted.
		if (intent == null)
			return;
		
		// Get the extended data in the Intent:
		String action = intent.getAction(),
				filename = intent.getStringExtra(EXTRA_FILENAME);
		// Default of one day: 24 × 60 × 60 × 1000 = 86400000 ms.
		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
				86400000L); // one day
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
		// Resource arrays used when expanding:
		String[] fileNames = null, titles = null, descriptions = null;
		String trackTypes[] = null;

		Playlist p, expandedPlaylist = null;
		Resources r;
		Intent playlistIntent;

		// -----------------------------------------------------------
		// 1. ACTION_LOAD: Load the playlist from the given file.
		if (ACTION_LOAD.equals(action)) {
			// Set status to loading:
			setStatus(PlaylistStatus.LOADING);
			
			// Without a filename there's nothing to load:
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Runs synchronously; the cancel checks below see flags that onStartCommand set
			// meanwhile.
			p = loadPlaylist(filename, maxAgeMillisecs);
			
			// If the task has been cancelled, broadcast an error instead of the playlist.
			if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				// A cancel wins over a successful load: the playlist is dropped and not shared.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Share the loaded playlist and broadcast its id:
			if (p != null) {
				if (p != null) {
					playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Shared through a static field before the broadcast is sent, so receivers can
					// fetch it with getSharedPlaylist.
					sharedPlaylist = p;
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(playlistIntent);
				}
			} else {
				// Broadcast that the playlist wasn't loaded, with the current status:
				playlistIntent = new Intent();
				playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_STATUS, status.name());
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistIntent);
			}
			return;			
		} // end of LOAD ACTION
		
		// -----------------------------------------------------------
		// 2. ACTION_EXPAND: Expand the shared playlist, 
		//  i.e. add new tracks to the playlist. 
		else if (ACTION_EXPAND.equals(action)) {
			// Set status to expanding:
			setStatus(PlaylistStatus.EXPANDING);
			
			// Test if the shared playlist has been already loaded.
			p = getSharedPlaylist();
			if (p != null) {
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				expandedAndSave = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
				// If the task has been cancelled, don't expand the playlist.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null && (r = getResources()) != null) {
					expander = new Playlist.PlaylistBuilder(p.id, p.title);
					if (expander != null) {
						// getStringArray throws Resources.NotFoundException for an id of 0 or an
						// unknown id, which ends the task with the status left at EXPANDING.
						fileNames = r.getStringArray(filesResId);
						titles = r.getStringArray(titlesResId);
						descriptions = r.getStringArray(descriptionsResId);
						trackTypes = r.getStringArray(trackTypesResId);
						// Copy the playlist's settings to the builder, add the tracks
						//  and build the expanded playlist:
						expander.shuffleMode = p.shuffleMode;
						expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
					}
				} 
				// If the builder has been cancelled, broadcast an error instead of the playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}
				// Share the expanded playlist and broadcast its id:
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the old playlist p, not expandedPlaylist, and runs before
					// sharedPlaylist is replaced.
					AudioService.onPlaylistExpanded(p);
					if (expandedPlaylist != null) {
						playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the shared playlist before broadcasting, so receivers read the
						// expanded one.
						sharedPlaylist = expandedPlaylist;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(playlistIntent);
					}
					// If EXTRA_SAVE_AFTER_EXPANDING is set to true, then save the expanded playlist
					//  after it's done expanding.
					if (expandedAndSave)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, p.id);
				}
				return;
			}
			// No shared playlist to expand:
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		} // end of EXPAND ACTION
		
		// -----------------------------------------------------------
		// 3. ACTION_SAVE: Save the current playlist (after being loaded). 
		else if (ACTION_SAVE.equals(action)) {
			// Set status to saving:  
			setStatus(PlaylistStatus.SAVING);
			p = getSharedPlaylist();
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null shared playlist or filename ends with ERROR_SAVING and an error broadcast.
			savePlaylist(p, filename);
		} // end of SAVE ACTION		
		
		// -----------------------------------------------------------
		// 4. ACTION_CANCEL: handled in onStartCommand.
		else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; the flags were already set when the intent arrived.
			;
		} // end of CANCEL ACTION
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, unlike onHandleIntent, which would only
		// see CANCEL after the running task finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set a flag to cancel the following operations:
			cancelled = true;
			// Cancel the loader and the builder, if any:
			if (loader != null) {
				// Sets the loader's state directly; loader.isCancelled() then reports it.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop the service:
			stopSelf();
		}
		// Still queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Error if no playlist to save or no filename specified:
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set status to saving:
		setStatus(PlaylistStatus.SAVING);
		// Save the playlist:
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) { 
			return;
		}
		try {
			loader.save(this, filename);
			// Set status to saved:
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted as well as held in the field so the static is* queries can read it from other
		// components.
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent playlistIntent = new Intent();
		playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(playlistIntent);
	}
	
	/**
	 * Saves a status in SharedPreferences, so that it can be 
	 * read/queried at any time, in contrast to Intent messages that 
	 * are only broadcast.
	 *  
	 * @param key preference key
	 * @param status status to store
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.callara.Podcast38369.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns; this runs on the worker thread, where blocking does not stall the UI.
				editor.commit();
			}
		}
	}
		
	/**
	 * Sends a local broadcast indicating there's an error.
	 * The error reason is the current value of the status variable.
	 * 
	 * @param filename file to load, or file to save to
	 * @param oldPlaylistId id of the playlist concerned, if any
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set status before calling, since that is the only reason the broadcast
		// carries.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	

	/**
	 * Query the status of PlaylistManager for the EXPANDING state.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Query the status of PlaylistManager for a LOADING or an EXPANDING state.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading too.
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Query the status of PlaylistManager for a SAVING or an EXPANDING state.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Cancels unfinished work of the loader (unless saving) and of the builder.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The builder is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
}
