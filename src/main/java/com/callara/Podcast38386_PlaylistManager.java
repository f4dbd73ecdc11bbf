/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a field
 * and also in private SharedPreferences. Static helpers such as getStatus and isLoadingOrExpanding
 * read that stored value, so other components can see progress without a service instance. A
 * successful load or expand leaves its playlist in the static currentPlaylist, which later expand
 * and save requests read; a load or setCurrentPlaylist therefore has to come first. A cancel
 * request is handled in onStartCommand on the main thread, where it flags the loader and builder
 * the worker is using.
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

public class Podcast38386_PlaylistManager extends IntentService {

    public static final String PACKAGE_TAG = "Podcast38386";
    /**
     * SharedPreferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFERENCES_NAME = "com.callara."+PACKAGE_TAG+".PlaylistManager";
    private static final String ACTION_LOAD = "com.callara."+PACKAGE_TAG+".PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.callara."+PACKAGE_TAG+".PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.callara."+PACKAGE_TAG+".PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.callara."+PACKAGE_TAG+".PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.callara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.callara."+PACKAGE_TAG+".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara."+PACKAGE_TAG+".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.callara."+PACKAGE_TAG+".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.callara."+PACKAGE_TAG+".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.callara."+PACKAGE_TAG+".PlaylistManager.broadcast.ERROR";

    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    public static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent works on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static, so the playlist outlives this instance; an IntentService stops itself once its queue
     * is empty, and the next request runs in a new instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast38386_PlaylistManager() {
        super(Podcast38386_PlaylistManager.class.getSimpleName());
        // Only the in-memory value starts as UNKNOWN; the persisted status keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started through this
        // intent accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is read before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 and a saved timestamp 7,200,000 ms before
                    // now, the age is 7,200,000 and the playlist counts as FRESH; a timestamp
                    // later than now gives a negative age and is STALE.
                    if (maxAge <= 0 ||
                            (
                                    age >= 0 &&
                                            age <= maxAge
                            )
                    ) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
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

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS)) {
            String s = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not one of the
            // enum's names.
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }

    public static String getPreferencesName() {
        // Returns the preferences name with a trailing dot appended.
        return PREFERENCES_NAME + ".";
    }

    /**
     * Installs the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || filename.equals("")) {
            // The status is set before broadcastError because that method reads the status field
            // into the broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader is built around the given playlist and is stored in the field, so
        // onStartCommand can flag a save in progress.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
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

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting each change lets the static helpers see it from other components.
        putStatus(STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Construct a Intent object that includes the filename.
        Intent currentResult = new Intent();
        currentResult.setAction(BROADCAST_PLAYLIST_SAVED);
        currentResult.addCategory(Intent.CATEGORY_DEFAULT);
        currentResult.putExtra(EXTRA_FILENAME, filename);

        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(currentResult);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step runs; its result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        // Construct a Intent object that includes the status, filename and playlist ID.
        Intent currentResult = new Intent();
        currentResult.setAction(BROADCAST_ERROR);
        currentResult.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this method, because the broadcast carries its
        // current name.
        currentResult.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            currentResult.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            currentResult.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(currentResult);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                // The loader's state is written directly, which is the same flag that
                // onStartCommand sets on cancel.
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            // The builder is cancelled only while it is pending or running; a finished build is
            // left alone.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Only LOAD, EXPAND and SAVE are handled, so a queued CANCEL intent passes through
            // with no effect.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the max age is 86,400,000 ms (24 hours);
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a request that was
                    // cancelled is reported as CANCELLED_LOADING instead of LOADED.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Construct a Intent object that includes the filename and ID.
                        if (playlist != null) {
                            Intent currentResult = new Intent();
                            currentResult.setAction(BROADCAST_PLAYLIST_LOADED);
                            currentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load, so a
                            // failed load keeps the previous one.
                            currentPlaylist = playlist;
                            currentResult.putExtra(EXTRA_FILENAME, filename);
                            currentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(currentResult);
                        }
                    } else {
                        Intent currentResult = new Intent();
                        currentResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        currentResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, or LOADING if the loader stopped without a result.
                        currentResult.putExtra(EXTRA_STATUS, status.name());
                        currentResult.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(currentResult);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy keeps one playlist object for the whole request, even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Podcast38386_PlaylistManager.currentPlaylist;
                String playlistID = null;
                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;

                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any resource arrays are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the current id and title, so the expanded
                            // playlist takes the place of the current one under the same id.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // The play modes carry over so expanding does not change how the
                                // listener plays the list.
                                playlistExpander.repeatMode = currentPlaylist.repeatMode;
                                playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                                        .build();
                            }
                        }
                    }
                    // The builder may have been cancelled during build by onStartCommand or
                    // onDestroy, and in that case no result is published.
                    if ((playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expanding; the
                        // static field is switched to the new one only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            // Construct a Intent object that includes the playlist ID.
                            Intent currentResult = new Intent();
                            currentResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            currentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast38386_PlaylistManager.currentPlaylist = playlist;
                            currentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(currentResult);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before SAVED or ERROR arrives.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread before the intent joins the queue, so a cancel takes
            // effect while a long request is still being handled.
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
