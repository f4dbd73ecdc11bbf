/*
 * Shows a podcast episode list and drives playback, downloads and ringtone setting for it by
 * talking to separate services. onStart binds an audio playback service and an audio cache service
 * and registers local broadcast receivers. onStop saves state, unbinds both and unregisters the
 * receivers, so the receivers and the cache service reference exist only between those calls. The
 * playlist comes either straight from resource arrays or, when expandable, from a playlist manager
 * service that loads, expands and saves it and reports back through broadcasts. A background task
 * brings the cache's per-episode download and playback records in line with files on disk and with
 * the playback service, and the list rows redraw after each change.
 */
package com.callara;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast38397 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Defaults for which extra actions the context menu offers; the instance flags below start
     * from these and are only read afterwards.
     */
    private static final boolean RINGTONE_ENABLED_DEFAULT = false;
    private static final boolean NOTIFICATION_ENABLED_DEFAULT = false;
    private static final boolean ALARM_ENABLED_DEFAULT = false;
    private static final boolean SHARE_ENABLED_DEFAULT = true;

    // Context menu groups; the first three are also the permission request codes
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    /**
     * Group ids for episode actions. populateContextMenu puts one of these in the group id and the
     * row position in the item id, and onContextItemSelected switches on the group.
     */
    private static final int AUDIO_SHOW_DETAILS = 6;
    private static final int AUDIO_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_DOWNLOAD = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_STREAM = 14;
    private static final int AUDIO_PLAY = 15;
    private static final int AUDIO_PAUSE = 16;
    private static final int AUDIO_STOP = 17;
    private static final int AUDIO_REWIND = 18;
    private static final int AUDIO_DELETE = 19;

    /**
     * Flags for DateUtils.formatDateTime in describeItem: show the date part, with month and
     * weekday names abbreviated.
     */
    private static final int DATE_FORMAT = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

    /**
     * Static, so it is shared by every instance of this screen; while false, populateContextMenu
     * leaves out the download and download-and-play entries.
     */
    private static boolean showDownloadOptions;

    private boolean ringtoneEnabled = RINGTONE_ENABLED_DEFAULT;
    private boolean notificationEnabled = NOTIFICATION_ENABLED_DEFAULT;
    private boolean alarmEnabled = ALARM_ENABLED_DEFAULT;
    private boolean shareEnabled = SHARE_ENABLED_DEFAULT;
    private boolean shareMenuVisible = true;

    /**
     * Episode whose details the progress dialog (id 3) is fetching. It is saved as a Parcelable,
     * so after a restart onCreate can tell that a fetch was underway.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose metadata download reported an error. isNewBadHtml compares
     * against it so that URL is not fetched again, and it is saved in the instance state. It is
     * volatile so a write from the Downloader callback is seen by reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * One static helper shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

    /**
     * True while the track-info dialog (id 2) should be shown. The dialog's OK and cancel
     * listeners clear it, and it is saved across restarts so onPrepareDialog can refill the
     * dialog.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState saves it and onPrepareDialog
     * reapplies it after the dialog is laid out.
     */
    int trackScrollY;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo or the TrackInfoListener and
     * saved in the instance state. onPrepareDialog hides any section whose value is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcast;
    String trackDescription;

    /**
     * Playlist behind the list. It may be replaced by the manager's copy, or by the service's own
     * instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the resource arrays describe tracks that the playlist
     * manager must expand; it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to play from the first track, consumed by onServiceConnected or setupList, whichever
     * first has both a playlist and the service.
     */
    private boolean startPlaybackOnReady;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Bound playback service. onServiceConnected sets it and only onDestroy clears it, so every
     * use checks for null.
     */
    private AudioService audioService;
    /**
     * Bound cache service, non-null only from cacheConnection's onServiceConnected until onStop
     * clears it.
     */
    private AudioCacheService audioCache;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Refresh spinner requested before the refresh menu item existed. onCreateOptionsMenu starts
     * it once the item is created, and the flag is kept in the instance state.
     */
    private boolean progressPending;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * -1 means not yet resolved. onCreate fills it from ResourceLookup.getId, and
     * ResourceLookup.getName uses it later for the fallback share text.
     */
    int primaryColor = -1;
    private int toolbarColor;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is kept in the instance state.
     */
    private boolean needsRefresh;

    /**
     * Sound request (RINGTONE, NOTIFICATION or ALARM) and track index that are waiting for a
     * permission result; -1 in both means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by setRepeatMode, so repeated taps replace its text.
     */
    private Toast toast = null;

    private int flagsX = -536870913;
    private int flagsY = -536870913;

    /**
     * serviceBinding marks a bindService call whose onServiceConnected has not arrived yet, so
     * onStart does not bind twice; the cache pair works the same way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean audioCacheBound;
    private boolean audioCacheBinding;

    /**
     * Latest cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot cacheSnapshot;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text shown in the track title view. It is saved and restored, so an error message
     * survives a restart.
     */
    private String statusText;
    private boolean blinkOn = false;
    /**
     * Handler created with the activity on the main thread; task callbacks post their dialog and
     * toast updates through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or setupList reaches it first plays it once and then resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Reacts to playback service broadcasts by redrawing the list, moving the seek bar and showing
     * errors in the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // We want to ignore intents that are not for this playlist
            if (!isPlayingThisPlaylist()) return;

            if ("com.callara.broadcast.STATE_CHANGED".equals(intentAction)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                // Rows show each episode's playback state, so any state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // The seek position drives both the bar and the elapsed-time label. The label
                    // view is looked up on first use and stays null when the layout lacks it, so
                    // each message retries the lookup.
                    int seekPos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.callara.broadcast.ERROR".equals(intentAction)) {
                // setTrackTitle also stores the text in statusText, so the error is restored after
                // a configuration change.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Reacts to cache service broadcasts. It redraws rows on status changes, tells the user when
     * one of this playlist's downloads is deleted, and starts a new reconciliation pass once a
     * cache file has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction) || "com.callara.AudioCache.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // indexOfUri returns -1 for URIs outside this playlist, so deletions for other
                // playlists produce no toast.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast38397.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files this screen asked the service to use, in
                // cacheConnection and onStart, start a new reconciliation pass.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38397_cache.dat"))) {
                    // Update in the background
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(intentAction)) {
                // Null or empty messages are dropped rather than shown as blank toasts.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38397.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one and
     * is handed to the playback service; a failed load falls back to expanding from resources; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // bSyncAudioService is decided against the old playlist, before it is replaced
                // below. It is false when the service holds a different playlist, and then only
                // syncServicePlaylist's own checks decide whether the service gets the new one.
                boolean bSyncAudioService = audioService != null;
                if (bSyncAudioService) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && !audioPlaylist.isSamePlaylist(playlist)) {
                        bSyncAudioService = false;
                    }
                }

                // Repeat mode is reset to OFF through repeatModeFromManager and the shuffle mode
                // comes from currentShuffleMode before the new playlist is adopted.
                Playlist.RepeatMode repeatMode = repeatModeFromManager();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Podcast38397_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters. syncServicePlaylist copies the service's current track and
                    // state into the new playlist before setupList binds it to the adapter and
                    // savePlaylist hands it to the manager.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    if (bSyncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner and asks the manager to save the
                // result.
                expandPlaylist();
            } else if ("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean bSyncAudioService = audioService != null;
                if (bSyncAudioService) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && !audioPlaylist.isSamePlaylist(playlist)) {
                        bSyncAudioService = false;
                    }
                }

                Playlist.RepeatMode repeatMode = repeatModeFromManager();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist pl = Podcast38397_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();

                    if (bSyncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner started by expandPlaylist or onCreate even when the manager
                // returned no playlist.
                stopRefreshProgress();
            } else if ("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.callara.Podcast38397.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String sStatus = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }


    /**
     * Connection to the playback service. On connect it reconciles the two playlists, starts a
     * cache pass and carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Sync to current playlist if there is one
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // When the service already holds the same non-empty playlist, this screen adopts
                // the service's instance so list rows and service share one current index and
                // state. If the service has a different non-empty playlist, that playlist is left
                // alone.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this playlist and is
                    // marked active.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track index from the launching intent wins over startPlaybackOnReady; both are
                // cleared so the request runs only once.
                if (autoPlayIndex >= 0) {
                    playEpisode(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackOnReady = false;
                } else if (startPlaybackOnReady) {
                    playEpisode(0);
                    startPlaybackOnReady = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };


    /**
     * Connection to the cache service. It selects the cache files, hands the service to the list
     * adapter and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // setCurrentFile selects audio_cache.dat and preloadFile asks for
            // Podcast38397_cache.dat; a LOADED broadcast for either name starts another pass in
            // AudioCacheServiceReceiver.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast38397_cache.dat");

            if (audioService != null && playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (playlist.isSamePlaylist(p)) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheService(audioCache);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the snapshot and the adapter's cache reference so rows stop reading from a
            // service that is gone; the cast picks the CacheSnapshot overload of setCacheService.
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());

            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };



    /**
     * On each run, toggles the elapsed-time label between visible and invisible, which makes it
     * blink. It does nothing while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    /**
     * Copies the service's playback position into the seek bar and time label, then reposts itself
     * every 1000 ms while the service plays, so it stops once playback ends or pauses. A position
     * of -1 means none is known, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Repeat after a second
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * Background pass that brings the cache service's per-episode records in line with files on
     * disk and with what the playback service is doing. It returns Boolean true when any record
     * changed, and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onPostExecute(Object o) {
            Boolean bItemUpdated = (Boolean) o;

            if (!isCancelled() && bItemUpdated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean bList = false;
            // Local copies, so onStop clearing the field or the UI thread replacing the playlist
            // cannot affect a running pass.
            final AudioCacheService audioCache = Podcast38397.this.audioCache;
            final Playlist playlist = Podcast38397.this.playlist;
            if (playlist != null && audioCache != null) {
                // Storage availability is read once per pass; while storage is not ready, every
                // file check below counts as missing.
                boolean bStorageReady = StorageUtils.isExternalStorageAvailable();
                boolean bDownloadAllowed = StorageUtils.isDownloadAllowed();

                // With the service known, each item is also checked against the service's current
                // track; without it, only file presence is checked.
                if (audioService != null) {
                    boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, bItemIsCurrentItem is only used
                    // together with bPlayingThis, so comparing with AudioItem.empty() cannot
                    // change the outcome.
                    AudioItem ai = bPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean bItemIsCurrentItem = item.isSameAs(ai);
                            if (audioCache.containsEntry(fromUri)) {
                                CacheItem cacheItem = audioCache.getItem(fromUri);
                                // A record marked downloaded loses that flag when its file is gone
                                // or storage is unavailable.
                                if (cacheItem.downloaded) {
                                    boolean pinnedExists = bStorageReady &&
                                            cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!pinnedExists) {
                                        audioCache.setFlag(fromUri, false);
                                        bList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheItemExists = bStorageReady &&
                                            cachedFileExists(audioCache, cacheItem.fileName);
                                    if (cacheItemExists) {
                                        audioCache.setFlag(fromUri, true);
                                    } else {
                                        audioCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    bList = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when downloads are allowed,
                                // skipping items that are not remote and live streams.
                                if (bDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!bPlayingThis || !bItemIsCurrentItem)) {
                                    audioCache.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    bList = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; other service states leave its record
                            // as it is.
                            if (bPlayingThis && bItemIsCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCache.setStatus(fromUri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    bList = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    bList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not playing anything, just check file presence for downloaded items
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (audioCache.containsEntry(fromUri)) {
                                CacheItem cacheItem = audioCache.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean pinnedExists = bStorageReady && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!pinnedExists) {
                                        audioCache.setFlag(fromUri, false);
                                        bList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheItemExists = bStorageReady &&
                                            cachedFileExists(audioCache, cacheItem.fileName);
                                    if (cacheItemExists) {
                                        audioCache.setFlag(fromUri, true);
                                    } else {
                                        audioCache.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    bList = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService ac = audioCache;
                }
            }

            // Autoboxed to Boolean for onPostExecute. It is also false when there was no playlist
            // or cache service to check.
            return bList;
        }

        @Override
        protected final void onCancelled() {
        }
    }


    /**
     * Opens the episode screen for the tapped row and ignores negative positions. The playlist
     * travels through Podcast38397_PlaylistManager's static current playlist rather than the
     * intent, and the launch goes through AdLoader.showInterstitial wrapped in an
     * ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) return;
        Intent epI = new Intent(this, Podcast38397_Episode.class);
        epI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        epI.putExtra("TRACK_INDEX", position);
        Podcast38397_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast38397.this, new ActivityLauncher(Podcast38397.this, epI));
    }


    /**
     * Builds the long-press menu for one row; nothing is added for an invalid index. Remote items
     * the cache has not downloaded get download and stream actions, and other items get play,
     * pause, stop, rewind and delete. Both sets need a bound cache service, and share is added
     * last whenever enabled.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Downloading
            if (audioCache != null) {
                boolean validStatus;
                // bIsFavorite selects the first set of actions. It is true only for a remote item
                // that is not a local file and has not been downloaded.
                boolean bIsFavorite = audioItem != null &&  audioItem.isRemote() && !audioItem.isLocalFile() && !audioCache.isDownloaded(audioItem.uri);
                if (bIsFavorite) {
                    if (showDownloadOptions) {
                        validStatus = false;
                        if (audioCache != null) {
                            CacheItem.CacheState status = audioCache.getStatus(audioItem.uri);
                            // Download is offered only when no download is queued, running or
                            // finished and the item is not playing; download-and-play is also
                            // hidden while the item streams.
                            validStatus = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                        }
                        if (validStatus) {
                            if (audioCache.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(AUDIO_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(AUDIO_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String fromUri = audioItem.uri;
                    validStatus = audioCache != null && audioCache.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING;
                    if (validStatus) {
                        menu.add(AUDIO_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = audioItem.uri;
                    validStatus = false;
                    if (audioCache != null) {
                        CacheItem.CacheState status = audioCache.getStatus(fromUri);
                        // Stream is hidden while the item streams, downloads, has been downloaded
                        // or plays.
                        validStatus = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
                    }
                    if (validStatus) {
                        menu.add(AUDIO_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current only when the service holds this same playlist and
                    // the row is its current index.
                    boolean bPlayingThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bIsCurrentItem = bPlayingThis && playlist.isCurrentIndex(position);

                    if (bIsCurrentItem && audioService.isPlaying()) {
                        menu.add(AUDIO_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (bIsCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind needs a position past 0: the live service position for the
                        // current track, otherwise the position the cache stored for the item.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getPosition(audioItem.uri) > 0) {
                        menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean bPlayingThis = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean bIsCurrentItem = bPlayingThis && playlist.isCurrentIndex(position);

                    // This branch reads the playlist's own playbackState, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Play is offered unless this row is already playing. Preparing counts as
                    // playing for Pause, and any state except Stopped allows Stop.
                    if (!bIsCurrentItem || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(AUDIO_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (bIsCurrentItem) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(AUDIO_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(AUDIO_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCache.getPosition(audioItem.uri) > 0) {
                        menu.add(AUDIO_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (audioItem != null && audioCache.isDownloaded(audioItem.uri)) {
                        menu.add(AUDIO_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Wraps the play intent in a PendingIntent for the playback service; download-and-play hands
     * it to the cache service. The caller's requestCode keeps separate calls from sharing one
     * PendingIntent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }


    /**
     * Builds a PLAY intent for the playback service carrying the track index, playlist id and the
     * manager's action prefix. It also carries a PendingIntent that, when sent, starts the
     * playlist manager loading Podcast38397_playlist.json; a fresh IdGenerator request code keeps
     * that PendingIntent from matching one made earlier.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38397_PlaylistManager.getActionPrefix());

        // The title extra is left out when it is null or empty.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent loadIntent = Podcast38397_PlaylistManager.createLoadIntent(context, "Podcast38397_playlist.json");
        PendingIntent intentPending = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", intentPending);

        return playIntent;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Carries out the action picked from the menu built by populateContextMenu. Download and
     * delete fall back to starting AudioCacheService with an intent when the cache service is not
     * bound. It returns true for every known group, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in populateContextMenu. -1 means the item did not
        // come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            Intent shareIntent = null;

            switch (item.getGroupId()) {
                case AUDIO_PLAY:
                    playEpisode(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCache != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String fromUri = selectedItem.uri;
                            audioCache.cancelDownload(fromUri);
                        }
                    }
                    break;
                case AUDIO_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean bIsCurrentItem = bPlayingThis && playlist.isCurrentIndex(trackIndex);

                        boolean bNeedsRefresh = false;

                        // For the current track, the service seeks to 0 and the cache's setLevel
                        // is called with 0 for the track's URI; any other track only gets the
                        // setLevel call. In both cases the rows are redrawn.
                        if (bPlayingThis && bIsCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                String uri = playlist.getUri(trackIndex);
                                audioCache.setLevel(uri, 0);
                            }
                            bNeedsRefresh = true;
                        } else if (audioCache != null) {
                            String uri = playlist.getUri(trackIndex);
                            audioCache.setLevel(uri, 0);
                            bNeedsRefresh = true;
                        }

                        if (bNeedsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case AUDIO_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean bIsCurrentItem = bPlayingThis && playlist.isCurrentIndex(trackIndex);
                        if (bPlayingThis && bIsCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // Pause and stop are sent through startService with the service's own
                            // action names, and only for this playlist's current track.
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case AUDIO_STOP:
                    if (audioService != null && playlist != null) {
                        boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean bIsCurrentItem = bPlayingThis && playlist.isCurrentIndex(trackIndex);
                        if (bPlayingThis && bIsCurrentItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case AUDIO_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Only remote items that are not live streams are downloaded; others are
                        // skipped without a message.
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(selectedItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case AUDIO_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            PendingIntent playIntent = null;
                            // Each download-and-play gets a new request code, so the PendingIntent
                            // handed to the cache service plays this particular track.
                            int reqCode = IdGenerator.nextId();
                            playIntent = createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, reqCode);
                            if (playIntent != null) {
                                if (audioCache != null) {
                                    audioCache.startDownload(selectedItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case AUDIO_STREAM:
                    playEpisode(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case AUDIO_DELETE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            if (audioCache != null) {
                                audioCache.deleteDownload(selectedItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Setting a sound takes two permissions in turn. First comes the system
                // write-settings permission, through requestWriteSettings and onActivityResult.
                // Then comes external storage, through setRingtoneWithPermission and
                // onRequestPermissionsResult.
                case RINGTONE:
                    if (ringtoneEnabled) {
                        // First make sure we may write the system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE, trackIndex);
                        } else {
                            // Request permission, then return here
                            requestWriteSettings(RINGTONE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION:
                    if (notificationEnabled) {
                        // First make sure we may write the system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION, trackIndex);
                        } else {
                            // Request permission, then return here
                            requestWriteSettings(NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case ALARM:
                    if (alarmEnabled) {
                        // First make sure we may write the system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM, trackIndex);
                        } else {
                            // Request permission, then return here
                            requestWriteSettings(ALARM, trackIndex);
                        }
                    }
                    break;
                case SHARE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // describeItem already wraps its text in listening_to; the
                                // fallback with the app name applies only when the result is
                                // empty.
                                String desc = describeItem(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, ResourceLookup.getName(this, primaryColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            } else {
                                // SHOW ERROR
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // SHOW ERROR
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case AUDIO_SHOW_DETAILS:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingTrackItem for that id to start the metadata fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Sets up the list and restores dialog and status state, then obtains a playlist. If the
     * manager is already loading or expanding, the screen waits for its broadcast. Otherwise an
     * expandable playlist is loaded from the saved file, and a plain one is built directly from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38397_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (primaryColor == -1) {
            primaryColor = ResourceLookup.getId(this);
        }

        boolean restartedTask = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingTrackItem means a metadata fetch was underway before the restart;
            // it also makes the load below pass 0 instead of the one-day age.
            if (pendingTrackItem != null) {
                restartedTask = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status or error text back into the track title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not start the track
        // again.
        if (i != null && savedInstanceState == null) {
            autoPlayIndex = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnReady = false;

        // Avoids starting a second load while the manager is still busy; the running one reports
        // through PlaylistManagerReceiver, which onStart registers.
        if (!Podcast38397_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38397_track_types, R.array.Podcast38397_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needsRefresh = true;
                // 86,400,000 ms is 24 hours, so on a normal start a saved playlist up to a day old
                // is accepted. When the track-info dialog is showing or a fetch was restored, the
                // age passed is 0.
                loadPlaylist(!showingTrackInfo && !restartedTask ? 86400000L : 0L);
            } else {
                // Build playlist from internal resources. Don't need to expand or load it
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives its playlist the same id.
                builder.id = "Podcast38397/podcast_playlist_62";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38397_track_files, R.array.Podcast38397_track_titles, R.array.Podcast38397_track_descriptions, R.array.Podcast38397_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38397_Episode";
                playlist = resourceBuilder.build();
                setupList();
            }
        } else {
            // After a restart these flags came from the saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38397_track_types, R.array.Podcast38397_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion already running; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Podcast38397_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }


    /**
     * Creates the two managed dialogs. Id 2 shows track details from a layout inflated here and
     * kept in trackInfoView, and id 3 is an indeterminate progress dialog shown while metadata
     * loads. Their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item. removeDialog discards
                        // the dialog, so the next showDialog(3) creates a new one. Nothing happens
                        // when no task is stored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            Podcast38397.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Inflates the options menu and drops share or refresh when they do not apply. The refresh
     * item is kept for the spinner helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept so startRefreshProgress and stopRefreshProgress can expand or
        // collapse its action view; a spinner requested earlier starts here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }


    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }


    /**
     * Cancels any metadata fetch and drops the playback service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Cases that open a screen set intent, which is started after the
     * switch; bHandled records the others.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean bHandled = false;
        switch (item.getItemId()) {
            // Go-to-current-track opens the episode screen only when the service holds this
            // playlist and it has a current index; otherwise it shows a toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (bPlayingThis && currentIndex != -1) {
                        intent = new Intent(Podcast38397.this, Podcast38397_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38397_PlaylistManager.setCurrentPlaylist(playlist);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        bHandled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    bHandled = true;
                }
                break;
            case R.id.share:
                String desc = "";
                // Share text prefers the service's now-playing text plus the track URI, then the
                // playlist's current item through describeItem, and finally listening_to with the
                // app name. The no_track placeholder text is not treated as a title.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (desc.length() > 0) desc += " ";
                        desc += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeItem(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, ResourceLookup.getName(this, primaryColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
                bHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because expanding replaces the list, and
                // setupList then restores the saved position.
                saveListPosition();
                expandPlaylist();
                bHandled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_single:
                // Repeat changes apply only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    bHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    bHandled = true;
                }
                break;
            case R.id.preferences:
                intent = new Intent(Podcast38397.this, PodcastPreferences.class);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                bHandled = true;
                break;
        }

        if (intent != null) {
            Intent fIntent = intent;
            startActivity(fIntent);
            bHandled = true;
        }

        return bHandled || super.onOptionsItemSelected(item);
    }


    /**
     * Fills a managed dialog each time it is shown. For id 2 it writes the stored track fields
     * into the info layout. For id 3 it starts the metadata fetch for pendingTrackItem: a
     * stream-status download for live streams, an asset reader for bundled files, and a stream
     * reader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skips filling when the dialog has been closed or its view does not exist yet.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }

            View view;
            view = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional section, with its heading and divider, is shown when its value is
            // non-empty and set to GONE otherwise, so an empty field leaves no gap.
            if (trackArtist != null && trackArtist.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (shoutcast != null && shoutcast.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(shoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackScrollY);
                            }
                        });
                    }
                }
            } else {
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URL failed last time is not fetched again; the dialog
                    // opens with empty stream info instead.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener loadCallback = new Downloader.DownloadListener() {
                            @Override
                            public void onError(String url, int errorCode) {
                                // Records the failing URL so isNewBadHtml skips it next time.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        Downloader downloader = new Downloader(loadCallback);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast38397.this.removeDialog(3);
                                        trackTitle = item.title;
                                        shoutcast = "";
                                        trackArtist = info != null ? info.artist : "";
                                        trackAlbum = info != null ? info.album : "";
                                        trackYear = info != null ? info.year : "";
                                        trackDescription = item.description;
                                        trackScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder audio and uri ep1.mp3 give audio/ep1.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Podcast38397.this.removeDialog(3);

                                        // Show the error
                                        String errMsg = getString(R.string.show_track_info_error);
                                        errMsg += " (" + item.uri + ")";
                                        Toast.makeText(Podcast38397.this, errMsg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        String url = item.uri;
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(url);
                    }
                }
            } else {
                // With no item to inspect, only an error toast is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = getString(R.string.show_track_metadata_error);
                            Toast.makeText(Podcast38397.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    /**
     * Shows go-to-current-track only when the service holds this playlist and a current index
     * exists. The supportInvalidateOptionsMenu calls in the receivers and the service connection
     * re-run this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean bEnable = false;
            if (playlist != null && audioService != null) {
                boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (bPlayingThis && currentIndex != -1) {
                    bEnable = true;
                }
            }

            menuItem.setVisible(bEnable);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        if (retainingInstance) {
            retainingInstance = false;
        }
    }


    /**
     * Finishes the storage permission request made by setRingtoneWithPermission. The request code
     * is the RINGTONE, NOTIFICATION or ALARM constant, mapped to the matching RingtoneManager type
     * for the stored pendingItemIndex. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed after AdLoader.reset. It
     * is re-expanded when the manager's status is EXPANDED, reloaded with the one-day age when it
     * is SAVED, and left alone for any other status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast38397_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Saves everything onCreate reads back: the item being fetched, the last failing stream URL,
     * dialog contents and scroll, the spinner and refresh flags, and the status text. The scroll
     * is written only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", shoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }


    /**
     * Binds both services and registers the four local receivers. Each step is guarded so that a
     * repeated onStart without onStop neither binds nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            // Player type 2 is the value this class sends with every play request and assigns to
            // audioService.playerType.
            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it is not destroyed when onStop
            // unbinds from it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast38397_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }


    /**
     * Reverses onStart: saves the playlist, cancels reconciliation, unbinds both services,
     * unregisters the receivers and forgets cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is saving or expanding.
        if (playlistExpandable && !Podcast38397_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache is saved before audioCache is cleared below, because afterwards there would be
        // no service reference to save.
        AudioCacheService.saveCache(this, audioCache);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use.
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }


    /**
     * Keeps the swatch color unless it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared reachabilityChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38397_activity_title);
    }


    /**
     * Handles the transport and indicator buttons. Play, pause and stop go to the service by
     * intent. Previous and next go to the service only when it holds this playlist; otherwise they
     * just move this playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays this playlist's current index, or 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // SHOW ERROR
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // SHOW ERROR
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                String message;

                // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettings. If the permission now exists and a request is pending, the storage
     * permission step continues; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequest, pendingItemIndex);
                }
            } else {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * OK and Cancel share one listener, which tells them apart by the button id; the cancel
     * listener handles the dialog being cancelled without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }


    /**
     * Records the request, then asks the user to open the system screen where this app can be
     * allowed to change system settings. The answer comes back in onActivityResult with code 50,
     * and declining or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int code, final int trackIndex) {
        pendingRequest = code;
        pendingItemIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case  DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, handler, cancelHandler);
    }


    /**
     * Before Android 6.0 (M) there is no runtime write-settings check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean bHavePermission = true;
        if (android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            bHavePermission = Settings.System.canWrite(this);
        }

        return bHavePermission;
    }


    /**
     * Second permission step. With external storage writable, it sets the sound at once and clears
     * the pending request. Otherwise it asks for storage permission, first showing an explanation
     * when the system says a rationale should be shown. The action constant is the request code,
     * so onRequestPermissionsResult knows which sound type to set.
     */
    private void setRingtoneWithPermission(final int code, final int trackIndex) {
        pendingRequest = code;
        pendingItemIndex = trackIndex;

        // See if we can write to external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (code) {
                case RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequest = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String groups = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case  DialogInterface.BUTTON_POSITIVE:
                                // pendingRequest is read when OK is clicked and still holds the
                                // code stored on entry unless something cleared it.
                                ActivityCompat.requestPermissions(Podcast38397.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(groups, handler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
                // onRequestPermissionsResult() callback will continue processing
            }
        }
    }


    /**
     * True for a non-null URL other than the one that last failed.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNewBadHtml = html != null && !html.equals(lastBadHtml);
        return isNewBadHtml;
    }


    /**
     * cache.getFilePath turns the stored file name into a full path; a null or empty name counts
     * as missing.
     */
    private boolean cachedFileExists(AudioCacheService cache, String path) {
        return cache != null && path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
    }


    /**
     * Collapses the refresh item's action view and cancels any start still waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }


    /**
     * Expands the refresh item's action view. If the menu does not exist yet, it sets
     * progressPending so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }


    /**
     * Repeat mode applied to playlists arriving from the manager; it is always OFF.
     */
    private Playlist.RepeatMode repeatModeFromManager() {
        return Playlist.RepeatMode.OFF;
    }


    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // Sequential if we don't know of anything else to use
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }


    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in the com.callara.SoundBoardActivity preferences, with commit writing synchronously. A null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }


    // Hands the reloaded playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds the same playlist but one not equal (isEqualTo) to the playlist
        // field, the new playlist takes over the service's current track. The service index is
        // used if it still points at the service's current item; otherwise that item is looked up
        // in the new playlist, first as an item and then by URI. For example, service index -1
        // with the item's URI at position 5 gives current index 5. A service holding a different
        // playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    /**
     * Creates the list adapter on first use, or gives the existing one the current playlist and
     * the cache service when it is bound. It then restores the saved scroll position and handles a
     * pending auto-play, which starts only when the service is stopped, or paused on another
     * playlist.
     */
    private void setupList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast38397);
            recyclerView.setAdapter(pa);
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheService(audioCache);
                }
            }
        }

        restoreListPosition();

        // Auto-play needs both a playlist and the service; without them the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) return;

        if (autoPlayIndex >= 0) {
            boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bPlayingThis)) {
                playEpisode(autoPlayIndex);
            }
            autoPlayIndex = -1;
            startPlaybackOnReady = false;
        } else if (startPlaybackOnReady) {
            boolean bPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !bPlayingThis)) {
                playEpisode(0);
            }
            startPlaybackOnReady = false;
        }
    }


    /**
     * True only when the bound service's playlist is the same playlist as this screen's;
     * AudioServiceReceiver and the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean bPlayingThis = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return bPlayingThis;
    }


    /**
     * Scrolls to the row index saved under listIndex in this activity's preferences, or 0 when
     * none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Asks the manager to load Podcast38397_playlist.json, passing maxAgeMillisecs as the allowed
     * age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent playlistIntent = new Intent("com.callara.Podcast38397.PlaylistManager.action.LOAD", null, this, Podcast38397_PlaylistManager.class);
        playlistIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38397_playlist.json");
        playlistIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }


    /**
     * Seeds the manager with a playlist built with no tracks but with this screen's id and
     * settings, then asks it to expand the resource arrays into tracks and save them to
     * Podcast38397_playlist.json. The spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.callara.Podcast38397.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38397_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38397/podcast_playlist_62";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38397_Episode";

        Podcast38397_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38397_track_files);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38397_track_titles);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38397_track_descriptions);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38397_track_types);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38397_playlist.json");
        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }



    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the service starts, so the SAVE action can read it.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.callara.Podcast38397.PlaylistManager.action.SAVE", null, this, Podcast38397_PlaylistManager.class);
        playlistIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38397_playlist.json");
        Podcast38397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }


    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current track in this activity's preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /**
     * Starts playback of one row. The playlist's current index is set first, so the service
     * receives a playlist already pointing at the track. Playback resumes at the cache's stored
     * position when that is 0 or more. Nothing is sent without an adapter item or a service
     * reference, and if the connection is down the play intent also rebinds.
     */
    private void playEpisode(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem ai = null;

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            ai = adapter.getItem(position);
        }

        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", position);
            if (audioCache != null) {
                int seekPosition = audioCache.getPosition(ai.uri);
                if (seekPosition >= 0) {
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                }
            }

            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }


    /**
     * Builds share text: the title, then in parentheses whichever of artist, album and formatted
     * year exist, then the URI, all passed through listening_to. For example, title T, artist A,
     * album B, no year and URI U give T (A, B) U. Without a title, only the URI is used.
     */
    private String describeItem(AudioItem selectedItem) {
        String desc = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;

                boolean hasOne = artist != null && artist.length() > 0;
                boolean hasTwo = album != null && album.length() > 0;
                boolean hasThree = year != null && year.length() > 0;

                if (hasOne || hasTwo || hasThree) {
                    title += " (";
                    if (hasOne) {
                        title += artist;
                        if (hasTwo) {
                            title += ", " + album;
                        }
                        if (hasThree) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DATE_FORMAT);
                        }
                    } else if (hasTwo) {
                        title += album;
                        if (hasThree) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DATE_FORMAT);
                        }
                    } else if (hasThree) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DATE_FORMAT);
                    }

                    title += ")";
                }

                desc = title;
                if (desc.length() > 0) desc += " ";
                desc += selectedItem.uri;
            } else {
                if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
                    desc = selectedItem.uri;
                }
            }
        }

        desc = getString(R.string.listening_to, desc);
        return desc;
    }


    /**
     * Fills the track-info fields on the UI thread and shows dialog 2 after removing progress
     * dialog 3. With stream info, the song title follows the episode title after a blank line, and
     * the caption lists online status (status not 0), current and unique listeners, peak, maximum
     * and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast38397.this.removeDialog(3);
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        int resId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String caption = getString(resId);

                        caption += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        caption += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        caption += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        caption += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcast = caption;
                    } else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Shows the text in the track title view and keeps it in statusText, so onSaveInstanceState
     * preserves it.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }


    /**
     * Asks SetRingtoneService to set the chosen track as the sound of the given RingtoneManager
     * type. It refuses with a toast when external storage is not mounted, there is no playlist or
     * valid item, the item is a live stream, or a ringtone is requested on a device without a
     * phone radio.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            String typeName = getRingtoneLabel(type);
            Toast.makeText(Podcast38397.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Podcast38397.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (selectedItem != null) {
            if (selectedItem.type.isLiveStream()) {
                String typeName = getRingtoneLabel(type);
                Toast.makeText(Podcast38397.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                return;
            }

            // isNotPhone is false only when the device reports PHONE_TYPE_NONE, so takeCall is
            // true for a ringtone request on such a device.
            boolean takeCall = !isNotPhone() && type == RingtoneManager.TYPE_RINGTONE;
            if (takeCall) {
                Toast.makeText(Podcast38397.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            }
        } else {
            Toast.makeText(Podcast38397.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }


    // True unless the device reports that it has no phone radio
    private boolean isNotPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Maps a RingtoneManager type to its label string. Any other type throws
     * IllegalArgumentException; listing default first does not change how the switch matches.
     */
    private String getRingtoneLabel(int type) {
        int id = 0;

        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
        }

        return getString(id);
    }


    private static boolean isExternalStorageMounted() {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isMounted;
    }

    /**
     * Builds the analytics event name podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }
}
