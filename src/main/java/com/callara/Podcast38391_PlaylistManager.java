/*
 * Runs playlist loading, expansion and saving one intent at a time on the IntentService worker
 * thread. Each phase is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, so other components can poll it through readStatus. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The loaded or expanded
 * playlist is kept in a static field, and EXPAND and SAVE act on whatever that field holds, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in
 * onStartCommand on the main thread, where it sets flags that the worker checks between steps.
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

public class Podcast38391_PlaylistManager extends IntentService {
	/**
	 * Holds the last value given to setStatus; broadcastError copies it into EXTRA_STATUS, so the
	 * status must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * replaces it for each load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by ACTION_CANCEL; LOAD checks it after loading, and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
	 * success.
	 */
	private static Playlist currentPlaylist;
	
	public final static String ACTION_LOAD = 
		"com.callara.Podcast38391.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = 
		"com.callara.Podcast38391.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = 
		"com.callara.Podcast38391.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = 
		"com.callara.Podcast38391.PlaylistManager.action.CANCEL";
	public final static String BROADCAST_PLAYLIST_LOADED = 
		"com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = 
		"com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = 
		"com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = 
		"com.callara.Podcast38391.PlaylistManager.broadcast.ERROR";
	public final static String EXTRA_FILENAME = 
		"com.callara.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = 
		"com.callara.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = 
		"com.callara.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = 
		"com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public final static String EXTRA_PLAYLIST_ID = 
		"com.callara.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = 
		"com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = 
		"com.callara.PlaylistManager.extra.STATUS";
    private final static String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME = 
		"com.callara.Podcast38391.PlaylistManager";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public Podcast38391_PlaylistManager() {
		super("Podcast38391_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Podcast38391_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when it loaded uncancelled and fresh, and returns null otherwise,
	 * with the status telling why. Example: a timestamp 25 hours old against the default max age
	 * gives 90,000,000 > 86,400,000, so the status is STALE and null comes back. On cancellation
	 * without failure the status stays LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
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

	/**
	 * Returns UNKNOWN when nothing was stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null && settings.contains(PREF_STATUS)) {
		    status = 
		    	PlaylistStatus.valueOf(settings.getString(PREF_STATUS, 
		    			PlaylistStatus.UNKNOWN.name()));
	    }
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null or empty filename before touching storage. The loader field is replaced so
	 * that CANCEL and onDestroy can reach the save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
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
	}

	/**
	 * Commits to preferences synchronously, so a readStatus call from another component sees the
	 * new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
          Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(key, status.name());
            	editor.commit();
            }
        }
    }

	/**
	 * The filename and playlist id are added only when non-null; an empty filename is still sent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
        if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These predicates read the persisted status rather than the field, so they can be called
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager; the framework calls onCreate before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running, but a load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that pollers see LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel during the load wins
					// and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled())  
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcast = new Intent();
				        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Stored before sending, so receivers calling getCurrentPlaylist see
					        // the new playlist.
					        currentPlaylist = playlist;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				boolean save = false;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids are needed; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, and 0 never exists.
					int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {	
							 expander = new Playlist.PlaylistBuilder(
									 playlist.id, playlist.title);
							 if (expander != null) {
								 String files[] = resources.getStringArray(filesResId);
								 String titles[] = resources.getStringArray(titlesResId);
								 String descriptions[] = resources.getStringArray(descriptionsResId);
								 String trackTypes[] = resources.getStringArray(trackTypesResId);
								 // Copies the header fields so the expanded playlist keeps the
								 // same language and folder as the loaded one.
								 expander.language = playlist.language;
								 expander.folder = playlist.folder;
								 // The four arrays are passed as parallel lists, so the same index
								 // describes the same track in each.
								 expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							 }
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel that arrives while building discards the expanded playlist even if
				// build returned one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent broadcast = new Intent();
					        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaced before the broadcast, for the same reason as in LOAD.
					        currentPlaylist = expanded;
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}		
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
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
