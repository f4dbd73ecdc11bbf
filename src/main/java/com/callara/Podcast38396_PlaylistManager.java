/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll progress through
 * readStatus and the isExpanding-style helpers. The playlist in use is held in a static field: a
 * successful load or expand replaces it, and a save writes it out. An expand builds a new playlist
 * from the current one plus string-array resources, and may save it straight after. A cancel
 * intent is caught in onStartCommand before it is queued; it flags the running loader and builder
 * and stops the service.
 */
package com.callara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38396_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are namespaced by getPrefix, while the extras use their own fixed
	 * namespace, so senders and receivers must use these exact strings.
	 */
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name on not-loaded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_STATUS = "com.callara.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Shared across the process and set only by notifyLoaded, notifyExpanded and
     * setCurrentPlaylist; expand reads it as its starting point and save writes it out.
     */
    private static Playlist currentPlaylist;
    private static final String STATUS = "STATUS";
    /**
     * The preferences file name is the prefix without its trailing dot, giving
     * com.callara.Podcast38396.PlaylistManager; \z anchors the match to the very end of the
     * string.
     */
    private static final String PLAYLIST_STATUS_PREFS = getPrefix().replaceFirst("\\.\\z", "");

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last status written to preferences; the broadcasts read this field, not the
     * stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Podcast38396_PlaylistManager() { super("Podcast38396_PlaylistManager"); }

    /**
     * Builds a load request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist, so any readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38396_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus last committed and returns UNKNOWN when nothing has been
     * stored yet; it works from any context, not only from the running service.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistStatusPrefs = wrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (playlistStatusPrefs != null && playlistStatusPrefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(playlistStatusPrefs.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    public static String getPrefix() {
        return "com.callara.Podcast38396.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist current) { currentPlaylist = current; }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    	// Must be set before any intent is handled, since every notify and broadcast method sends
    	// through it.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so the file write can finish; otherwise
        // a loader that is still loading or saving is flagged cancelled. The builder is cancelled
        // in either case.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, results older than one day count as stale; createLoadIntent
                // overrides this with 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even a loaded playlist is dropped, and an
                    // error broadcast with CANCELLED_LOADING is sent.
                    if (cancelled || (fileStore != null && fileStore.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                    	notifyLoaded(filename, playlist);
                    } else {
                    	// loadPlaylist has already set the status here, for example STALE,
                    	// NOT_FOUND or ERROR_LOADING, and that status travels in the broadcast.
                    	notifyNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist; without one the request ends in
                // ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = null, prevView = currentPlaylist;
                if (prevView != null) {
                    String prevViewId = prevView.id;
                    // Resource IDs default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not resolve, so senders must
                    // supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING; an empty filename disables saving.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building starts ends the request here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevView.id);
                        return;
                    } else if (prevView != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the current playlist's id, title and metadata
                            // and appends tracks from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(prevView.id, prevView.title);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypeArray = resources.getStringArray(trackTypeResId);
                                expander.author = prevView.author;
                                expander.imageUrl = prevView.imageUrl;
                                expander.description = prevView.description;
                                expander.link = prevView.link;
                                playlist = expander.addTracks(filesArray,
                                    titlesArray, descriptionsArray, trackTypeArray).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from onStartCommand or onDestroy while
                    // addTracks or build was running.
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prevViewId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told of the expansion with the previous playlist object,
                        // before notifyExpanded replaces currentPlaylist.
                        AudioService.onPlaylistExpanded(prevView);
                        notifyExpanded(playlist);
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prevViewId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current when this intent is handled; a null playlist
                // or filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// do nothing
            }
        }
    }

    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This is handled here on the main thread because onHandleIntent runs queued intents
            // in order and would see this one only after the current work had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super, and onHandleIntent does nothing with
                // it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
            try {
                // The clock is read before loading, so the time the load takes does not count
                // towards the file's age.
                long now = System.currentTimeMillis();
				fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // cancelled or failed: nothing to return
                    if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With maxAgeMillis of 86,400,000 (one day) and a file stamped 90,000,000 ms
                    // before now, the age exceeds the limit, the status becomes STALE and no
                    // playlist is returned. A timestamp later than now, giving a negative age, is
                    // also stale, and a maxAgeMillis of 0 skips the test.
                    long age = now - fileStore.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the new playlist here, before notifyLoaded makes
                        // it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    private void notifyLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    private void notifyExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so readStatus in
     * another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(final String key, PlaylistStatus status) {
    	SharedPreferences playlistStatusPrefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, Context.MODE_PRIVATE);
		if (playlistStatusPrefs != null) {
			SharedPreferences.Editor playlistStatusEditor = playlistStatusPrefs.edit();
			if (playlistStatusEditor != null) {
				playlistStatusEditor.putString(key, status.name());
				playlistStatusEditor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
        final String filenameCopy = filename;
        if (playlist != null && filenameCopy != null && !"".equals(filenameCopy)) {
            setStatus(PlaylistStatus.SAVING);
        	// A new loader wrapping the playlist replaces fileStore, so a later cancel or
        	// onDestroy acts on this save.
        	fileStore = new Playlist.PlaylistLoader(playlist);
        	if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
        			broadcastSaved(filename);
                    // Success returns early; every other path (null playlist, null or empty
                    // filename, IOException) falls through to ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        	}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filenameCopy, null);
	}

    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Error broadcasts always carry the current status name; the filename and playlist id are
	 * added only when known, so receivers must allow for either one being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}
}
