/*
 * Runs a podcast episode list screen. It builds a playlist from resource arrays or loads one
 * through Podcast38378_PlaylistManager, shows it in a RecyclerView through PlaylistAdapter, and
 * hands playback to a bound AudioService and download records to a bound AudioCacheService.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes all
 * of it after saving the playlist and cache. Each time a service connects, the playlist is pushed
 * to it and CacheSyncTask reconciles cache records with files on storage and with the player
 * state. Requests to set an item as ringtone, notification or alarm sound keep their target in
 * pendingRingtoneType and pendingItemIndex while permission prompts run.
 */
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

/**
 * PlaylistAdapter calls back into onEpisodeClick for row taps and into populateContextMenu for
 * long presses. onClick handles the player buttons by their view ids.
 */
public class Podcast38378 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A single helper shared by every instance. isParentReachable asks it whether the parent
     * screen can be reached under the "material" style.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
        new AndromoActivity.NavigationHelper();

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog (3) is
     * shown while metadata is fetched, and it is then removed and replaced by the info sheet (2).
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, which onActivityResult checks. It cannot
     * clash with the storage permission request codes, which are the menu kinds 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These four switches are fixed in code: player controls and now-playing text are off, the
     * cache is on, and the load notification is off. Callers test them where the matching feature
     * would act.
     */
    private static boolean isPlayerControlsEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static boolean isLoadNotificationEnabled() {
        return false;
    }

    /**
     * Applied to every playlist that arrives through PlaylistManagerReceiver, so a loaded file
     * never keeps a different repeat mode.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Stays -1 until onCreate looks it up through ResourceLookup.getId. The share actions use it
     * to get a fallback name for the "listening to" text.
     */
    int themeId = -1;
    private TextView trackTitleView;
    /**
     * The last error or status line shown in the track title view. It is saved in the instance
     * state and shown again by onCreate after recreation.
     */
    private String statusText;

    /**
     * Holds the menu kind (1 ringtone, 2 notification, 3 alarm), not a RingtoneManager type, for
     * the item in pendingItemIndex while a permission prompt is open. A value of -1 in either
     * field means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Group ids for context menu entries. populateContextMenu passes the track index as the item
     * id, so onContextItemSelected reads the action from getGroupId and the track from getItemId.
     */
    private static final int MENU_CONTEXT_SET_AS_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;

    private static final int MENU_CONTEXT_TRACK_INFO = 6;

    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_STREAM = 14;
    private static final int MENU_CONTEXT_PLAY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_SEEK_TO_START = 18;
    private static final int MENU_CONTEXT_DELETE = 19;

    /**
     * Read from the launching intent in onCreate, and only on first creation.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Null until onCreate builds it from resources or a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast delivers it. Almost every handler checks it first.
     */
    private Playlist playlist;
    private CacheSnapshot cacheState;
    /**
     * Refreshed in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private Toast toast = null;
    private TextView currentTimeView;

    private int pendingSeekPosition = -536870913;
    private int lastKnownPosition = -536870913;
    /**
     * Each service has a bound flag and a starting flag. Together they keep onStart and playTrack
     * from issuing a second bind while one is pending. onStop resets both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private boolean audioCacheBound;
    private boolean audioCacheStarting;

    /**
     * A track index from the launching intent that should start playing once both the playlist and
     * the service exist. Whichever of onServiceConnected or setupAdapter runs last with both
     * present plays it and resets the index to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played under the same conditions as autoPlayTrack. onCreate sets it
     * to false, and every consumer clears it after use.
     */
    private boolean startPlaybackPending;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by each startCacheSync call. onStop cancels the most recent task.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null while the menu has not been created or when refresh was removed because the playlist
     * cannot be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner is wanted but there is no menu item yet. onCreateOptionsMenu
     * then attaches it. It is saved as StartProgressWhenActionReady so a rotation during a refresh
     * keeps the spinner.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a non-configuration instance, that is, on a configuration
     * change. onPause sets it back to false.
     */
    private boolean retainingInstance;

    /**
     * State of the track-info sheet. All of these fields go through onSaveInstanceState so the
     * sheet can be rebuilt with the same text after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The metadata fetch in flight, if any. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and set to null as soon as a result is handled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * These flags gate the ringtone, notification, alarm and share handlers in
     * onContextItemSelected. Only sharing is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * The value the blink runnable will apply next. It flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper. Results from background fetches are posted through it so the dialogs are touched
     * only on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Static and false unless set elsewhere. While it is false, populateContextMenu adds no
     * download entries.
     */
    private static boolean downloadEnabled;

    /**
     * Runs on the main thread when the bind from onStart or playTrack completes. It links the
     * activity's playlist with whatever the service is already playing, starts a cache sync, and
     * starts any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance. The cast assumes the service
            // returns a ServiceBinder.
            Podcast38378.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast38378.this.audioServiceBound = true;
            isPlayerControlsEnabled();
            if (Podcast38378.this.playlist != null && Podcast38378.this.audioService != null) {
                Playlist currentPlaylist = Podcast38378.this.audioService.getPlaylist();
                // A service already holding a non-empty playlist with the same identity is
                // adopted, so the activity and the service share one object with the current index
                // and state. A non-empty playlist of another identity is left untouched. An empty
                // or missing one is replaced by this screen's playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Podcast38378.this.playlist.isSamePlaylist(currentPlaylist)) {
                        Podcast38378.this.playlist = currentPlaylist;
                        Podcast38378.this.audioService.playerType = 2;
                        Podcast38378.this.audioService.setActive(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast38378.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    Podcast38378.this.audioService.setPlaylist(Podcast38378.this.playlist);
                    Podcast38378.this.audioService.playerType = 2;
                    Podcast38378.this.audioService.setActive(isCacheEnabled());
                }
                isCacheEnabled();
                Podcast38378.this.startCacheSync();
                // Autoplay wins over startPlaybackPending. For example, launching with
                // AutoPlayTrack = 3 after the playlist was built in onCreate plays track 3 here,
                // then sets autoPlayTrack to -1 and clears the pending flag.
                if (Podcast38378.this.autoPlayTrack >= 0) {
                    Podcast38378.this.playTrack(Podcast38378.this.autoPlayTrack);
                    Podcast38378.this.autoPlayTrack = -1;
                    Podcast38378.this.startPlaybackPending = false;
                } else if (Podcast38378.this.startPlaybackPending) {
                    Podcast38378.this.playTrack(0);
                    Podcast38378.this.startPlaybackPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
            // service is known.
            Podcast38378.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The service field keeps its last value until onDestroy.
            Podcast38378.this.audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, it picks the shared and per-screen cache files, passes the
     * service to the adapter so rows can show download states, and starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder audioCacheBinder = (ServiceBinder) service;
            Podcast38378.this.audioCacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
            Podcast38378.this.audioCacheBound = true;
            // A LOADED broadcast for either of these two file names later triggers another sync
            // and a list redraw in AudioCacheServiceReceiver.
            Podcast38378.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Podcast38378.this.audioCacheService.preloadFile("Podcast38378_cache.dat");
            isCacheEnabled();
            // The player service is marked active only when it is on this screen's playlist.
            if (Podcast38378.this.audioService != null && Podcast38378.this.playlist != null && Podcast38378.this.playlist
                    .isSamePlaylist(Podcast38378.this.audioService.getPlaylist())) {
                Podcast38378.this.audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast38378.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(Podcast38378.this.audioCacheService);
            }
            Podcast38378.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Podcast38378.this.audioCacheBound = false;
            // The adapter is given a null snapshot so rows stop showing cache states that can no
            // longer be queried.
            Podcast38378.this.cacheState = null;
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast38378.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each tick, which
     * makes it blink. blinkVisible holds the value that the next tick will apply.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast38378.this.currentTimeView != null) {
                Podcast38378.this.currentTimeView.setVisibility(Podcast38378.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast38378.this.blinkVisible = !Podcast38378.this.blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label, then re-posts itself every 1000
     * ms while the service reports playing. It stops by not re-posting once playback halts. A
     * position of -1 sets the bar to -1 and shows "0:00". Without a seek bar nothing is drawn or
     * scheduled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast38378.this.audioService != null) {
                if (Podcast38378.this.seekBar != null) {
                    int playingPos = Podcast38378.this.audioService.getCurrentPosition();
                    if (playingPos != -1) {
                        Podcast38378.this.seekBar.setProgress(playingPos);
                        Podcast38378.this.setCurrentTimeText(formatTime(playingPos));
                    } else {
                        Podcast38378.this.seekBar.setProgress(playingPos);
                        Podcast38378.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast38378.this.audioService.isPlaying()) {
                        Podcast38378.this.seekBar.postDelayed(Podcast38378.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isPlayerControlsEnabled();
            }
        }
    };

    /**
     * Wraps the play intent for AudioService. Callers pass a fresh request code each time so
     * PendingIntents for different tracks stay distinct: the platform treats PendingIntents with
     * the same request code and equal intents as the same one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, episodeTitle), 0);
    }

    /**
     * The play intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix, and a non-empty title. It also carries a
     * PendingIntent to the manager's load action for the playlist JSON file, so whoever fires it
     * can have the manager load that file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        String prefixKey = "com.callara.extra.PLAYLIST_MANAGER_PREFIX";
        String actionPrefix =
            Podcast38378_PlaylistManager.getActionPrefix();
        playIntent.putExtra(prefixKey, actionPrefix);
        if (episodeTitle != null && !episodeTitle.isEmpty()) {
            playIntent.putExtra("com.callara.extra.TITLE", episodeTitle);
        }
        Intent loadIntent =
            Podcast38378_PlaylistManager.createLoadIntent(context, "Podcast38378_playlist.json");
        Intent playlistManagerIntent = loadIntent;
        // IdGenerator supplies a new request code so this PendingIntent is distinct from earlier
        // ones.
        PendingIntent loadPendingIntent =
            PendingIntent.getService(context, IdGenerator.nextId(), playlistManagerIntent, 0);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Saves the track-info text, the refresh state and the status line. trackInfoItem is stored
     * only while a fetch is in flight, and onCreate treats its presence as a sheet being shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        // The URI of the last live stream whose info fetch came back empty is kept so a recreated
        // screen does not fetch it again.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view here because the field is otherwise
                // set only when the sheet opens.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records the request, then checks storage write access. If access is missing, it either shows
     * a rationale dialog or asks directly, using the menu kind as the request code so
     * onRequestPermissionsResult can finish the job. If access is granted, it calls setAsRingtone
     * at once. The pending values are cleared only on that granted path. The prompt paths clear
     * them in their own handlers.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        // This branch runs while external storage write access is missing.
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showPermissionDialog sends both buttons to this one listener, so which
                        // tells OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat
                                    .requestPermissions(
                                        Podcast38378.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast38378.this.pendingRingtoneType);
                                return;
                            // Declining drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast38378.this.pendingRingtoneType = -1;
                                Podcast38378.this.pendingItemIndex = -1;
                                return;
                            default:
                                Podcast38378.this.pendingRingtoneType = -1;
                                Podcast38378.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast38378.this.pendingRingtoneType = -1;
                        Podcast38378.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat
                .requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Menu kinds map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
        // (2), 3 to TYPE_ALARM (4). For example, kind 3 calls setAsRingtone(itemIndex, 4). Any
        // other kind does nothing.
        switch (ringtoneType) {
            case 1 :
                setAsRingtone(itemIndex, 1);
                break;
            case 2 :
                setAsRingtone(itemIndex, 2);
                break;
            case 3 :
                setAsRingtone(itemIndex, 4);
                break;
            default :
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge as
     * MAX_AGE_MILLISECS. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
            new Intent("com.callara.Podcast38378.PlaylistManager.action.LOAD", null,
                       this, Podcast38378_PlaylistManager.class);
        loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38378_playlist.json");
        loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on first use and only swaps the playlist and cache service on later
     * calls, so list views and click wiring are kept. It then restores the saved scroll position
     * and runs any pending autoplay. Playback starts only when the service is stopped, or paused
     * on a different playlist, so audio already playing is not interrupted.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, this.playlist,
                                    this.audioCacheService, R.layout.podcast_list_row_podcast38378));
        } else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
            // The cache service is passed only when bound. Otherwise the adapter keeps what it
            // already had.
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheService(this.audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                // The autoplay request is used up even when playback was not started because
                // something else was playing.
                this.autoPlayTrack = -1;
            } else {
                // Nothing is pending, so the flag is already false and is left alone.
                if (!this.startPlaybackPending) {
                    return;
                }
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            this.startPlaybackPending = false;
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState under "listIndex", or to row
     * 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int lastFirstVisibleIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(lastFirstVisibleIndex);
            }
        }
    }

    /**
     * Writes the first fully visible row, plus the playlist's playback state name and current
     * index, to the activity's private preferences. A list where no row is fully visible reports
     * -1, which is stored as 0. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == -1) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist with the same identity as this
     * screen's.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) changing system settings needs no runtime grant, so older devices always
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means a device with no voice telephony. A missing TelephonyManager
        // counts as having telephony.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts. Read-only or shared storage fails this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshProgress() {
        // Without a menu item yet, progress starts once the action is ready.
        boolean waitForActionReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            waitForActionReady = false;
        }
        this.progressActive = waitForActionReady;
    }

    /**
     * Collapses the spinner if the menu item exists and always clears the deferred-spinner flag,
     * so a later onCreateOptionsMenu does not restart it.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressActive = false;
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * service starts, so the SAVE action finds it there. The file name matches the one
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent =
            new Intent("com.callara.Podcast38378.PlaylistManager.action.SAVE", null,
                       this, Podcast38378_PlaylistManager.class);
        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38378_playlist.json");
        Podcast38378_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Applies the repeat mode to the service, the in-memory playlist and the shared preferences. A
     * toast is shown only when message has text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the in-memory playlist and preferences are updated separately, so a missing
        // service or playlist skips only its own part.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // Stored by enum name under REPEAT_MODE in a named preferences file, separate from the
        // activity's own preferences used for the list position.
        SharedPreferences preferences =
            getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (!(message == null || message.length() <= 0 || message == null || message.length() <= 0)) {
            // One Toast is reused, so quick repeated taps replace its text instead of queuing
            // several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the button constant.
     * Back or an outside touch goes only to onCancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                                     .setPositiveButton(android.R.string.ok, okListener)
                                     .setNegativeButton(android.R.string.cancel, okListener)
                                     .setOnCancelListener(onCancelListener)
                                     .create()
                                     .show();
    }

    /**
     * Holds the URI of the last live stream whose shoutcast fetch returned nothing. It is volatile
     * because the download callback may write it off the UI thread while UI code reads it.
     */
    volatile String lastBadHtml;

    /**
     * True for a non-null URI that differs from the last failed one. For example, after stream A
     * fails, asking about A again returns false and the sheet opens with empty stats instead of
     * refetching.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the cache entry name to a full path through the service and tests the file. A null
     * service, or a null or empty name, returns false without touching the disk.
     */
    private boolean isCachedFileExists(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Stores the pending request, then explains why access is needed. OK opens the system
     * write-settings page for this package with request code 50, and onActivityResult resumes from
     * there. Cancel, or dismissing the dialog, clears the pending pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings entry for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.callara"));
                        Podcast38378.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast38378.this.pendingRingtoneType = -1;
                        Podcast38378.this.pendingItemIndex = -1;
                        return;
                    default:
                        Podcast38378.this.pendingRingtoneType = -1;
                        Podcast38378.this.pendingItemIndex = -1;
                        return;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast38378.this.pendingRingtoneType = -1;
                Podcast38378.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Installs a freshly loaded playlist in the service while keeping the service's place in it.
     * If the service's playlist has the same identity but different contents, the index of the
     * item now playing is found in the new list, first by item and then by URI, and the service's
     * playback state is copied over. Example: the service plays index 2, and the refreshed list
     * adds one episode at the top, so indexOf returns 3 and the new list's current index becomes
     * 3.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A playlist of another identity in the service is left alone and the method
                    // returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when the item at that index is the one the
                    // service is playing. Otherwise the search below runs.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached also when the service held no playlist at all, in which case the new one is
            // installed as is.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The view is looked up lazily and cached. playTrack and onStop set the cache to null, so the
     * next call finds the view again in the current layout.
     */
    private void showStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play the row the adapter holds at that
     * index. Playback resumes at the cache service's saved position for the item's URI when it is
     * zero or more. Without an adapter row or a bound service only the cursor moves. If the
     * service is not yet bound, the same intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            trackItem =
                playlistAdapter.getItem(trackIndex);
        }
        if (trackItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                String audioItemId = trackItem.uri;
                // A negative position means none was saved, so no SEEK_TO extra is sent and
                // playback starts from the beginning.
                int cachePosition = audioCacheService.getPosition(audioItemId);
                if (cachePosition >= 0) {
                    playIntent.putExtra("com.callara.extra.SEEK_TO", cachePosition);
                }
            }
            startService(playIntent);
            // Cleared so showStatusText looks the view up again for the new track.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceStarting = true;
                // audioServiceStarting stops onStart from binding a second time while this bind
                // is still pending.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live item, and
     * for a ringtone (type 1) a telephony radio. Then it hands the item, the playlist folder and
     * the type to SetRingtoneService. Notification and alarm sounds pass on devices without a
     * phone. Each failed check shows its own long toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast
                            .makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast
                    .makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                 .show();
            return;
        }
        Toast
            .makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Takes RingtoneManager types (1, 2, 4), not menu kinds. Any other value, such as menu kind 3,
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1 :
                return getString(R.string.ringtone);
            case 2 :
                return getString(R.string.notification_sound);
            case 4 :
                return getString(R.string.alarm_sound);
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Replaces the manager's current playlist with an empty one carrying this screen's id and
     * settings, then asks the manager to fill it from the four resource arrays and save it to the
     * JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("com.callara.Podcast38378.PlaylistManager.action.EXPAND", null,
                       getApplicationContext(), Podcast38378_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built in onCreate for the non-expandable case.
        builder.id = "Podcast38378/podcast_playlist_31";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38378_Episode";
        Podcast38378_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent
            .putExtra(
                "com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38378_track_files);
        expandIntent
            .putExtra(
                "com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38378_track_titles);
        expandIntent
            .putExtra(
                "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38378_track_descriptions);
        expandIntent
            .putExtra(
                "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38378_track_types);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38378_playlist.json");
        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Each call starts a new AsyncTask and replaces the field. An earlier task is not cancelled
     * here, so only the last one is cancelled in onStop.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share action is always shown in the bar (SHOW_AS_ACTION_ALWAYS). Refresh is removed
     * unless the playlist can be expanded. When a refresh started before the menu existed, its
     * spinner is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The options menu is inflated and then trimmed: share is kept only when showShareAction
        // is set, and refresh only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.showShareAction) {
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
        // needRefreshAction is true only for expandable playlists, so non-expandable ones never
        // get a refresh item.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                // A refresh that began before the menu existed set progressActive, so its spinner
                // is attached now that the item exists.
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate fills.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when the service is on this
            // playlist and an index is selected. Otherwise it shows no_current_track. The playlist
            // goes through the manager's static slot so the episode screen reads the same object.
            case R.id.goto_current_track:
                if (!(this.playlist == null || this.audioService == null)) {
                    boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrackIndex = this.playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrackIndex != -1) {
                        Intent currentTrackIntent = new Intent(this, Podcast38378_Episode.class);
                        // CLEAR_TOP reuses an episode screen already on the back stack.
                        currentTrackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        currentTrackIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast38378_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(currentTrackIntent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                     .show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.refresh:
                // The scroll position is saved before refreshing so setupAdapter can return to it
                // once the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Each repeat item is consumed only when a playlist exists. Without one it falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                Intent shareIntent;
                String nowPlayingText = "";
                // When the service has a track, the shared text is listening_to with the
                // now-playing title, followed by a space and the item URI. The title part is
                // skipped when it is empty or equals the no_track string. With no active track,
                // the playlist's current item is described through getNowPlayingText instead.
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    String nowPlayingTitle = this.audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle
                            .equals(getString(R.string.no_track))) {
                        nowPlayingText =
                            getString(
                                R.string.listening_to,
                                nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText = nowPlayingText + nowPlayingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                // Still empty, for example with no active track and no current index, so the text
                // falls back to listening_to with the name found for themeId.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                        R.string.listening_to,
                        ResourceLookup.getName(this, this.themeId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                return true;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as a service intent, not a direct call, matching the other
                    // transport actions.
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            default :
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the same rule as the goto_current_track handler, so the item is visible exactly when
     * selecting it would open a track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds "Title (artist, album, date) uri", leaving out missing parts and their commas.
     * When there is no title, only the URI is used. The result is always wrapped in the
     * listening_to string, so it is never empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                int hasArtist = 0;
                int hasAlbum = 0;
                int hasDate = 0;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                }
                if (date != null && date.length() > 0) {
                    hasDate = 1;
                }
                // The parenthesised part lists the parts that are present, separated by commas.
                // For example, title "Ep 5" with no artist, album "Show" and a date gives "Ep 5
                // (Show, <formatted date>)". Title "Ep 5" with none of the three stays "Ep 5".
                if (!(hasArtist == 0 && hasAlbum == 0 && hasDate == 0)) {
                    String details = title + " (";
                    if (hasArtist != 0) {
                        details = details + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasDate != 0) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device locale.
                            details = details + ", " + DateUtils
                                .formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum != 0) {
                        details = details + album;
                        if (hasDate != 0) {
                            details = details + ", " + DateUtils
                                .formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate != 0) {
                        details = details + DateUtils
                            .formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title = title + " ";
                }
                description = title + audioItem.uri;
            } else {
                // Without a title only a non-empty URI is used. With neither, listening_to is
                // formatted with an empty string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38378_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Decided by the shared navigationHelper under the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles the player buttons. Each transport action is a service intent built from the
     * service's own action names. prev and next only move the local cursor when the service is on
     * another playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Plays the playlist's current index, or 0 without a playlist. The tap is ignored
            // until the service is bound.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When the service is on this playlist, it moves tracks itself. Otherwise only
                    // this playlist's cursor moves and the list is redrawn to show the new
                    // selection, without starting playback.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // The shuffle indicator computes the opposite mode and its message string but does
                // not apply or show them.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleOn = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    Playlist.ShuffleMode shuffleOff = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // The repeat mode moves on from the playlist's current mode.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the matching
                    // toast each time.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers and unregisters the receivers in onStart and onStop. Its broadcasts stay
        // inside this process.
        this.localBroadcastManager =
            LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38378_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip a relayout of itself when row contents change.
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = ResourceLookup.getId(this);
        }
        // This local value also becomes true when a fetch was in flight, even though the field
        // keeps the saved flag. The choice of maxAge below uses both.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status line is put back into the title view right away.
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.startPlaybackPending = false;
        // While the manager is already loading or expanding, no new load is started. The pending
        // broadcast delivers the playlist, and only the refresh flags and spinner are restored.
        if (!Podcast38378_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast38378_track_types,
                    R.array.Podcast38378_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms, which is 24 hours, unless the track-info sheet was
                // showing or being fetched before recreation. In that case 0 is passed.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, and setupAdapter runs immediately.
                Playlist.PlaylistBuilder builder =
                    new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38378/podcast_playlist_31";
                builder = builder.addTracks(this,
                          R.array.Podcast38378_track_files,
                          R.array.Podcast38378_track_titles,
                          R.array.Podcast38378_track_descriptions,
                          R.array.Podcast38378_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38378_Episode";
                this.playlist = builder.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start. After recreation the restored flags are kept.
                this.playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Podcast38378_track_types,
                                          R.array.Podcast38378_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast38378_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is stored in displayRotation only when a display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Each dialog is created once per id and then reused until removeDialog. The content is filled
     * in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO :
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView =
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                                      .setView(this.trackInfoView)
                                                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public final void onClick(DialogInterface dialog, int which
                                                                 ) {
                                                              // Both OK and cancel clear showingTrackInfo, so a
                                                              // later rotation does not reopen the sheet.
                                                              Podcast38378.this.showingTrackInfo = false;
                                                          }
                                                      })
                                                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                          @Override
                                                          public final void onCancel(DialogInterface dialog
                                                                 ) {
                                                              Podcast38378.this.showingTrackInfo = false;
                                                          }
                                                      })
                                                      .create();
                break;
            case DIALOG_GETTING_TRACK_INFO :
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the item. It also
                // removes the dialog so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Podcast38378.this.trackInfoTask != null) {
                            Podcast38378.this.trackInfoTask.cancel(true);
                            Podcast38378.this.trackInfoTask = null;
                            Podcast38378.this.trackInfoItem = null;
                            Podcast38378.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Set by onCreateDialog for the info sheet and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Fills the track-info sheet each time it is shown, hiding each heading/line/text group with
     * GONE when its value is empty. For dialog 3 it starts the fetch that matches the item:
     * shoutcast HTML for live streams, asset metadata, or stream metadata.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        if (dialogID == DIALOG_TRACK_INFO) {
            // Fills the sheet only when it is meant to be showing and its view exists. Each row
            // group is shown with its text or hidden as a whole.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title =
                        this.trackInfoTitle != null && this.trackInfoTitle
                            .length() > 0 ? this.trackInfoTitle : getString(
                                R.string.track_has_no_title);
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    // Scrolling earlier would be clamped to the old content height.
                    ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        final ScrollView sv = scrollView;
                        sv.post(new Runnable() {
                            @Override
                            public final void run() {
                                sv.scrollTo(0, Podcast38378.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (dialogID == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the fetch by item kind. Live streams get a shoutcast page download. Other
            // assets and remote files get tag reading, through AssetInfoTask or StreamInfoTask.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose last fetch came back empty is not fetched again and goes
                    // straight to an empty sheet.
                    if (hasNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Downloader downloadTask =
                            new Downloader(
                                new Downloader.DownloadListener() {
                                    @Override
                                    public void onStreamInfo(StreamInfo result) {
                                        // A null result or the shared empty marker records this
                                        // URI as failed before the sheet is shown.
                                        if (result == null || result == StreamInfo.empty()) {
                                            lastBadHtml = audioItem.uri;
                                        }
                                        showTrackInfo(audioItem, result);
                                    }

                                    @Override
                                    public void onError(String url, int errorCode) {
                                    }
                                });
                        this.trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A previously failed stream shows its title and description with no stats.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Without tags (null) the album, artist and year rows stay empty.
                        final String title = (info != null) ? info.title : null;
                        final String album = (info != null) ? info.album : "";
                        final String artist = (info != null) ? info.artist : "";
                        final String year = (info != null) ? info.year : "";
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // The listener may be called off the UI thread. The dialog swap and field
                        // writes are therefore posted to the main-thread handler.
                        if (Podcast38378.this.handler != null) {
                            Podcast38378.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A tag title wins only when non-empty. Otherwise the playlist
                                    // item's title is shown.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by path inside the APK, prefixed with the playlist folder when
                // one is set. For example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask fetchTask = new AssetInfoTask(listener);
                    this.trackInfoTask = fetchTask;
                    try {
                        String filePathInAssets = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String pathInAssets;
                        if (folder != null && !"".equals(folder)) {
                            pathInAssets = folder + "/" + filePathInAssets;
                        } else {
                            pathInAssets = filePathInAssets;
                        }
                        fetchTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathInAssets)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Everything else, including remote files, is read from the URI by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{audioItem.uri});
                return;
            }
            // There is no item to describe, for example after a cancel raced with this call, so
            // the progress dialog is just closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Vertical scroll offset of the info sheet. It is saved and restored across rotation and reset
     * to 0 for each new sheet.
     */
    int trackInfoScrollY;

    /**
     * Clears the fetch state at once, then posts the dialog swap to the main thread so it works
     * from any calling thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream stats the title becomes the item title, two line separators and the current
     * song. The shoutcast row lists online or offline status, current and unique listeners, peak,
     * max and bitrate on separate lines. For example, "Radio" playing "Song A" shows "Radio", a
     * blank line, then "Song A". Without stats only the item title and description remain. Artist,
     * album and year are always blank for streams.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo result) {
        String stats;
        if (result != null && result != StreamInfo.empty()) {
            String line = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + line + line + result
                .getSongTitle() : audioItem.title;
            stats = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(line)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(line)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(line)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = audioItem.title;
            stats = "";
        }
        trackInfoShoutcast = stats;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Cancels a fetch in flight so its callback does not post dialogs to a finished activity.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Coming back to the screen re-runs the manager step it left off at. A playlist last expanded
     * is expanded again, and one last saved is reloaded with a 24-hour (86400000 ms) max age.
     * Other statuses, or non-expandable playlists, do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38378_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int preferredSwatchIndex) {
        if (swatchIndex != -1) {
            // -1 means no swatch was chosen, so the previous one is kept.
            this.toolbarSwatch = swatchIndex;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player and cache services unless already bound or binding, and registers each
     * receiver that is not yet registered. onStop undoes each step, so the onStart and onStop
     * pairs stay balanced.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read again on each start so preference changes apply when the
        // user returns.
        this.streamType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceBound && !this.audioServiceStarting) {
            this.audioServiceStarting = true;
            Intent startIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheStarting) {
            this.audioCacheStarting = true;
            Intent startIntent =
                new Intent("com.callara.AudioCache.action.START", null,
                           getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // The service is also started, so it outlives this binding.
            bindService(startIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            // Already bound from a stop without unbind, so the cache files are only reselected.
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast38378_cache.dat");
        }
        // Cache broadcasts update row states, delete notices and error toasts. Reloading either
        // cache file triggers a new sync.
        if (this.audioCacheReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(this.audioCacheReceiver, filter);
            }
        }
        // Player broadcasts are acted on only while the service is on this playlist, as
        // AudioServiceReceiver checks first.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(
                        this.setRingtoneReceiver,
                        filter);
            }
        }
        // The manager's load, expand, save and error results arrive here.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                .addAction(
                    "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                .addAction(
                    "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                .addAction(
                    "com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter
                .addAction(
                    "com.callara.Podcast38378.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager
                    .registerReceiver(this.playlistManagerReceiver,
                       filter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The view is looked up lazily and cached, and it is also the view the blink runnable toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The request code is the menu kind (1 to 3) passed to requestPermissions. It is mapped here
     * to RingtoneManager types 1, 2 and 4. Only PERMISSION_GRANTED goes on. The pending request
     * is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3 :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * The order matters. The playlist is saved and the sync task cancelled first. The adapter
     * drops its cache reference before the cache is saved and unbound, and the service field is
     * set to null only after saveCache has used it.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two saves do not run at
        // once.
        if (this.playlistExpandable && !Podcast38378_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }
        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService((CacheSnapshot) null);
        }
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.audioCacheBound) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheStarting = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager
                .unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again in onStart's layout.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    private SeekBar seekBar;

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so both refresh and recreation can restore it.
        saveListState();
        this.retainingInstance = false;
    }

    private int toolbarSwatch;

    /**
     * On return from the write-settings screen, the stored request continues into the
     * storage-permission step only if access is now granted and both pending values are set.
     * Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (!(this.pendingRingtoneType == -1 || this.pendingItemIndex == -1)) {
                    setRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38378_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already on the back stack rather than
        // stacking it a second time.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The episode screen reads the playlist from the manager's static slot rather than from
        // the intent.
        Podcast38378_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The episode screen opens after a possible interstitial ad, through the ActivityLauncher
        // callback.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one track with the track index as each entry's item id.
     * Remote items not yet downloaded get download, cancel and stream entries. Local or downloaded
     * items get play, pause, stop and delete. Both branches add pause and stop only for the
     * current track of the playlist the service is on. Without a bound cache service only share is
     * offered.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean currentTrackSelected = true;
                if (track != null && track.isRemote() && !track.isLocalFile()
                        && !this.audioCacheService.isDownloaded(track.uri)) {
                    if (downloadEnabled) {
                        String itemUri = track.uri;
                        CacheItem.CacheState state;
                        // Download entries are offered only while the item is not queued,
                        // downloading, downloaded or playing. "Download and play" is also hidden
                        // while it is streaming.
                        boolean canDownload = this.audioCacheService != null
                                && (state = this.audioCacheService.getStatus(itemUri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService
                                    .getStatus(track.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_CONTEXT_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_CONTEXT_DOWNLOAD, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String itemUri = track.uri;
                    if (this.audioCacheService != null
                            && this.audioCacheService.getStatus(itemUri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_CONTEXT_CANCEL_DOWNLOAD, trackIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = track.uri;
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null
                            && (streamState = this.audioCacheService.getStatus(streamUri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_CONTEXT_STREAM, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // A track counts as selected only when the service exists, holds this playlist
                    // and the track is the playlist's current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(trackIndex)) {
                        currentTrackSelected = false;
                    }
                    if (currentTrackSelected && this.audioService.isPlaying()) {
                        menu.add(MENU_CONTEXT_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop, and rewind when the player is past 0, apply to the selected track. Any
                    // other track gets rewind only when the cache holds a saved position above 0.
                    if (currentTrackSelected && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(MENU_CONTEXT_STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_CONTEXT_SEEK_TO_START, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getPosition(track
                            .uri) > 0) {
                        menu.add(MENU_CONTEXT_SEEK_TO_START, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                            || !this.playlist.isCurrentIndex(trackIndex)) {
                        currentTrackSelected = false;
                    }
                    // This branch reads the playback state stored on the playlist, not the
                    // service's live state.
                    AudioService.PlaybackState playbackState = this.playlist.playbackState;
                    // Play is hidden only when this exact track is already playing.
                    if (!currentTrackSelected || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_CONTEXT_PLAY, trackIndex, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (currentTrackSelected) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_CONTEXT_PAUSE, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_CONTEXT_STOP, trackIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_CONTEXT_SEEK_TO_START, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getPosition(track.uri) > 0) {
                        menu.add(MENU_CONTEXT_SEEK_TO_START, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    if (track != null && this.audioCacheService.isDownloaded(track.uri)) {
                        menu.add(MENU_CONTEXT_DELETE, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                menu.add(MENU_CONTEXT_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by populateContextMenu. -1 goes to the superclass.
        int trackIndex = item.getItemId();
        Intent shareIntent;
        Intent intent;
        String uri;
        switch (trackIndex) {
            case -1 :
                return super.onContextItemSelected(item);
            default :
                switch (item.getGroupId()) {
                    case MENU_CONTEXT_SET_AS_RINGTONE :
                        // The ringtone, notification and alarm cases first check write-settings
                        // access and ask for it before the storage step, passing the menu kind (1
                        // to 3) along.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1,
                                                          trackIndex);
                            } else {
                                requestWriteSettingsPermission(1,
                                                               trackIndex);
                            }
                        }
                        break;
                    case MENU_CONTEXT_SET_AS_NOTIFICATION_SOUND :
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2,
                                                               trackIndex);
                            }
                        }
                        break;
                    case MENU_CONTEXT_SET_AS_ALARM_SOUND :
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3,
                                                          trackIndex);
                            } else {
                                requestWriteSettingsPermission(3,
                                                               trackIndex);
                            }
                        }
                        break;
                    case MENU_CONTEXT_SHARE :
                        if (this.shareEnabled) {
                            shareIntent = null;
                            // Shares the same listening_to text as the toolbar share, built from
                            // this row's item.
                            if (this.playlist != null) {
                                AudioItem audioItem =
                                        this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    uri = getNowPlayingText(audioItem);
                                    if (uri.length() == 0) {
                                        uri = getString(
                                            R.string.listening_to,
                                            ResourceLookup.getName(this, this.themeId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, uri);
                                    shareIntent = intent;
                                } else {
                                    Toast
                                        .makeText(this, R.string.error_could_not_get_selected_item,
                                                  Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                               Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case MENU_CONTEXT_TRACK_INFO :
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // The item is stored before showDialog so onPrepareDialog for the
                                // progress dialog knows what to fetch.
                                this.trackInfoItem = selectedItem;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;
                    // Only remote, non-live items are downloaded. The PendingIntent built here is
                    // given to the cache service so it can start playback of this track through
                    // AudioService once the file is ready.
                    case MENU_CONTEXT_DOWNLOAD_AND_PLAY :
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.nextId();
                                PendingIntent autoplayIntent =
                                        buildPlayPendingIntent(this, this.playlist, trackIndex, audioItem.title, requestCode);
                                if (autoplayIntent != null) {
                                    if (this.audioCacheService != null) {
                                        uri = audioItem.uri;
                                        AudioCacheService audioCacheService = this.audioCacheService;
                                        audioCacheService.startDownload(uri, false, true, autoplayIntent);
                                    } else {
                                        // Without a bound cache service, the same request is sent
                                        // as a service intent carrying the URI, the autoplay flag
                                        // and the PendingIntent.
                                        intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                             getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast
                                    .makeText(this, R.string.error_unable_to_start_audio_service,
                                              Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case MENU_CONTEXT_DOWNLOAD :
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // Uses the intent path when the cache service is not bound and the
                                // direct call when it is. Either way autoplay is off.
                                if (this.audioCacheService == null) {
                                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    uri = audioItem.uri;
                                    this.audioCacheService.download(uri, false);
                                }
                            }
                        }
                        break;
                    case MENU_CONTEXT_CANCEL_DOWNLOAD :
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                uri = audioItem.uri;
                                this.audioCacheService.cancelDownload(uri);
                            }
                        }
                        break;
                    case MENU_CONTEXT_STREAM :
                    case MENU_CONTEXT_PLAY :
                        // Stream and play both go through playTrack, which resumes at any cached
                        // position.
                        playTrack(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case MENU_CONTEXT_PAUSE :
                        // Pause and stop act only on the track the service is playing from this
                        // playlist. Any other track is ignored.
                        if (!(this.audioService == null
                                || this.playlist == null
                                || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                || !this.playlist.isCurrentIndex(trackIndex))) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case MENU_CONTEXT_STOP :
                        if (!(this.audioService == null
                                || this.playlist == null
                                || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                || !this.playlist.isCurrentIndex(trackIndex))) {
                            this.audioService.playerType = 2;
                            this.audioService.setActive(true);
                            startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // For the playing track, seeks the player to 0 and resets the saved level. For
                    // other tracks, only resets the saved level so the next play starts at the
                    // beginning. The list is redrawn only if something changed.
                    case MENU_CONTEXT_SEEK_TO_START :
                        if (this.audioService != null && this.playlist != null) {
                            boolean handled = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist
                                    .isCurrentIndex(
                                        trackIndex)) {
                                this.audioService.playerType = 2;
                                this.audioService.setActive(true);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setLevel(
                                        this.playlist.getUri(trackIndex), 0);
                                }
                                handled = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setLevel(
                                    this.playlist.getUri(trackIndex), 0);
                                handled = true;
                            }
                            if (handled) {
                                RecyclerView.Adapter playlistAdapter =
                                    this.recyclerView
                                        .getAdapter();
                                if (playlistAdapter != null) {
                                    playlistAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case MENU_CONTEXT_DELETE :
                        if (this.playlist != null) {
                            AudioItem track = this.playlist.getItem(trackIndex);
                            if (track != null) {
                                // Deletes directly when the cache service is bound, or sends a
                                // DELETE intent with the URI when it is not.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteDownload(
                                        track.uri);
                                } else {
                                    Intent deleteIntent =
                                        new Intent("com.callara.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.callara.extra.FROM_URI", track.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default :
                        return super.onContextItemSelected(item);
                }
                return true;
        }
    }

    /**
     * Keeps the list in step with cache events. Status changes redraw rows. Deleted files from
     * this playlist show a toast. A reloaded cache file resyncs and redraws. Error messages are
     * toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter playlistAdapter =
                    Podcast38378.this.recyclerView
                        .getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE skip this block and fall to the end, where the URI
            // is only looked up in the playlist.
            if (!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri =
                        intent.getStringExtra("com.callara.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && Podcast38378.this.playlist != null
                            && Podcast38378.this.playlist.indexOfUri(fromUri) != -1) {
                        Toast
                            .makeText(Podcast38378.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename =
                        intent.getStringExtra("com.callara.extra.FILENAME");
                    // Only the two cache files this screen selected trigger a resync.
                    if (filename != null && (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast38378_cache.dat"))) {
                        Podcast38378.this.startCacheSync();
                        RecyclerView.Adapter playlistAdapter =
                            Podcast38378.this.recyclerView
                                .getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.callara.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMsg =
                        intent
                            .getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        Toast.makeText(Podcast38378.this, errorMsg, Toast.LENGTH_LONG)
                             .show();
                    }
                }
                return;
            }
            String path =
                intent.getStringExtra("com.callara.extra.FROM_URI");
            if (path != null && path.length() > 0 && Podcast38378.this.playlist != null) {
                Podcast38378.this.playlist.indexOfUri(path);
            }
        }
    }

    /**
     * Updates the screen from player events, but only while the service is on this playlist. State
     * changes redraw rows. Position changes move the seek bar and time label. Errors go to the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast38378.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter playlistAdapter =
                    Podcast38378.this.recyclerView
                        .getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast38378.this.seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    Podcast38378.this.seekBar.setProgress(seekPosition);
                    Podcast38378.this.setCurrentTimeText(formatTime(seekPosition));
                    return;
                }
                isPlayerControlsEnabled();
                return;
            }
            if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                return;
            }
            if (!"com.callara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callara.broadcast.ERROR".equals(action)) {
                String err =
                    intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (err != null) {
                    Podcast38378.this.showStatusText(err);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist that the manager left in its static slot after a load or expand. It
     * applies the default repeat mode and the shuffle mode, links it with the service, refreshes
     * the list and menu, and hides the refresh spinner once expanding ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when there
                // is no service, the service has no playlist, or the service was on this playlist,
                // and only then is the service switched to the new object.
                boolean isCurrentPlaylist =
                    Podcast38378.this.audioService == null || Podcast38378.this.audioService.getPlaylist() == null || Podcast38378.this.audioService
                            .getPlaylist()
                                .isSamePlaylist(Podcast38378.this.playlist);
                Playlist.RepeatMode repeatMode = Podcast38378.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast38378.this.getPlaybackOrder();
                Playlist retrievedPlaylist = Podcast38378_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    Podcast38378.this.playlist = retrievedPlaylist;
                    Podcast38378.this.playlist.repeatMode = repeatMode;
                    Podcast38378.this.playlist.shuffleMode = shuffleMode;
                    Podcast38378.this.syncPlaylistWithService(Podcast38378.this.playlist);
                    Podcast38378.this.setupAdapter();
                    // A loaded playlist is saved back right away.
                    Podcast38378.this.savePlaylist();
                    if (Podcast38378.this.audioService != null && isCurrentPlaylist) {
                        Podcast38378.this.audioService.setPlaylist(Podcast38378.this.playlist);
                        Podcast38378.this.audioService.playerType = 2;
                    }
                    isLoadNotificationEnabled();
                    isPlayerControlsEnabled();
                    isCacheEnabled();
                    Podcast38378.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing could be loaded, for example an old or missing file, so the playlist is
                // rebuilt from resources.
                Podcast38378.this.expandPlaylist();
            } else if ("com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrentPlaylist =
                    Podcast38378.this.audioService == null || Podcast38378.this.audioService.getPlaylist() == null || Podcast38378.this.audioService
                            .getPlaylist()
                                .isSamePlaylist(Podcast38378.this.playlist);
                Playlist.RepeatMode repeatMode = Podcast38378.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Podcast38378.this.getPlaybackOrder();
                Playlist retrievedPlaylist = Podcast38378_PlaylistManager.getCurrentPlaylist();
                if (retrievedPlaylist != null) {
                    Podcast38378.this.playlist = retrievedPlaylist;
                    Podcast38378.this.playlist.repeatMode = repeatMode;
                    Podcast38378.this.playlist.shuffleMode = shuffleMode;
                    Podcast38378.this.syncPlaylistWithService(Podcast38378.this.playlist);
                    Podcast38378.this.setupAdapter();
                    if (Podcast38378.this.audioService != null && isCurrentPlaylist) {
                        Podcast38378.this.audioService.setPlaylist(Podcast38378.this.playlist);
                        Podcast38378.this.audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    Podcast38378.this.supportInvalidateOptionsMenu();
                }
                Podcast38378.this.hideRefreshProgress();
            } else if ("com.callara.Podcast38378.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else {
                if ("com.callara.Podcast38378.PlaylistManager.broadcast.ERROR"
                        .equals(action)) {
                    String statusString =
                        intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        // valueOf throws IllegalArgumentException for a status name the enum does
                        // not define.
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING :
                                Podcast38378.this.hideRefreshProgress();
                                return;
                            default :
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reconciles cache records with the files on storage and, when
     * the player service is bound, with what it is playing. It returns whether any record changed,
     * so the UI thread redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The fields are read once into locals so the loop works with one playlist and one
            // cache service even if the activity swaps them meanwhile.
            Playlist currentPlaylist = Podcast38378.this.playlist;
            boolean databaseChanged = false;
            AudioCacheService syncCacheService = Podcast38378.this.audioCacheService;
            if (currentPlaylist == null || syncCacheService == null) {
                if (Podcast38378.this.playlist != null) {
                    AudioCacheService cacheService = Podcast38378.this.audioCacheService;
                }
            } else {
                boolean externalMounted = StorageUtils.isExternalStorageAvailable();
                // Queued items are downloaded below only while StorageUtils reports downloads are
                // allowed.
                boolean wifiConnected = StorageUtils.isDownloadAllowed();
                if (Podcast38378.this.audioService != null) {
                    boolean isCurrentPlaylist =
                        currentPlaylist.isSamePlaylist(Podcast38378.this.audioService.getPlaylist());
                    // On a different playlist AudioItem.empty() stands for the current item, so no
                    // row counts as current.
                    AudioItem current = isCurrentPlaylist ? Podcast38378.this.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Checking isCancelled on each pass lets onStop end a long loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(current);
                            if (syncCacheService.containsEntry(filename)) {
                                CacheItem item =
                                    syncCacheService.getItem(filename);
                                // A record flagged as downloaded whose file is missing, or whose
                                // storage is not mounted, loses the flag.
                                if (item.downloaded) {
                                    if (!(externalMounted && Podcast38378.this.isCachedFileExists(syncCacheService, item.fileName))) {
                                        syncCacheService
                                            .setFlag(filename, false);
                                        databaseChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalMounted && Podcast38378.this.isCachedFileExists(syncCacheService, item.fileName)) {
                                        syncCacheService.setFlag(filename, true);
                                    } else {
                                        syncCacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    databaseChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                if (wifiConnected
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        syncCacheService
                                            .download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    syncCacheService.setStatus(filename,
                                            CacheItem.CacheState.STOPPED);
                                    databaseChanged = true;
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (Podcast38378.this.audioService.isPlaying()) {
                                    newState = Podcast38378.this.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!Podcast38378.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                syncCacheService.setStatus(filename,
                                        newState);
                                databaseChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded flags are reconciled. Play
                    // states are left as they are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String filename = audioItem.uri;
                            if (syncCacheService.containsEntry(filename)) {
                                CacheItem item =
                                    syncCacheService.getItem(filename);
                                if (item.downloaded) {
                                    if (externalMounted && Podcast38378.this.isCachedFileExists(syncCacheService, item.fileName)) {
                                        // Downloaded and the file is still there, so there is
                                        // nothing to change.
                                        continue;
                                    }
                                    syncCacheService
                                        .setFlag(filename, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalMounted && Podcast38378.this.isCachedFileExists(syncCacheService, item.fileName)) {
                                        syncCacheService.setFlag(filename, true);
                                    } else {
                                        syncCacheService.setStatus(filename,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                databaseChanged = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(databaseChanged);
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache leaves the list as drawn.
         */
        @Override
        protected final void onPostExecute(Boolean dataSetChanged) {
            if (!isCancelled() && dataSetChanged && Podcast38378.this.recyclerView != null) {
                RecyclerView.Adapter playlistAdapter =
                        Podcast38378.this.recyclerView
                        .getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
