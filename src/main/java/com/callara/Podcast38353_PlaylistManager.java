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

public class Podcast38353_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.callara.Podcast38353.PlaylistManager";
    private final static String PREFS_NAME = "com.callara.Podcast38353.PlaylistManager";

    // preference key under which the current status is stored
    private static final String STATUS_KEY = "STATUS";

    // used for retrieving the loaded playlist
    private static Playlist loadedPlaylist = null;

    // playlist builder stored so we can cancel it while running
    private volatile Playlist.PlaylistBuilder playlistExpander = null;

    // playlist loader stored so we can cancel loading
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    // status reported to caller
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager = null;
    private volatile boolean cancelled = false;

    // actions for the intent
    private static final String LOAD_ACTION = "com.callara.Podcast38353.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.callara.Podcast38353.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.callara.Podcast38353.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.callara.Podcast38353.PlaylistManager.action.CANCEL";

    // extras for the intent
    private static final String FILENAME_EXTRA = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_EXTRA = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_EXTRA = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_EXTRA = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_EXTRA = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.callara.PlaylistManager.extra.STATUS";

    // broadcasts that are sent out to the caller
    private static final String PLAYLIST_NOT_LOADED = "com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED = "com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.callara.Podcast38353.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.callara.Podcast38353.PlaylistManager.broadcast.ERROR";

    // the "prefix" is a handy way for clients to build Intent.ACTION fields
    public static String getPrefix() { return PACKAGE + "."; }

    // builds an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(LOAD_ACTION, null, context, Podcast38353_PlaylistManager.class);

        i.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is
        // accepted.
        i.putExtra(MAX_AGE_EXTRA, 0L);
        return i;
    } // end of function createLoadIntent()

    public Podcast38353_PlaylistManager() {
        super(Podcast38353_PlaylistManager.class.getSimpleName());
    }

    /**
     * The field feeds the broadcast extras, while the preference lets other components poll the
     * state via readStatus.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(STATUS_KEY, s);
    }

    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Preferences are shared with the static readers below, so any process context sees the
        // last status written by the service.
        final SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null && settings.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    } // end of function readStatus()

    static void setLoadedPlaylist(final Playlist pl) {
        loadedPlaylist = pl;
    } // end of function setLoadedPlaylist

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    private void putStatus(final String k, final PlaylistStatus s) {
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(k, s.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows.
                editor.commit();
            }
        }
    } // end of function putStatus()

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING;
    } // end of function isLoadingOrExpanding()

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING;
    } // end of function isSavingOrExpanding

    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus s = readStatus(cw);
        return s == PlaylistStatus.EXPANDING;
    } // end of function isExpanding()

    @Override
    public void onCreate() {
        super.onCreate();

        // Get the LocalBroadcastManager instance to send broadcasts to activities and
        // fragments in this application.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end of function onCreate()

    @Override
    protected void onHandleIntent(Intent i) {
        if (i != null) {
            final String action = i.getAction();

            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = i.getStringExtra(FILENAME_EXTRA);
                // Without the extra a playlist older than one day is treated as stale.
                final long maxAgeMillisecs = i.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    // actually load the playlist
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked through three routes: the service flag, the loader
                    // state set by CANCEL_ACTION and the builder's own cancel.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            // if the playlist was loaded, broadcast success
                            if (playlist != null) {
                                broadcastPlaylistLoaded(filename, playlist);
                            }
                        }
                        else {
                            // Reached when the file was missing, stale or failed to load; the
                            // status extra tells which.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // no filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } // end of if the "load" action was requested
            else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // each of these extras should reference string arrays in the application's resources
                    final int files_res_id = i.getIntExtra(FILES_EXTRA, 0);
                    final int titles_res_id = i.getIntExtra(TITLES_EXTRA, 0);
                    final int descriptions_res_id = i.getIntExtra(DESCRIPTIONS_EXTRA, 0);
                    final int track_types_res_id = i.getIntExtra(TRACK_TYPES_EXTRA, 0);

                    // if a filename for saving after expanding was specified and it isn't blank, we should save the playlist afterwards
                    final String filename = i.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes the blank check here; savePlaylist then rejects it
                    // and broadcasts an error.
                    final boolean saveAfterExpanding = !"".equals(filename) && i.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;

                    if (!cancelled) {
                        // expand the playlist
                        expandedPlaylist = playlist != null ? expandPlaylist(getResources(),
                                playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id) : null;
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(playlistId);
                    }

                    // A cancel during the build overrides a non-null result.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel was already reported above
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The playlist passed here is the one before expansion, not
                        // expandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // broadcast that the playlist was successfully expanded
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(playlistId);
                    }
                }
                else {
                    // No playlist loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null);
                }
            } // end of if we need to expand a playlist
            else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = i.getStringExtra(FILENAME_EXTRA);
                // No prior null check: savePlaylist reports ERROR_SAVING if nothing is loaded or
                // the filename is blank.
                savePlaylist(loadedPlaylist, filename);
            } // end of if we need to save a playlist
        } // end of if an intent was passed in
    } // end of function onHandleIntent()

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        PlaylistStatus resultStatus;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // a failed load is reported as an error; a cancelled one is reported by the caller
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // A negative age means the file's timestamp is in the future, which also
                    // counts as stale. Example: now 10,000, timestamp 4,000, max age 5,000 gives
                    // age 6,000, so STALE.
                    final long loadAge = now - playlistLoader.timestamp;

                    // if maxAge > 0, check to see if the playlist is too old
                    if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
                        // playlist too old; it should be refreshed
                        setStatus(PlaylistStatus.STALE);
                        // Returns null, so the caller broadcasts PLAYLIST_NOT_LOADED with status
                        // STALE.
                        return result;
                    }

                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // we need to let the AudioService know that a playlist has been loaded
                    AudioService.onPlaylistLoaded(result);
                }
                else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // On cancel or loader error the result stays null.
                return result;
            } // end of try
            catch (FileNotFoundException e) {
                resultStatus = PlaylistStatus.NOT_FOUND;
            } // end of catch FileNotFoundException
            catch (IOException e) {
                e.printStackTrace();
                resultStatus = PlaylistStatus.ERROR_LOADING;
            } // end of catch IOException

            // Only reached from a catch block; both successful paths return earlier.
            setStatus(resultStatus);
        }

        return result;
    } // end of function loadPlaylist()

    private Playlist expandPlaylist(final Resources res, final Playlist playlist, final int files_res_id,
            final int titles_res_id, final int descriptions_res_id, final int track_types_res_id) {
        Playlist result = null;

        if (res != null && playlist != null) {
            // create playlist builder; we need to save a reference to the playlist we're building
            // so we can cancel if it's building and is cancelled
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

            if (playlistExpander != null) {
                // getStringArray throws if an id is 0 or missing, which happens when the intent
                // omits the extra.
                final String[] files = res.getStringArray(files_res_id);
                final String[] titles = res.getStringArray(titles_res_id);
                final String[] descriptions = res.getStringArray(descriptions_res_id);
                final String[] track_types = res.getStringArray(track_types_res_id);

                playlistExpander.description = playlist.description;
                playlistExpander.author = playlist.author;
                playlistExpander.category = playlist.category;
                playlistExpander.imageUrl = playlist.imageUrl;

                result = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
            }
        }

        return result;
    } // end of function expandPlaylist()

    private void savePlaylist(final Playlist playlist, final String filename) {
        PlaylistStatus resultStatus = PlaylistStatus.ERROR_SAVING;

        if (playlist != null && filename != null && !"".equals(filename)) {
            resultStatus = PlaylistStatus.SAVING;
            setStatus(resultStatus);

            // Reusing playlistLoader lets CANCEL_ACTION and onDestroy see the save in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                resultStatus = PlaylistStatus.SAVED;

                setStatus(resultStatus);
                broadcastPlaylistSaved(filename);

                return;
            } // end of try
            catch (IOException e) {
                resultStatus = PlaylistStatus.ERROR_SAVING;
                e.printStackTrace();
            } // end of catch IOException
        } // end of null playlist/filename checks

        setStatus(resultStatus);
        broadcastError(filename, null);
    } // end of function savePlaylist()

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent i = new Intent();

        i.setAction(PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Publishing before sending means receivers can read getLoadedPlaylist at once.
        loadedPlaylist = playlist;
        i.putExtra(FILENAME_EXTRA, filename);
        i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(i);
    } // end of function broadcastPlaylistLoaded()

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent i = new Intent();

        i.setAction(PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(STATUS_EXTRA, status.name());
        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    } // end of function broadcastPlaylistNotLoaded()

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent i = new Intent();

        i.setAction(PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // The expanded playlist replaces the loaded one for later EXPAND and SAVE requests.
        loadedPlaylist = playlist;
        i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
        broadcastManager.sendBroadcast(i);
    } // end of function broadcastPlaylistExpanded()

    private void broadcastPlaylistSaved(final String filename) {
        final Intent i = new Intent();

        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(i);
    } // end of function broadcastPlaylistSaved()

    private void broadcastError(final String playlistId) {
        broadcastError(null, playlistId);
    } // end of broadcastError() overload

    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();

        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status set just before, so receivers can tell a cancel from a failure.
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    } // end of function broadcastError()

    // overridden to handle being asked to cancel loading/expanding/saving
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startId) {
        if (i != null) {
            final String action = i.getAction();

            if (CANCEL_ACTION.equals(action)) {
                // This flag is never reset on this instance; later intents handled by the same
                // instance see it as cancelled.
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

        // The cancel intent is still queued and then ignored by onHandleIntent, since it matches
        // no action.
        return super.onStartCommand(i, flags, startId);
    } // end of function onStartCommand()

    @Override
    public void onDestroy() {
        // only close loader if it's loading/opening (otherwise the save will be cancelled, too)
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && playlistLoader.isLoading()) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    } // end of function onDestroy()

}
