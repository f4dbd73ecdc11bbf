/*
 * Background worker that loads, expands and saves a playlist, handling one queued intent at a time
 * and reporting each outcome as a local broadcast. Callers build intents with an action and
 * extras, for example through createLoadIntent. onHandleIntent sends each action to loadPlaylist,
 * to the expansion code or to savePlaylist, and a successful result is stored in the static
 * currentPlaylist. Every step records a PlaylistStatus through setStatus, which keeps it in a
 * field and also writes it to shared preferences so that the static isLoading-style queries can
 * read it from any context. A CANCEL intent is caught in onStartCommand, outside the queue, and
 * marks the running loader or expander as cancelled.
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

public class Podcast_1586779476_4a4b65a158_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Latest step recorded by setStatus. broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save. It is kept in a field so that onStartCommand and
	 * onDestroy, which run on the main thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the current expansion, kept so that onStartCommand and onDestroy can cancel it
	 * while onHandleIntent is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	private static final String LOAD = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.LOAD", 
			EXPAND = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.EXPAND", 
			SAVE = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.SAVE", 
			CANCEL = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.CANCEL";  
	
	private static final String PLAYLIST_LOADED = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_LOADED", 
			PLAYLIST_EXPANDED = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			PLAYLIST_SAVED = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_SAVED",
			ERROR = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.ERROR",
			PLAYLIST_NOT_LOADED = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Preferences file and key under which setStatus stores the status name; readStatus reads it
	 * back.
	 */
	private static final String PREFS_NAME = "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager",
			KEY_STATUS = "STATUS";
	
	/**
	 * Playlist shared by all callers in the process. A successful load or expansion replaces it,
	 * and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Extra keys, visible to callers in the package that build intents. They do not start with
	 * getPackagePrefix().
	 */
	static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS",
			EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME", 
			EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID", 
			EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID", 
			EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	
	public Podcast_1586779476_4a4b65a158_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast_1586779476_4a4b65a158_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// Start the loading of the playlist
		Intent intent = new Intent(LOAD, null, context, Podcast_1586779476_4a4b65a158_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// Load only if saved playlist is not older than n milliseconds
		// setting to zero always loads the saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load saved playlist
	 * 
	 * Returns null if load could not be performed
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load starts, so the age is measured from when loading
				// began.
				long now = System.currentTimeMillis();
				// load timestamp, saved options, and audioItems of saved playlist
				loader.load(this, filename);

				// A cancelled load sets no status here. onHandleIntent detects it through
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// not cancelled or running
					long age = now - loader.timestamp;

					// check if loaded playlist has not gotten too old
					if ((!(maxAge > 0)) || !((age < 0) || (age > maxAge))) {
						// copy saved options and audioItems into a playlist
						playlist = loader.getPlaylist(this);
						// Reached when maxAge is zero or negative, or when 0 <= age <= maxAge.
						// With the one-day default of 86,400,000 ms, a playlist saved 90,000,000
						// ms ago goes to STALE instead, and so does one whose timestamp lies in
						// the future, which gives a negative age.
						setStatus(PlaylistStatus.FRESH);

						// notify AudioService of loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist exists but too old
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				} else if (loader.hasFailed()) {
					// Failure reported by the loader itself rather than by an exception.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// couldn't find anything to load
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null covers stale, missing, failed and cancelled loads; the status field tells which one
		// happened.
		return playlist;
	}

	/**
	 * Save the given playlist to file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save 'playlist' to 'filename' in persistent storage
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null or empty target is reported without touching storage.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the loader exists. onDestroy checks this status and lets the
			// save finish instead of cancelling it.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// Current timestamp, playlist options, and playlist audioItems will be saved
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The value is also persisted so that readStatus in other components sees it. commit
		// writes synchronously on the calling thread.
		saveStatus(KEY_STATUS, status );
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until saveStatus has stored a value; after that it returns the stored enum
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (pref != null && pref.contains(KEY_STATUS)) {
			s = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}	
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
	    i.setAction(ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	i.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    // LocalBroadcastManager delivers only to receivers in this app process. broadcastManager
	    // is assigned in onCreate, so onCreate must have run first.
	    broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
	    i.setAction(PLAYLIST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * LOADING and EXPANDING both count as loading, because expansion also produces a new playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) ? true: false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) ? true: false;
	}

	/**
	 * This string matches the start of the action and broadcast names above, so receivers can
	 * build their filters from it.
	 */
	public static String getPackagePrefix() {
		return "com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {	// saving is always let finish 
			if (loader != null && (loader.isLoading() || loader.isSaving())) { // if running
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Expansion is cancelled whenever it is running or pending, even while a save is in
		// progress.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order. A CANCEL arriving here
		// has already been handled in onStartCommand.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// Set before loading so that isLoading reports true while the file is being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms (1000*60*60*24), which is one day.
				// createLoadIntent always passes 0, which accepts a saved playlist of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes precedence over a playlist that was still returned.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Current playlist is replaced by the playlist that was loaded
						Intent i = new Intent();
					    i.setAction(PLAYLIST_LOADED);
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    if (playlist != null) {
					    	currentPlaylist = playlist;
					    	i.putExtra(EXTRA_FILENAME, filename);
					    	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(i);
					    }
					} else {
						Intent i = new Intent();
					    i.setAction(PLAYLIST_NOT_LOADED);
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
					    // ERROR_LOADING, so receivers can tell why nothing was loaded.
					    i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				// EXPAND works on currentPlaylist, so a load or setCurrentPlaylist must have
				// supplied one first. Otherwise the result is ERROR_EXPANDING with neither a
				// filename nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if (playlist != null) {
					String id = playlist.id;
					// Each resource array id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveAs = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!"".equals(saveAs) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));			
					if (!cancelled) {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The builder keeps the current id and title. Only the tracks from
								// the resource arrays and the shuffle and repeat modes are added.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId),
											 titles = res.getStringArray(titlesResId),
											 desc = res.getStringArray(descRsId),
											 types = res.getStringArray(typesResId);
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;

									// Builds the new playlist from the four string arrays. A
									// cancel during this call is detected below through
									// expander.isCancelled().
									expanded = expander.addTracks(files, titles, desc, types).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					// A cancel before building was already reported above, so nothing more is sent.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent i = new Intent();
						    i.setAction(PLAYLIST_EXPANDED);
						    i.addCategory(Intent.CATEGORY_DEFAULT);
						    // The expanded playlist replaces the current one before the broadcast,
						    // so receivers that call getCurrentPlaylist get the new one.
						    currentPlaylist = expanded;
						    i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						    broadcastManager.sendBroadcast(i);
					    }
						// Saving happens after the expanded broadcast, so PLAYLIST_SAVED or ERROR
						// comes after PLAYLIST_EXPANDED.
						if (save) {
							savePlaylist(expanded, saveAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if (SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
		// which lets CANCEL reach work that is already in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// any ongoing loading operation is set to cancel
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// any ongoing expansion operation is set to cancel
					expander.cancel();
				}
				stopSelf();
			}
		}
        // Every intent, CANCEL included, is still queued by IntentService; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
