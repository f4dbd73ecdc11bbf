package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread; cancel is handled in
 * onStartCommand so it can act while a request is still running.
 */
public class Podcast_1598721671_067c6ce8b0_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * The Playlist instance.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The Playlist's status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Objects that load and expand the Playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set by a cancel request on the main thread and read by the worker thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	private static final String ACTION_PREFIX = "com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager";
	
	/**
	 * Action for load.  Takes a filename and optionally a maximum age.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	
	/**
	 * Action for expand.  Takes the resource IDs of the string arrays holding the
	 * track information.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	
	/**
	 * Action for save.  Takes a filename.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	/**
	 * Action for cancelling the running work.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	/**
	 * Broadcast action for when the playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action for when the playlist is not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action for when the playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action for when the playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action for when there is an error.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	private static final String PREFS = ACTION_PREFIX;
	
	/**
	 * This prefix differs from ACTION_PREFIX, so extras built with it do not share the action
	 * namespace.
	 */
	private static final String EXTRA_PREFIX = "com.callara.PlaylistManager.extra";
	
	/**
	 * The status of the Playlist.
	 */
	private static final String STATUS = "STATUS";
	
	private static final String FILENAME = ".FILENAME";
	
	/**
	 * Name of the file to load the Playlist from or save it to.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + FILENAME;
	
	/**
	 * Maximum age in milliseconds of the Playlist loaded from file before it is considered
	 * stale.  This is a long that needs to be placed into the Intent as an extra.  If missing,
	 * the default is the number of milliseconds in 24 hours.  If 0 or less, the age is irrelevant.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	
	/**
	 * If true, the expanded Playlist will be saved to the given file after expansion.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	/**
	 * The Playlist's ID will be placed into the Intent as an extra with this key.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	
	/**
	 * Status (the enum's name) will be placed into the Intent as an extra with this key.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	/**
	 * When expanding, the string array resource IDs are placed into the Intent as extras
	 * with these keys.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	
	public Podcast_1598721671_067c6ce8b0_PlaylistManager() {
		super("Podcast_1598721671_067c6ce8b0_PlaylistManager");
	}
	
	/**
	 * Create Intent and populate with necessary extras for the load action.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		Intent i = new Intent(ACTION_LOAD);
		i.setClass(c, Podcast_1598721671_067c6ce8b0_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the file is accepted however old it is, unlike the 24 hour default
		// that applies when the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Load the Playlist from the given file.
	 * @return the Playlist or null if not successful
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// A negative age means the file's timestamp is ahead of the clock; that counts as
				// stale unless age checking is off.
				long ageMillis = currentTimeMillis - playlistLoader.timestamp;
				// For example, with the 86,400,000 ms default, a file saved 25 hours ago is STALE
				// and no playlist is returned.
				if (maxAgeMillisecs <= 0
						|| ageMillis >= 0 && ageMillis <= maxAgeMillisecs) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Read the persisted status.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Status is kept in shared preferences, so it outlives this service and can be read by
		// other components.
		SharedPreferences prefs = c.getSharedPreferences(PREFS, MODE_PRIVATE);
		
		if (prefs != null
				&& prefs.contains(STATUS)) {
			String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored string no longer matches a PlaylistStatus name.
			ret = PlaylistStatus.valueOf(status);
		}
		
		return ret;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Write the Playlist to a file.
	 */
	private void sync(Playlist p, String filename) {
		// A null or empty filename is reported as a save error, and nothing is written.
		if (p == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {					
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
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
	
	/**
	 * Persist status internally and save in the class variable.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the status is stored before any broadcast that follows.
		persistStatus(STATUS, status);
	}
	
	/**
	 * Broadcast that the Playlist has been successfully saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Persist status internally.
	 */
	private void persistStatus(String field, PlaylistStatus name) {
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor p = prefs.edit();
			if (p != null) {
				p.putString(field, name.name());
				p.commit();
			}
		}			
	}
	
	/**
	 * Broadcast error.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		// EXPANDING counts as loading, and below it also counts as saving, because an expand may
		// end with a save.
		return (s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running, so a save in progress is not cut off by
		// destroy.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isLoading()
							|| playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending()
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (ACTION_LOAD.equals(action)) {
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					long maxAgeMillisecs = 
							intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
					if (filename == null
							|| "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					} else {
						Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
						// Any cancel, whether it comes from the flag, the loader or the expander,
						// turns the result into CANCELLED_LOADING rather than a loaded or
						// not-loaded broadcast.
						if (!cancelled
								&& (playlistLoader == null
										|| !playlistLoader.isCancelled())
										&& (playlistExpander == null
												|| !playlistExpander.isCancelled())) {
							if (playlist == null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The status says why the load failed: NOT_FOUND, STALE or
								// ERROR_LOADING.
								i.putExtra(EXTRA_STATUS, status.name());
								i.putExtra(EXTRA_FILENAME, filename);
								
								broadcastManager.sendBroadcast(i);
							} else {
								if (playlist != null) {
									Intent i = new Intent();
									i.setAction(BROADCAST_PLAYLIST_LOADED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The current playlist is replaced before the broadcast is
									// sent, so receivers that call getCurrentPlaylist see the new
									// one.
									currentPlaylist = playlist;
									i.putExtra(EXTRA_FILENAME, filename);
									i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									
									broadcastManager.sendBroadcast(i);
								}
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
				} else if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist p = currentPlaylist;
					if (p != null) {
						String playlistID = p.id;
						// A missing resource ID defaults to 0, which getStringArray does not
						// accept.
						int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this check, so a save can still be attempted, and
						// sync then reports ERROR_SAVING.
						boolean saveAfterExpanding = (!"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
						Playlist ret = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, p.id);
							return;
						} else {
							if (p != null) {
								Resources resources = getResources();
								if (resources != null) {
									playlistExpander = new Playlist.PlaylistBuilder(p.id, p.title);
									if (playlistExpander != null) {
										String[] files = resources.getStringArray(filesArrayID);
										String[] titles = resources.getStringArray(titlesArrayID);
										String[] descriptions = resources.getStringArray(descriptionsArrayID);
										String[] trackTypes = resources.getStringArray(trackTypesArrayID);
										playlistExpander.title = p.title;
										playlistExpander.author = p.author;
										playlistExpander.description = p.description;
										playlistExpander.imageUrl = p.imageUrl;
										ret = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
									}
								}
							}
						}
						// A cancel during build takes precedence over any result that was built.
						if (playlistExpander != null
								&& playlistExpander.isCancelled()) {	// playlist expansion has been cancelled
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, p.id);
						} else {
							// If not cancelled, broadcast error if the expanded playlist is null
							if (ret != null) {
								setStatus(PlaylistStatus.EXPANDED);
								AudioService.onPlaylistExpanded(p);
	
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is swapped to the expanded one only on
								// success, and again before the broadcast.
								currentPlaylist = ret;
								i.putExtra(EXTRA_PLAYLIST_ID, ret.id);
								
								broadcastManager.sendBroadcast(i);
								if (saveAfterExpanding) {
									sync(ret, filename);
								}
							} else {	// expanded playlist null
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistID);
							}
						}
					 } else {	// playlist null
						 setStatus(PlaylistStatus.ERROR_EXPANDING);
						 broadcastError(null, null);
					 }
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					sync(currentPlaylist, filename);
				}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so later work handled by this same instance is also
				// treated as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued; onHandleIntent ignores them because it
		// has no branch for ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}


}
