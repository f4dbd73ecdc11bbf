package com.callara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the podcast's episodes and controls their playback, download, sharing and use as sounds.
 */
public class Podcast_1586791104_d3dcdca861 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    //***** STATIC

    // NavigationHelper for the parent activity
    private static NavigationHelper parentHelper = new NavigationHelper();
    /**
     * Read by populateContextMenu: the download and download-and-play entries appear only while
     * this is true. It has no initializer, so it starts false.
     */
    private static boolean downloadEnabled;

    //***** MEMBERS

    // Remote services
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered with localBroadcastManager. onStart registers a
     * receiver only while its field is null, and onStop unregisters it and nulls the field, so
     * each start/stop pair registers and releases each receiver once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBinding is set just before bindService and audioCacheBound once the connection
     * reports in. onStart checks both so a bind that is still pending is not requested twice, and
     * onStop clears both so the next start binds again.
     */
    private boolean audioCacheBound, audioCacheBinding;
    /**
     * Set by cacheServiceConnection and nulled in onStop, so it can be null anywhere. Callers
     * either check it or fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate. It must be set before onStart registers the receivers and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The last text put in the track title view. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and onCreate can apply it again.
     */
    private String statusText;
    /**
     * Looked up lazily by setStatusText. It is nulled in onStop and after a play request, so the
     * next call looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * -1 means not looked up yet. onCreate fills it once from ResourceLookup.getId, and the share
     * code passes it to ResourceLookup.getName to build the fallback message.
     */
    int toolbarColor = -1;

    /**
     * Holds only the most recently started sync task. Starting a new task replaces the reference,
     * so onStop cancels just that latest one.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarSwatch;

    // *** RecyclerView

    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row on pause or refresh, and to scroll back to it
     * whenever bindAdapter runs.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist has to be expanded by the playlist manager rather than built
     * directly. onCreate sets it from Playlist.isExpandable or restores it from the saved bundle.
     * onRestart uses it to decide whether to reload, and onStop uses it to decide whether to save.
     */
    private boolean playlistExpandable;

    // Auto-play
    private boolean autoPlayPending;

    private boolean retainingInstance;

    // Permission request waiting for an answer and the list item it applies to
    private int pendingRequestCode = -1;
    /**
     * Both fields stay -1 while no request is waiting. Every path that finishes or abandons a
     * request resets the two together.
     */
    private int pendingItemIndex = -1;

    /**
     * Reloaded from the default play mode preference on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated taps on the repeat indicator replace the text
     * of the toast already shown instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Set in onCreateOptionsMenu only while needsRefreshAction is true, and null otherwise. While
     * it is null, the refresh animation methods only track the refreshAnimating flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means an animation was asked for before the refresh item existed. onCreateOptionsMenu
     * starts the animation once it finds the item. The flag is saved under
     * StartProgressWhenActionReady so the request survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the options menu keeps its refresh item. It is set for expandable playlists
     * and saved across recreation.
     */
    private boolean needsRefreshAction;

    // Playlist(s)
    private Playlist playlist;

    // Cache Snapshot
    private CacheSnapshot cacheSnapshot;

    // Seekbar
    private int pendingSeekPosition = -536870913;
    private int lastSeekPosition = -536870913;
    /**
     * Nulled in onStop. seekBarUpdater and the position broadcast both check it before moving the
     * bar.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTime and toggled between visible and invisible by the blink
     * timer.
     */
    private TextView currentTimeView;
    /**
     * Same pattern as the cache flags: serviceBinding is set when a bind is requested and
     * serviceBound when it connects. playTrackAt also binds whenever serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these three flags gates its own context-menu group (1 ringtone, 2 notification, 3
     * alarm). While a flag is false, selecting that group does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates both adding the Share row to the context menu and handling it when chosen.
     */
    private boolean shareEnabled = true;
    /**
     * onCreateOptionsMenu either pins the share item as an always-shown action with an icon or
     * removes it, depending on this flag.
     */
    private boolean shareItemVisible = true;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved when the activity is destroyed,
     * reapplied after layout in onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track info dialog. A null or empty value hides the heading,
     * rule and text of its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while the track info dialog is open. The OK button and cancel clear it. onPrepareDialog
     * fills the views only while it is true, and it is saved so recreation knows a dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The visibility the next blink tick will apply. Each tick flips it, so the label alternates
     * between shown and hidden.
     */
    private boolean timeLabelVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. The track info
     * code uses it to run removeDialog and showDialog later instead of inside the current call.
     */
    private final Handler uiHandler = new Handler();
    /**
     * URL of the last stream-info fetch that failed with error code -1 or -3. hasNewBadHtml
     * compares against it so the same URL is not fetched again. It is saved and restored under the
     * key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Background task fetching track info, or null when no fetch is running. It is cancelled when
     * the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingLoaderTask;
    /**
     * Item whose info is being fetched. If it is non-null at save time it is stored in the bundle,
     * and onCreate treats its presence as track info still pending.
     */
    AudioItem pendingAudioItem;
    /**
     * The id of the info dialog itself. Id 3 is the indeterminate progress dialog shown while the
     * info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    // Display rotation at creation
    private int displayRotation = -1;

    // When playlist loads, select this track and start playing
    private int pendingAutoPlayTrack = -1;

    /**
     * The file name given to the playlist manager for load, save and expand requests, and inside
     * play intents. All of these must use the same name to reach the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1586791104_d3dcdca861_playlist.json";

    // Blinks the current time label
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is null until setCurrentTime has found it. Until then the ticks change
            // nothing, including the flag.
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so the next tick shows the opposite state.
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    // Moves the seek bar and time label along with playback, once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                // The service reports -1 when it has no position. In that case the bar is still
                // set to -1, and the label shows 0:00 instead of a formatted time.
                final int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reschedules itself only while audio is playing, so the loop ends on pause or
                // stop. Something has to post it again to restart updates.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    //=======================================================================================
    // Called whenever the app resumes from background
    //=======================================================================================

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart. A playlist built directly from the
        // arrays in onCreate is left as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            // EXPANDED triggers a fresh expand from the resource arrays. SAVED asks the manager to
            // reload the saved file, subject to the age limit. Any other status does nothing here.
            final PlaylistStatus playlistStatus = Podcast_1586791104_d3dcdca861_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before it is
                // widened to long for the call.
                final long oneDay = 1000 * 60 * 60 * 24;
                startPlaylistLoad(oneDay); // load only if saved playlist is over 1 day old
            }
        }
    }

    //=======================================================================================
    // Called whenever the app is brought to the foreground
    //=======================================================================================

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change made on the preferences screen takes effect when the
        // user comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind the AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent audioServiceIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the same value this activity puts on every intent and every audio
            // service assignment.
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind the download service here
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            final Intent cacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1586791104_d3dcdca861_cache.dat");
        }

        // Register to receive local broadcasts from the audio cache service
        if (audioCacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }

        // Register to receive local audio state change broadcasts from the audio service
        if (audioServiceReceiver == null) {
            // These are the audio service's local broadcasts. AudioServiceReceiver ignores all of
            // them unless the service is playing this activity's playlist.
            final IntentFilter serviceFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.callara.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Register to receive local SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive local PlaylistManager broadcasts
        if (playlistManagerReceiver == null) {
            // Results of load, save and expand requests sent to the playlist manager arrive
            // through these actions.
            final IntentFilter managerFilter = new IntentFilter("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }
    }

    //=======================================================================================
    // Called when the activity is no longer visible
    //=======================================================================================

    @Override
    public void onStop() {
        super.onStop();

        // An expand started by refreshPlaylistFromResources asks the manager to save when it
        // finishes. Skipping the save while the manager is busy keeps this call from overlapping a
        // save or expand already under way.
        if (playlistExpandable && !Podcast_1586791104_d3dcdca861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) interrupts the worker thread. The worker's loop also checks isCancelled on
        // every item, and onPostExecute skips the redraw for a cancelled task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a connection that has completed is unbound. Clearing serviceBinding as well lets
        // the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter drops its cache reference before the cache service is unbound below.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache is written out before the unbind, while the service reference may still be
        // live. The service is nulled afterwards, so later code falls back to intents.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Unregistering and nulling each receiver lets the next onStart register fresh ones.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setStatusText look the title up again. stopRefreshAnimation
        // collapses the refresh item and clears the pending flag.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Runs once on a background thread after either service connects or a cache file finishes
     * loading. It walks the playlist and corrects cache download flags and statuses, and returns a
     * Boolean telling onPostExecute whether the list must be redrawn. The worker reads the
     * activity's playlist and audioService fields directly.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            // Set whenever an entry is corrected, and carried back to onPostExecute as the task
            // result.
            boolean changed = false;

            // onStop clears the field on the main thread, so this pass keeps its own reference.
            final AudioCacheService audioCacheService = Podcast_1586791104_d3dcdca861.this.audioCacheService;
            // The playlist reference is also captured once, so swapping the field on the main
            // thread does not change the list this pass is walking.
            final Playlist pl = playlist;
            if (pl != null && audioCacheService != null) {
                // Grab settings once up front
                final boolean wifiMustBeAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean deleteQueuedOnWifi = StorageUtils.isDownloadAllowed();
                // With the audio service known, the pass also corrects play states. Without it,
                // only the download flags are checked.
                if (audioService != null) {
                    // When the service is playing some other playlist, the current item is a
                    // placeholder, and every state change below is also guarded by
                    // playingThisPlaylist.
                    final boolean playingThisPlaylist = pl.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    final int listLen = pl.size();
                    // The loop stops early on cancellation and returns whatever changed up to that
                    // point.
                    for (int i = 0; i < listLen && !isCancelled(); i++) {
                        final AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            // Items with no cache entry skip the flag checks but can still receive
                            // the playing status below.
                            if (audioCacheService.containsEntry(audioUri)) {

                                // Make the cache flags agree with the files on storage
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                // Example: an entry flagged downloaded whose file was removed gets
                                // its flag cleared. An entry in DOWNLOADED state without the flag
                                // gets the flag if its file exists, and is reset to NONE if it
                                // does not. Either case marks the pass as changed.
                                if (cacheItem.downloaded) {
                                    if (!(wifiMustBeAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiMustBeAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Re-queue queued downloads, stop items that are no longer playing
                                final CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // QUEUED entries for remote, non-live items are handed to download
                                // again. This does not mark the pass as changed.
                                if (deleteQueuedOnWifi && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // current item of this playlist is set to STOPPED. This
                                    // happens, for example, when the service has moved on while
                                    // this screen was stopped.
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If this is the current item, make sure the cache shows its playing state
                            if (playingThisPlaylist && isCurrent) {
                                // The current item gets STREAMING or PLAYING from the service's
                                // state, or PAUSED when paused. A stopped service leaves its
                                // status untouched.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Audio service disconnected
                    final int listLen = pl.size();
                    for (int i = 0; i < listLen && !isCancelled(); i++) {
                        final AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            final String audioUri = audioItem.uri;
                            if (audioCacheService.containsEntry(audioUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(audioUri);
                                if (cacheItem.downloaded) {
                                    if (!(wifiMustBeAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlag(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiMustBeAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(audioUri, true);
                                    } else {
                                        audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The cast holds because doInBackground returns a boolean on every path. A redraw
            // happens only for a task that was not cancelled, found changes, and still has a list
            // to redraw.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for a null service or an empty or null file name. Otherwise it checks the file
     * at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(final AudioCacheService audioCacheService, final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    //=======================================================================================
    // ServiceConnection for the audio service
    //=======================================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the reference the binder holds. serviceBound becomes true
            // before the playlist checks below.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Grab the current playlist from the audio service (play status)
            if (playlist != null && audioService != null) {
                // Three cases. A service with no playlist is given this one. A service holding the
                // same playlist gives this activity its object, with that object's current index
                // and play state. A service playing a different playlist is left alone.
                final Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                if (currentAudioServicePlaylist == null || currentAudioServicePlaylist.size() == 0) {

                    // Audio service has no playlist, so use current one
                    audioService.setPlaylist(playlist);
                    // Player type 2 and the active flag are set on every path in this file that
                    // hands a playlist to the service.
                    audioService.playerType = 2;
                    audioService.setActive(true);

                } else if (playlist.isSamePlaylist(currentAudioServicePlaylist)) {
                    // Audio service has a matching playlist, so take over its play status
                    playlist = currentAudioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // The adapter is moved to the service's object so the rows show its play
                    // status.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentAudioServicePlaylist);
                    }
                }

                // Fire off a sync task to make sure the cache icons are correct
                cacheSyncTask = new CacheSyncTask();
                // A sync runs on every audio connection because the play state may have changed
                // while this screen was unbound.
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // Single-click play
                if (pendingAutoPlayTrack >= 0) {
                    // An AutoPlayTrack index from the launching intent plays once the service is
                    // connected. It is then cleared so a later reconnect does not replay it.
                    // bindAdapter consumes the same value, so whichever first finds both a
                    // playlist and the service plays it.
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The menu is rebuilt so the go-to-current-track item reflects the service that is now
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    //=======================================================================================
    // ServiceConnection for the audio cache service
    //=======================================================================================

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // Unwrapped the same way as the audio service, then marked bound.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Two cache files are loaded: the shared audio_cache.dat and this podcast's own file.
            // Their LOADED broadcasts trigger another sync through AudioCacheServiceReceiver.
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1586791104_d3dcdca861_cache.dat");

            // The audio service is reactivated only when it is playing this playlist.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Give the adapter a reference to the cache service
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter needs the cache service to show per-row download state. It gets it here
            // or in bindAdapter, whichever runs later.
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            // Fire off a sync task to make sure the cache icons are correct
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter is given a null snapshot so the rows stop reading from the lost service.
            audioCacheBound = false;
            cacheSnapshot = null;
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    //=======================================================================================
    // Receiver for local audio service broadcasts
    //=======================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action string picks the branch below.
            final String action = intent.getAction();

            // Only broadcasts about this playlist are of interest
            if (!isPlayingThisPlaylist()) {
                // Broadcasts are dropped unless the service is playing this playlist, so another
                // podcast's playback does not move this screen's seek bar or status.
                return;
            }

            // A state change redraws the whole list, so each row's play indicator matches the
            // service.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0, which moves the bar to the start and shows 0:00.
                    final int seekTo = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatTime(seekTo));
                }

            } else if (!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.callara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callara.broadcast.ERROR".equals(action)) {
                // Of the three action tests above, only ERROR can lead into this branch.
                final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text replaces the track title and is kept in statusText, so it
                    // survives recreation.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is stored first, so the text is kept even when the view is not in the layout yet.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up only while the field is null, then caches it for later calls.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //=======================================================================================
    // Receiver for local audio cache service broadcasts
    //=======================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A status change for any entry redraws the whole list.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist.
                final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast_1586791104_d3dcdca861.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen loads start a sync. The list is redrawn at
                // once from the loaded data, and again by the task if it finds changes.
                final String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586791104_d3dcdca861_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.callara.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors show as a long toast when they carry a non-empty message.
                final String msg = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast_1586791104_d3dcdca861.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //=======================================================================================
    // Receiver for SetRingtoneService results
    //=======================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    //=======================================================================================
    // Receiver for PlaylistManager status changes
    //=======================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The action string picks the branch below.
            if ("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // True when the service has no playlist or holds one matching the current
                // playlist. It is computed before playlist is replaced, since the check needs the
                // old object.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist's repeat mode is forced to OFF and its shuffle mode to
                // resolveShuffleMode(), overwriting whatever modes the saved file carried.
                final Playlist.RepeatMode saveRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode saveShuffleMode = resolveShuffleMode();

                // The manager passes its result through a static current playlist rather than
                // through the broadcast.
                final Playlist loaded = Podcast_1586791104_d3dcdca861_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // syncAudioServicePlaylist hands the new list to the service, keeping the
                    // current track if the service is on the same playlist. When wasPlaying is
                    // true the service is given the list again below.
                    syncAudioServicePlaylist(playlist);
                    bindAdapter();
                    // Saving right after loading makes the file on disk match the modes just
                    // applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When the manager could not load a saved playlist, one is rebuilt by expanding
                // the resource arrays.
                refreshPlaylistFromResources();

            } else if ("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the LOADED branch, except no save is sent here: the expand request
                // already asked the manager to save after expanding.
                final boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode saveRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode saveShuffleMode = resolveShuffleMode();

                final Playlist expanded = Podcast_1586791104_d3dcdca861_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncAudioServicePlaylist(playlist);
                    bindAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The animation stops whether or not an expanded playlist came back.
                stopRefreshAnimation();

            } else if (!"com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant.
                final String serviceStatus = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (serviceStatus != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(serviceStatus);
                    switch (status) {
                        // Only a failed expand stops the animation. Other error statuses are
                        // ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the playlist to the audio service, keeping the current track and play state of a matching playlist in progress
    private void syncAudioServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service's playlist is not equal to the current one, it must at least
                // pass isSamePlaylist against the new one. If it does, the current track is
                // located again in the new list.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // The other playlist keeps playing, and the new one is not handed to the
                        // service.
                        return; // a different playlist is in progress
                    }

                    // Locate the current track in the new, updated playlist
                    int index = currentPlaylist.getCurrentIndex();
                    // The track is searched for again when the service's list has no current
                    // index, or its item at that index is not the one the service reports as
                    // current. The search tries the item itself first, then its URI. Example: an
                    // episode at index 3 in the old list that sits at index 4 after a refresh is
                    // found at 4.
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentPlayingItem = audioService.getCurrentItem();
                        if (currentPlayingItem != null) {
                            index = newPlaylist.indexOf(currentPlayingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Set the cursor to our located index
                    if (newPlaylist.isValidIndex(index)) {
                        // An index of -1 or out of range leaves the new list's own cursor where it
                        // was.
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Assign the play state from the audio service
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the early return did not apply, including when the service had no
            // playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity. A missing listIndex reads as 0, which
        // scrolls to the top.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty or unlaid-out list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The play state and current track index are saved together with the
                        // scroll position.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    private void startPlaylistLoad(final long ifOlderThanMillisecs) {
        // The manager receives the file name and the age limit. onRestart passes one day, and
        // onCreate passes 0 while track info is shown or being fetched.
        final Intent loadIntent = new Intent("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.action.LOAD", null, this, Podcast_1586791104_d3dcdca861_PlaylistManager.class);
        loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMillisecs);
        startService(loadIntent);
    }

    private void startRefreshAnimation() {
        // The flag is set first. If the menu item already exists, its action view is expanded and
        // the flag cleared, because the request is fulfilled. Otherwise the flag stays set for
        // onCreateOptionsMenu.
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void refreshPlaylistFromResources() {
        // Sends an EXPAND request for the resource arrays and starts the refresh animation. The
        // EXPANDED or ERROR broadcast stops it.
        final Intent expandIntent = new Intent("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586791104_d3dcdca861_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // This id is the same literal as in onCreate's direct build, so both ways of building give
        // the playlist the same id.
        builder.id = "Podcast_1586791104_d3dcdca861/podcast_playlist_52";

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        builder.itemClassName = "com.callara.Podcast_1586791104_d3dcdca861_Episode";

        // The empty built playlist becomes the manager's current playlist before the expand
        // request is started.
        Podcast_1586791104_d3dcdca861_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586791104_d3dcdca861_track_files);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586791104_d3dcdca861_track_titles);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586791104_d3dcdca861_track_descriptions);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586791104_d3dcdca861_track_types);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save the result to PLAYLIST_FILENAME. That is why the EXPANDED
        // handler does not call savePlaylist itself.
        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing, or when the service holds
        // another playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Pending intent that plays a track through the audio service
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, String fromUri, final int requestCode) {
        // Flags of 0 let PendingIntent reuse an existing intent with the same request code, so
        // callers pass a fresh code from IdGenerator.nextId().
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, fromUri), 0);
    }

    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, String fromUri) {
        // The play intent carries the track index, player type 2, the playlist id when known, the
        // manager prefix and a title. It also carries a nested pending intent that loads the saved
        // playlist file.
        final Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            serviceIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        // Used when the service cannot resolve a playlist on its own
        serviceIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586791104_d3dcdca861_PlaylistManager.getPrefix());
        // The caller in the context menu passes the item's title here, and it is stored under the
        // TITLE extra.
        if (fromUri != null && !fromUri.isEmpty()) {
            serviceIntent.putExtra("com.callara.extra.TITLE", fromUri);
        }

        final Intent loadIntent = Podcast_1586791104_d3dcdca861_PlaylistManager.loadIntent(context, PLAYLIST_FILENAME);
        // The nested pending intent gets its own fresh request code, so it does not reuse another
        // pending intent.
        serviceIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return serviceIntent;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // The default is a non-null constant, so the method returns SEQUENTIAL.
        final Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return defaultShuffleMode == null ? (playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL)) : defaultShuffleMode;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means external storage is mounted with read and write access.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.callara.Podcast_1586791104_d3dcdca861.PlaylistManager.action.SAVE", null, this, Podcast_1586791104_d3dcdca861_PlaylistManager.class);
        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads its static current playlist, so that playlist is set before the
        // asynchronous SAVE request is started.
        Podcast_1586791104_d3dcdca861_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //=======================================================================================
    // Bind the adapter to the RecyclerView and scroll list
    //=======================================================================================

    private void bindAdapter() {
        // Returns when there is no list view to bind to.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context and as both listeners,
        // and passes in the playlist and the cache service as they are. Later calls swap the
        // playlist, and the cache service when it is known, on the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586791104_d3dcdca861));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        // Each bind scrolls back to the position saved in this activity's preferences.
        restoreScrollPosition();

        // Single-click play
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another playlist, so
            // an episode of this playlist that is already playing is not restarted. The request is
            // consumed in either case. Example: launched with AutoPlayTrack 2 while this playlist
            // is playing, nothing restarts and the value is reset to -1.
            if (pendingAutoPlayTrack >= 0) {
                final boolean thisPlaylistInProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistInProgress)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean thisPlaylistInProgress = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylistInProgress)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Starts playing the track at the given index, from its saved position if there is one
    private void playTrackAt(final int trackIndex) {
        // The list's cursor moves even when playback cannot start below.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter or no item at that index, or with no
        // service, nothing is sent.
        final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            // The service gets the playlist and is activated before the play intent arrives, so
            // the index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Action and class come from the service instance, so the intent reaches the same
            // service.
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // The cache service stores a resume position per URI. A negative value means there
                // is none, and playback starts from the beginning.
                final int seekTo = audioCacheService.getPosition(audioItem.uri);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
            // The title view is looked up again on the next status update.
            trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //=======================================================================================
    // Create the app layout, get saved instance state and create a playlist and adapter
    //=======================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base class is set up first.
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586791104_d3dcdca861_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup happens once per instance.
        if (toolbarColor == -1) {
            toolbarColor = ResourceLookup.getId(this);
        }

        // Restore from saved instance
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Track info counts as pending when the dialog was open, or when a fetch was running
            // and its item was saved.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is put back into the title view straight away.
                setStatusText(statusText);
            }
            // These flags restore the refresh menu state and how the playlist is built.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Capture parameters
        final Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is neither loading nor expanding, this activity decides how to get its
        // playlist. While it is busy, the activity waits for the manager's broadcast instead.
        if (!Podcast_1586791104_d3dcdca861_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track types and track files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586791104_d3dcdca861_track_types, R.array.Podcast_1586791104_d3dcdca861_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                final long oneDay = 1000 * 60 * 60 * 24;
                // While track info is shown or being fetched, load the saved playlist whatever its age
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? oneDay : 0);
            } else {

                // For a non-expandable playlist, the list is built synchronously from the four
                // resource arrays and bound immediately.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1586791104_d3dcdca861.this);

                builder.id = "Podcast_1586791104_d3dcdca861/podcast_playlist_52";

                final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(Podcast_1586791104_d3dcdca861.this,
                        R.array.Podcast_1586791104_d3dcdca861_track_files,
                        R.array.Podcast_1586791104_d3dcdca861_track_titles,
                        R.array.Podcast_1586791104_d3dcdca861_track_descriptions,
                        R.array.Podcast_1586791104_d3dcdca861_track_types);

                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                // The same modes as the broadcast handlers: the shuffle mode from
                // resolveShuffleMode and repeat mode OFF.
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;

                trackBuilder.itemClassName = "com.callara.Podcast_1586791104_d3dcdca861_Episode";

                playlist = trackBuilder.build();
                bindAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needsRefreshAction already came from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586791104_d3dcdca861_track_types, R.array.Podcast_1586791104_d3dcdca861_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // An expand already under way shows the refresh animation. The EXPANDED or ERROR
            // broadcast will stop it.
            if (Podcast_1586791104_d3dcdca861_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Take hardware volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container in the layout is filled here and again in onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation for track info dialog handling
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when a default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    //=======================================================================================
    // Handle per-item context menu selections
    //=======================================================================================

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // populateContextMenu puts the list index in the item id and the action in the group id.
        final int itemIndex = item.getItemId();

        // If the request did not have an associated playlist index, pass it up
        if (itemIndex == -1) {
            // Items with no list index go to the base class.
            return super.onContextItemSelected(item);
        }

        Intent startService;
        final int groupID = item.getGroupId();
        // Group ids map to actions as follows: 1–3 set sounds, 4 share, 6 track info, 11–13
        // download control, 14–19 playback and cached-file actions.
        switch (groupID) {
            case 1: // ringtone
                // Each sound type first needs write-settings access. setSoundWithPermission then
                // checks storage permission, and requestWriteSettingsPermission remembers the
                // choice until the settings screen returns.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    String errorMessage = null;
                    Intent shareItem = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // The description of the item is shared as plain text, with an
                            // app-name message as the fallback for an empty result.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ResourceLookup.getName(this, toolbarColor));
                            }
                            shareItem = new Intent(Intent.ACTION_SEND);
                            shareItem.setType("text/plain");
                            shareItem.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMessage = getString(R.string.error_could_not_get_selected_item);
                        }
                    } else {
                        errorMessage = getString(R.string.error_no_playlist);
                    }
                    if (errorMessage != null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (shareItem != null) {
                        startActivity(shareItem);
                    }
                }
                break;
            case 6: // track info
                // The item is stored and the progress dialog (id 3) is shown. onPrepareDialog then
                // starts the fetch for it.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only remote, non-live items can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this pending intent from matching an earlier
                        // one.
                        final int requestCode = IdGenerator.nextId();
                        final PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the URI, the autoplay flag and the play intent reaches
                            // the service through startService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                startService = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startService.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                startService.putExtra("com.callara.extra.AUTOPLAY", true);
                                startService.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(startService);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The same direct call or intent fallback as above, without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false);
                        } else {
                            startService = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(startService);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service. There is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // stream
            case 15: // play
                // Stream and play take the same path: playTrackAt with the row's index.
                playTrackAt(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause is sent only when the service is playing this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService = new Intent(audioService.getPauseAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                        startService(startService);
                    }
                }
                break;
            case 17: // stop
                // Same guard as pause: only the current track of this playlist can be stopped from
                // a row.
                if (audioService != null && playlist != null) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService = new Intent(audioService.getStopAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                        startService(startService);
                    }
                }
                break;
            case 18: // rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the current track, the service seeks to 0 and the stored position is
                    // reset. For any other track, only the stored position is reset, which needs
                    // the cache service. The list is redrawn only when something was reset.
                    if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setLevel(playlist.getUri(itemIndex), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLevel(playlist.getUri(itemIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent carries the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            startService = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startService.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(startService);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }

        // Every known group reports the selection as handled, even when its guard skipped the
        // action.
        return true;
    }

    private String describeTrack(final AudioItem audioItem) {

        // <title> (<author>, <details>, <date>) <uri>, or just the URI when there is no title
        String shara = "";

        // A null item leaves the text empty.
        if (audioItem != null) {

            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String author = audioItem.artist;
                final String description = audioItem.description;
                final String dateStr = audioItem.date;

                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasData = description != null && description.length() > 0;
                boolean hasDate = dateStr != null && dateStr.length() > 0;

                // Example: title "Ep 1" with a description "Intro" and no author or date becomes
                // "Ep 1 (Intro) " followed by the URI.
                shara = title;
                if (hasAuthor || hasData || hasDate) {
                    shara += " (";
                    if (hasAuthor) {
                        shara += author;
                        if (hasData) {
                            shara += ", " + description;
                        }
                        if (hasDate) {
                            final Date date = DateParser.parse(dateStr);
                            shara += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }

                    } else if (hasData) {
                        shara += description;
                        if (hasDate) {
                            final Date date = DateParser.parse(dateStr);
                            shara += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }

                    } else if (hasDate) {
                        final Date date = DateParser.parse(dateStr);
                        shara += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    shara += ")";
                }

                if (shara.length() > 0) {
                    shara += " ";
                }
                shara += audioItem.uri;

            } else {
                // Without a title, only the URI is used. An empty or null URI leaves the text
                // empty.
                final String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    shara += audioItem.uri;
                }
            }
        }

        // Every result passes through the listening_to format, including an empty one.
        return getString(R.string.listening_to, shara);
    }

    //=======================================================================================
    // Create the Options menu in the action bar
    //=======================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater menuInflater = getMenuInflater();

        // The menu resource is inflated first, then the share and refresh items are adjusted.
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Visible share is pinned as an always-shown action with its icon. Otherwise the item is
        // removed.
        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only while needsRefreshAction is true. An animation requested
        // before the item existed starts now.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu built here.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    //=======================================================================================
    // Respond to selections from the Options menu
    //=======================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;
        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                handled = true;
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the refresh, so bindAdapter can restore it
                // when the EXPANDED broadcast arrives.
                saveScrollPosition();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    // Sends the service's stop action when the service is known.
                    startService(new Intent(audioService.getStopAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                boolean canTry = false;
                // The item works only when the service is playing this playlist and it has a
                // current index. The playlist is handed to the manager so the episode screen reads
                // the same object. CLEAR_TOP closes activities above an existing episode screen in
                // the task.
                if (playlist != null && audioService != null) {
                    final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int listIndex = playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && listIndex != -1) {
                        canTry = true;
                        intent = new Intent(this, Podcast_1586791104_d3dcdca861_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", listIndex);
                        Podcast_1586791104_d3dcdca861_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (!canTry) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.share:
                handled = true;
                String msg = "";
                // If the service has an active track, the message uses its now-playing text,
                // unless that text equals the no_track string, followed by the current item's URI.
                // Otherwise the current item of this playlist is described. The app-name message
                // covers an empty result.
                if (audioService != null && audioService.hasActiveTrack()) {
                    final String streamTitle = audioService.getNowPlayingText();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        msg += getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ResourceLookup.getName(this, toolbarColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                break;
            // The shuffle items leave handled false, so they go to the base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
        // Anything not handled here falls through to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String alertMessage) {
        // The service and the playlist are updated separately, so each one works without the
        // other.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save state change
        final SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        // The mode is stored by enum name under REPEAT_MODE in the shared SoundBoardActivity
        // preferences.
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // Menu choices pass null and stay silent. Repeat indicator taps pass a message and show it
        // in the reused toast.
        if (alertMessage != null && alertMessage.length() > 0) {
            if (alertMessage != null && alertMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast_1586791104_d3dcdca861.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(alertMessage);
                    toast.show();
                }
            }
        }
    }

    //=======================================================================================
    // Do required cleanup
    //=======================================================================================

    @Override
    public void onDestroy() {
        // Cancels a running fetch and drops its item, so no info dialog is raised for this
        // instance afterwards.
        if (pendingLoaderTask != null) {
            pendingLoaderTask.cancel(true);
            pendingLoaderTask = null;
        }
        pendingAudioItem = null;

        // The service reference is dropped before the base class finishes destruction.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the row position, play state and current track are on disk
        // whenever the activity may be killed.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch under way is stored, so onCreate sees the item and treats track info as pending.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open. Otherwise no
        // offset is stored, and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // A pending animation request survives recreation and restarts when the menu is built
        // again.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The dialog view is inflated once and kept in trackInfoView. onPrepareDialog
                // fills it, and onSaveInstanceState reads its scroll offset.
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // progress while getting track info
                // Indeterminate progress while info is fetched. Cancelling it stops the task,
                // drops the item and removes the dialog, but only when a task is still stored.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoaderTask != null) {
                            pendingLoaderTask.cancel(true);
                            pendingLoaderTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while the dialog is meant to be showing.
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                final View artistLabelTextView = trackInfoView.findViewById(R.id.artist_heading);
                // The heading, rule and text of each section are shown together when the value is
                // non-empty, and all set to GONE otherwise. The same pattern repeats for album,
                // year, shoutcast and description.
                final View artistUnderlineLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabelTextView != null) {
                        artistLabelTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderlineLineView != null) {
                        artistUnderlineLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelTextView != null) {
                        artistLabelTextView.setVisibility(View.GONE);
                    }
                    if (artistUnderlineLineView != null) {
                        artistUnderlineLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                final View albumLabelTextView = trackInfoView.findViewById(R.id.album_heading);
                final View albumUnderlineLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabelTextView != null) {
                        albumLabelTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderlineLineView != null) {
                        albumUnderlineLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabelTextView != null) {
                        albumLabelTextView.setVisibility(View.GONE);
                    }
                    if (albumUnderlineLineView != null) {
                        albumUnderlineLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                final View yearLabelTextView = trackInfoView.findViewById(R.id.year_heading);
                final View yearUnderlineLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabelTextView != null) {
                        yearLabelTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderlineLineView != null) {
                        yearUnderlineLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabelTextView != null) {
                        yearLabelTextView.setVisibility(View.GONE);
                    }
                    if (yearUnderlineLineView != null) {
                        yearUnderlineLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                final View shoutcastLabelTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastUnderlineLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabelTextView != null) {
                        shoutcastLabelTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderlineLineView != null) {
                        shoutcastUnderlineLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabelTextView != null) {
                        shoutcastLabelTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderlineLineView != null) {
                        shoutcastUnderlineLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                final View descriptionLabelTextView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionUnderlineLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabelTextView != null) {
                        descriptionLabelTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderlineLineView != null) {
                        descriptionUnderlineLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll position is restored only when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabelTextView != null) {
                        descriptionLabelTextView.setVisibility(View.GONE);
                    }
                    if (descriptionUnderlineLineView != null) {
                        descriptionUnderlineLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing the progress dialog starts a fetch for the stored item. With no item, the
            // dialog is removed through a post, which runs after this prepare call returns.
            if (pendingAudioItem != null) {
                final AudioItem audioItem = pendingAudioItem;
                // For a live stream, stream info is fetched unless its URL is the one that last
                // failed. A known-bad URL skips straight to a dialog with title and description
                // only.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewBadHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        final Downloader.DownloadListener streamInfoCallback = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(final StreamInfo streamInfo) {
                                // Successful stream info goes to showTrackInfo, which does its
                                // dialog work through uiHandler.
                                showTrackInfo(audioItem, streamInfo);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only error codes -1 and -3 keep the failed url, so it is not fetched again.
                                if (errorCode == -1 || errorCode == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        final Downloader streamInfoTask = new Downloader(streamInfoCallback);
                        pendingLoaderTask = streamInfoTask;
                        // The stream URL is the task's only argument.
                        streamInfoTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }

                } else {
                    // Other items have their metadata read: from bundled assets through
                    // AssetInfoTask, and from any other URI through StreamInfoTask. Both use the
                    // same callback.
                    pendingAudioItem = audioItem;
                    final TrackInfoListener metadataCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The pending state is cleared and the progress dialog removed before
                            // the result is shown. A null result, or an activity that is
                            // finishing, shows nothing.
                            pendingLoaderTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                            if (trackInfo != null && !isFinishing()) {
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                // Metadata has no listener figures, so the shoutcast section is
                                // hidden.
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        pendingLoaderTask = assetInfoTask;
                        try {
                            String pathName = playlist != null ? playlist.folder : null;
                            String fileName = audioItem.uri;
                            // The folder is prefixed when it is non-empty. Example: folder "audio"
                            // and URI "ep1.mp3" give "audio/ep1.mp3".
                            String fullPath = pathName != null && !"".equals(pathName) ? (pathName + "/" + fileName) : fileName;
                            // openFd throws IOException when the asset cannot be opened.
                            AssetFileDescriptor afd = this.getAssets().openFd(fullPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure, the pending state is cleared and the progress dialog
                            // removed through uiHandler.
                            e.printStackTrace();
                            pendingLoaderTask = null;
                            pendingAudioItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamInfoTask mediaInfoTask = new StreamInfoTask(metadataCallback);
                        pendingLoaderTask = mediaInfoTask;
                        mediaInfoTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Pending state is cleared at once. The dialog changes are posted to uiHandler because
        // this method is also reached from the downloader's callback.
        pendingLoaderTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Real stream info adds the current song under the item's title and fills the
                    // listener section. Otherwise only the title is used.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) { // has information
                        final String lineEnd = System.getProperty("line.separator");
                        // Example: title "Station" and song "Tune" become "Station", a blank line,
                        // then "Tune".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? (audioItem.title + lineEnd + lineEnd + streamInfo.getSongTitle()) : audioItem.title;
                        // The status line reads online for any non-zero status, and offline for 0.
                        String listenerText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = listenerText;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean hasNewBadHtml(final String fromUri) {
        // A null URI returns false, so the live-stream path shows the info without fetching. Any
        // other URI returns true unless it equals the last failed URL.
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same test as the go-to-current-track handler: the service is playing this
        // playlist and it has a current index.
        final MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            boolean gotoCurrentTrackVisible = false;
            if (playlist != null && audioService != null) {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int listIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && listIndex != -1) {
                    gotoCurrentTrackVisible = true;
                }
            }
            gotoCurrentTrackMenuItem.setVisible(gotoCurrentTrackVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean canWriteSettings() {
        // From API 23 (M), write-settings access is a per-app setting checked with
        // Settings.System.canWrite. Before that, true is returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The choice is remembered because the answer arrives later in onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // The positive button opens the system write-settings screen for this
                        // package. Its result comes back under SETTINGS_PERMISSION_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Write access is checked again on return, because the screen has no yes-or-no result.
        // When access was granted and a choice is waiting, the pending sound continues to the
        // storage permission step.
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        // The choice is recorded first, because a permission answer arrives later.
        pendingRequestCode = soundType;
        pendingItemIndex = trackIndex;
        // Storage permission is needed before a sound can be set. A rationale dialog comes first
        // when the system asks for one. Both request paths use the sound type (1, 2 or 3) as the
        // request code, and onRequestPermissionsResult maps it back.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1586791104_d3dcdca861.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // With permission granted, 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM, and the pending choice is cleared.
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setAsSound(final int trackIndex, final int soundType) {

        // Checks run in order: storage mounted, a playlist present, an item at a valid index, not
        // a live stream, and a phone for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on a device without phone service.
                        // Notification and alarm sounds still go ahead.
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the
                            // RingtoneManager type. Its result broadcasts reach
                            // SetRingtoneReceiver.
                            final Intent startService = new Intent(this, SetRingtoneService.class);
                            startService.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            startService.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startService.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(startService);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request code for the write-settings screen. It is kept apart from codes 1–3, which are used
     * for permission requests.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as phone service. Only PHONE_TYPE_NONE, a device with
        // no phone radio, returns false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String soundTypeName(final int soundType) {
        int resId;
        // Turns a RingtoneManager type into its display name. Any other value throws, so callers
        // pass only the three types used here.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Lowercasing "Podcast" gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586791104_d3dcdca861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by BUTTON_POSITIVE and
        // BUTTON_NEGATIVE. Back or touching outside the dialog goes to the cancel listener.
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        // Codes 1–3 are the sound requests. An empty grantResults array, which the platform
        // returns for an interrupted request, counts as not granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared whatever the outcome, including requests passed to the
        // base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int cardColor) {
        // -1 leaves the previous swatch in place.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //=======================================================================================
    // Click event handler
    //=======================================================================================

    @Override
    public void onClick(View v) {

        // A null view is ignored.
        if (v == null) {
            return;
        }

        final int id = v.getId();
        // Play hands this playlist to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {

            // Launch the AudioService
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent startService = new Intent(audioService.getPlayAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                startService.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startService.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                startService(startService);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // Pause and stop go to the service's own actions, and only when the service is known.
            if (audioService != null) {
                final Intent startService = new Intent(audioService.getPauseAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                startService(startService);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent startService = new Intent(audioService.getStopAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                startService(startService);
            }

        } else if (id == R.id.prev) {
            // When the service is playing this playlist, it moves to the previous track. Otherwise
            // only the list's cursor moves and the rows are redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                final Intent startService = new Intent(audioService.getPrevAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                startService(startService);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            // Same as previous: the service advances, or else the cursor moves with MANUAL as the
            // reason.
            if (isPlayingThisPlaylist()) {
                final Intent startService = new Intent(audioService.getNextAction(), null, Podcast_1586791104_d3dcdca861.this, audioService.getClass());
                startService(startService);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap moves to the next mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode. With no playlist, the mode is read as OFF, so the
            // first tap picks ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void populateContextMenu(ContextMenu menu, final int listIndex) {
        // An index outside the playlist gets no entries at all. Each entry's group id picks the
        // action in onContextItemSelected, and its item id carries the list index.
        if (playlist != null && playlist.isValidIndex(listIndex)) {

            final AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a cache service, only the share entry is added.
            if (audioCacheService != null) {
                // The first branch covers remote items that are not local files and not yet
                // downloaded. The second covers local or downloaded items, and uses the playlist's
                // stored play state.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isDownloaded(audioItem.uri)) {
                    if (downloadEnabled) {
                        final String fromUri = audioItem.uri;
                        CacheItem.CacheState downloadState;
                        // Download is offered unless the entry is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING. Download-and-play is also left out while the entry is
                        // streaming.
                        final boolean isDownloadable = audioCacheService != null
                                && (downloadState = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (isDownloadable) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, listIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, listIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    final String fromUri = audioItem.uri;
                    // Cancel appears only while the entry is downloading.
                    final boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(13, listIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is offered unless the entry is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(fromUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, listIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    // For the current track, pause is offered while playing, stop while playing or
                    // paused, and rewind when the service position is past 0. For any other track,
                    // rewind depends on the stored cache position.
                    boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(listIndex);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(audioItem.uri) > 0) {
                        menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isPlayingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isPlayingThisPlaylist && playlist.isCurrentIndex(listIndex);
                    // Here the state comes from the playlist's stored playbackState, not from the
                    // service. Play is offered unless the row is the current track and Playing.
                    AudioService.PlaybackState currentPlayState = playlist.playbackState;
                    if (!isCurrentTrack || currentPlayState != AudioService.PlaybackState.Playing) {
                        menu.add(15, listIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause is offered for Playing or Preparing, and stop for any state except
                        // Stopped.
                        if (currentPlayState == AudioService.PlaybackState.Playing || currentPlayState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, listIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (currentPlayState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, listIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(audioItem.uri) > 0) {
                        menu.add(18, listIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose download the cache reports.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
                        menu.add(19, listIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share comes last, whatever the cache state.
            if (shareEnabled) {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onEpisodeClick(final int trackIndex) {
        // Negative indexes, such as -1 for a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        // The episode screen opens at this index. CLEAR_TOP closes any activities above an
        // existing episode screen in the task.
        Intent episodeIntent = new Intent(Podcast_1586791104_d3dcdca861.this, Podcast_1586791104_d3dcdca861_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast_1586791104_d3dcdca861_PlaylistManager.setCurrentPlaylist(playlist); // handed over without parceling
        // The episode intent is wrapped in an ActivityLauncher and passed to
        // AdLoader.showInterstitial.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }
}
