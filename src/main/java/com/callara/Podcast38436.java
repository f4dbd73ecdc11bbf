/*
 * Runs the episode list screen of a podcast: it shows a playlist, drives playback through a bound
 * AudioService, and tracks downloads and resume points through a bound AudioCacheService. The
 * playlist comes from string-array resources or from Podcast38436_PlaylistManager. That manager is
 * asked by intent to load, expand or save, and its answer arrives as a local broadcast; the list
 * itself is passed through the manager's static current-playlist slot. onStart binds both services
 * and registers four local receivers, and onStop saves, unbinds and unregisters them in a fixed
 * order. The service connection callbacks reconcile this screen's playlist with the one the audio
 * service already holds, then start a CacheStatusTask that syncs cache entries with files on disk
 * and with the live player state. Row clicks, context menu groups and toolbar items all end in
 * service intents or cache service calls keyed by the row's track index.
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
import android.media.AudioManager;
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

/**
 * Acts as click listener for the player buttons, as episode-click listener and as context-menu
 * builder for the PlaylistAdapter rows, so every per-row action funnels back into this activity's
 * playlist and service fields.
 */
public class Podcast38436 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Built once in the static initializer at the bottom of the class and used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker;
    private Toast toast;
    private int unusedFlagOne;
    private int unusedFlagTwo;
    /**
     * Set from the binder in audioConnection.onServiceConnected and cleared in onDestroy; almost
     * every playback path null-checks it, because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrack binds
     * again when it is false.
     */
    private boolean audioServiceBound;
    /**
     * Set just before bindService and reset in onStop; together with audioServiceBound it keeps
     * onStart from issuing a second bind while the first connection is still pending.
     */
    private boolean audioServiceStarting;
    /**
     * The list this screen shows. It may be swapped for the audio service's own instance when both
     * describe the same list, so the current index and playback state stay shared with the
     * service.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Set when onStart starts and binds the cache service, reset in onStop after unbinding, so
     * each visible period issues at most one start-and-bind.
     */
    private boolean cacheServiceStarted;
    /**
     * Holds the last CacheStatusTask launched; onStop cancels it. A new instance is made every
     * time, since an AsyncTask can execute only once.
     */
    private CacheStatusTask cacheStatusTask;
    private CacheSnapshot cacheSource;
    /**
     * These three flags gate context menu groups 1 to 3 (ringtone, notification and alarm sound)
     * in onContextItemSelected; all start false in the constructor.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Gates the share entry (group 4) in each row's context menu and the handling of that group.
     */
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned or removed.
     */
    private boolean shareMenuShown;
    /**
     * Phase of the current-time blink; progressBlinker applies the current value and then flips
     * it.
     */
    private boolean blinkVisible;
    /**
     * Whether the track list comes from an expandable source that must be loaded or expanded
     * through the playlist manager rather than built straight from resources; saved in the
     * instance state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Shared by every instance; it gates the download entries of the row context menu.
     */
    private static boolean downloadAndPlayEnabled;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none; the
     * first path that starts playback after both list and service exist consumes it and sets it
     * back to -1.
     */
    private int autoPlayTrack;
    private final Handler handler;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Request to start track 0 once playlist and service are both ready; only consulted when
     * autoPlayTrack is -1, and cleared whenever the autoplay logic runs.
     */
    private boolean resumePlayback;
    private View trackInfoView;
    /**
     * The fields down to trackInfoItem hold the state of the track info dialog (id 2) and of the
     * pending lookup (dialog id 3). onSaveInstanceState writes them to the bundle and onCreate
     * reads them back, so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoYear;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track info lookup is running; it is saved as "GettingTrackInfo" so
     * onCreate knows a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's uri in isNewBadHtml; when they match, the stream info
     * download is skipped and empty info is shown.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager trackLayoutManager;
    protected RecyclerView trackList;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu honours it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Local broadcast bus on which all four receivers are registered in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 until onCreate resolves it through ResourceLookup.getId; the share fallbacks pass it to
     * ResourceLookup.getName.
     */
    int themeColor;
    private int toolbarSwatch;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Overwritten from PodcastPreferences on every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playbackMode;
    /**
     * True while dialog 2 should show track info; cleared by the dialog's OK button or by
     * cancelling it, and saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    /**
     * These two fields carry a sound-setting request across the asynchronous permission steps; -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private BlinkTimer progressBlinker;
    /**
     * Self-rescheduling tick that copies the player position into the seek bar and the time label.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Uses -1 as the "unset" marker for themeColor, the pending request fields, displayRotation
     * and autoPlayTrack; later code tests for -1 rather than for zero.
     */
    public Podcast38436() {
        super();
        this.themeColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.unusedFlagOne = -536870913;
        this.unusedFlagTwo = -536870913;
        this.audioServiceBound = false;
        this.audioServiceStarting = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuShown = true;
        this.blinkVisible = false;
        // A Handler made without a Looper attaches to the thread that constructs it, which for an
        // activity is the main thread, so the runnables that background track info callbacks post
        // here touch views on the UI thread.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Connection for AudioService. Android calls onServiceConnected on the main thread after
        // bindService from onStart or playTrack; it adopts or seeds the service playlist and then
        // fires any pending autoplay.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service object, which is read once here
                // and cached in audioService.
                Podcast38436.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Podcast38436.this.audioServiceBound = true;
                // Reconciliation needs both objects; without a local playlist only the menu is
                // refreshed.
                if (Podcast38436.this.playlist != null && Podcast38436.this.audioService != null) {
                    final Playlist servicePlaylist = Podcast38436.this.audioService.getPlaylist();
                    // A non-empty service list that is the same list wins: this screen takes the
                    // service's instance and adapter rows follow it. A non-empty service list that
                    // is a different list is left alone, so playback of another list keeps going.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast38436.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast38436.this.playlist = servicePlaylist;
                            Podcast38436.this.audioService.playerType = 2;
                            Podcast38436.this.audioService.setActive(true);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast38436.this.trackList.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // An empty or missing service list is seeded with this screen's playlist
                        // and the service is marked active.
                        Podcast38436.this.audioService.setPlaylist(Podcast38436.this.playlist);
                        Podcast38436.this.audioService.playerType = 2;
                        Podcast38436.this.audioService.setActive(true);
                    }
                    // A fresh status task syncs the cache entries with the player state now that
                    // the service is known.
                    Podcast38436.this.cacheStatusTask = Podcast38436.this.new CacheStatusTask();
                    if (Podcast38436.this.cacheStatusTask != null) {
                        Podcast38436.this.cacheStatusTask.execute(new Void[0]);
                    }
                    // autoPlayTrack takes precedence over resumePlayback; both are cleared after
                    // use so a later reconnect does not start playback again. Example: launched
                    // with AutoPlayTrack 3, the connect plays track 3 and resets the field to -1.
                    if (Podcast38436.this.autoPlayTrack >= 0) {
                        Podcast38436.this.playTrack(Podcast38436.this.autoPlayTrack);
                        Podcast38436.this.autoPlayTrack = -1;
                        Podcast38436.this.resumePlayback = false;
                    }
                    else if (Podcast38436.this.resumePlayback) {
                        Podcast38436.this.playTrack(0);
                        Podcast38436.this.resumePlayback = false;
                    }
                }
                // Redraws the menu so onPrepareOptionsMenu can show "go to current track" once the
                // service is known.
                Podcast38436.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the last instance until onDestroy.
                Podcast38436.this.audioServiceBound = false;
            }
        };
        // Connection for AudioCacheService, bound from onStart with BIND_IMPORTANT as well as
        // BIND_AUTO_CREATE.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast38436.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Podcast38436.this.cacheServiceBound = true;
                // Points the cache service at the shared cache file and asks it to preload this
                // podcast's own cache file; the LOADED broadcast for either name later triggers
                // another status pass.
                Podcast38436.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast38436.this.audioCacheService.preloadFile("Podcast38436_cache.dat");
                // Re-activates the audio service when it is already playing this screen's list.
                if (Podcast38436.this.audioService != null && Podcast38436.this.playlist != null && Podcast38436.this.playlist.isSamePlaylist(Podcast38436.this.audioService.getPlaylist())) {
                    Podcast38436.this.audioService.setActive(true);
                }
                // Hands the cache service to the adapter so each row can show download and resume
                // state.
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast38436.this.trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCacheService(Podcast38436.this.audioCacheService);
                }
                // Starts a status pass now, since rows can only be checked against the cache once
                // it is bound.
                Podcast38436.this.cacheStatusTask = Podcast38436.this.new CacheStatusTask();
                if (Podcast38436.this.cacheStatusTask != null) {
                    Podcast38436.this.cacheStatusTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // On an unexpected disconnect the adapter stops reading from the lost cache
                // service.
                Podcast38436.this.cacheServiceBound = false;
                Podcast38436.this.cacheSource = null;
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast38436.this.trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCacheService(null);
                }
            }
        };
        // Toggles the current-time label between visible and invisible on each tick, so it blinks.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast38436.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    // The label first gets the visibility the flag currently names, and then the
                    // flag flips. Starting from false: tick one hides the label, tick two shows
                    // it, and so on.
                    if (Podcast38436.this.blinkVisible) {
                        textView = Podcast38436.this.currentTimeView;
                        visibility = View.VISIBLE;
                    }
                    else {
                        textView = Podcast38436.this.currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    Podcast38436.this.blinkVisible = !Podcast38436.this.blinkVisible;
                }
            }
        });
        // While the service is playing, this updater reposts itself on the seek bar every 1000 ms.
        // Once playback stops or pauses it does not repost, so something must post it again to
        // resume the ticks.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast38436.this.audioService != null && Podcast38436.this.seekBar != null) {
                    // -1 is the value treated as "no position"; any other value is shown as it is.
                    final int position = Podcast38436.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Podcast38436.this.seekBar.setProgress(position);
                        // The time label is looked up lazily and cached, because the layout may
                        // not contain it when the updater first runs.
                        if (Podcast38436.this.currentTimeView == null) {
                            Podcast38436.this.currentTimeView = (TextView) Podcast38436.this.findViewById(R.id.time_current);
                        }
                        if (Podcast38436.this.currentTimeView != null) {
                            Podcast38436.this.currentTimeView.setText(TimeFormatter.formatTime(position));
                        }
                    }
                    else {
                        // With no known position the bar is given the -1 value and the label reads
                        // "0:00".
                        Podcast38436.this.seekBar.setProgress(position);
                        if (Podcast38436.this.currentTimeView == null) {
                            Podcast38436.this.currentTimeView = (TextView) Podcast38436.this.findViewById(R.id.time_current);
                        }
                        if (Podcast38436.this.currentTimeView != null) {
                            Podcast38436.this.currentTimeView.setText("0:00");
                        }
                    }
                    if (Podcast38436.this.audioService.isPlaying()) {
                        Podcast38436.this.seekBar.postDelayed(Podcast38436.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Wraps buildPlayIntent for later delivery to AudioService. Callers pass a fresh request code
     * because PendingIntent matching ignores extras, so two play intents sharing a request code
     * would otherwise reuse one another.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when known, and this podcast's manager action prefix. It also embeds a
     * PendingIntent that loads the saved playlist JSON, so the service has a way to reload the
     * list itself when it is started from the intent alone.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist list, final int trackIndex, final String title) {
        final Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (list != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", list.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38436_PlaylistManager.getActionPrefix());
        // An empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast38436_PlaylistManager.createLoadIntent(context, "Podcast38436_playlist.json");
        // The nested load intent takes a fresh id from IdGenerator as its request code, keeping it
        // apart from other PendingIntents.
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text as "title (artist, album, date) uri" and wraps it in the listening_to
     * string. Empty parts are skipped together with their comma, and the parentheses appear only
     * when at least one part exists. Example: title "Ep 1", artist "Ann", no album or date gives
     * "Ep 1 (Ann) " plus the uri. With no title the text is just the uri, and a null item passes
     * an empty string to the format.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // Exactly one branch below starts the list, so the first part present gets no
                // leading comma and the later ones get ", ".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date string goes through DateParser and is then formatted
                            // for the locale as an abbreviated date without a time.
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                text = title;
                if (text.length() > 0) {
                    // A space separates the title part from the uri that follows.
                    text += " ";
                }
                text += audioItem.uri;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Type is 1, 2 or 3 for ringtone, notification or alarm. The pending fields are stored first,
     * so the later permission callbacks know which track and sound type to apply. Without
     * storage-write permission it either shows a rationale or asks the system directly. When
     * permission is already held it sets the sound at once and clears the pending state.
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage write is not yet granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier denial; the dialog's OK button then
            // makes the same request the direct path below makes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // On the positive button, the system request is made with the
                            // pending type as request code, so onRequestPermissionsResult can tell
                            // the three kinds apart.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast38436.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Podcast38436.this.pendingRequestCode);
                                break;
                            }
                            // Declining or cancelling the rationale drops the pending request, so
                            // a later result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Podcast38436.this.pendingRequestCode = -1;
                                Podcast38436.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Podcast38436.this.pendingRequestCode = -1;
                                Podcast38436.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast38436.this.pendingRequestCode = -1;
                        Podcast38436.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The type doubles as the request code, and onRequestPermissionsResult maps codes 1 to
            // 3 back to sound types.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
        else {
            // Request types map to sound types 1→1, 2→2 and 3→4, the values getSoundTypeName and
            // setAsSound expect; a type outside 1 to 3 sets nothing and just clears the pending
            // state.
            switch (type) {
                case 1: {
                    this.setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than
     * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; the latter triggers an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.callara.Podcast38436.PlaylistManager.action.LOAD", null, this, Podcast38436_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38436_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Final step of a live stream info lookup, which may be called from a background download
     * callback, so the view work is posted to the handler. The task and item fields are cleared
     * first, so a save after this point no longer records a lookup in progress. The progress
     * dialog is then replaced by the info dialog filled from the stream data.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast38436.this.removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, so only that exact object, or
                    // null, counts as "no stream data".
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        Podcast38436.this.trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        Podcast38436.this.trackInfoTitle = audioItem.title;
                        if (streamInfo.getSongTitle().length() > 0) {
                            // A known song title is appended after a blank line. Example: item
                            // title "Radio One" and song "Tune" give "Radio One", an empty line,
                            // then "Tune".
                            Podcast38436.this.trackInfoTitle = Podcast38436.this.trackInfoTitle + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        // The stream section lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line; a non-zero status counts as online.
                        shoutcast = Podcast38436.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Podcast38436.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator + Podcast38436.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator + Podcast38436.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator + Podcast38436.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    Podcast38436.this.trackInfoShoutcast = shoutcast;
                    // Live streams carry no tag data, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections.
                    Podcast38436.this.trackInfoArtist = "";
                    Podcast38436.this.trackInfoAlbum = "";
                    Podcast38436.this.trackInfoYear = "";
                    Podcast38436.this.trackInfoDescription = audioItem.description;
                    Podcast38436.this.trackInfoScrollY = 0;
                    Podcast38436.this.showingTrackInfo = true;
                    Podcast38436.this.showDialog(2);
                    Podcast38436.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant;
     * dismissing by back or by touching outside goes to the cancel listener instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    // True when the cache has a file name whose file still exists on disk.
    private static boolean isCachedFilePresent(final AudioCacheService cacheService, final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null lastBadHtml makes every non-null uri count as new; a null uri never does.
     */
    private boolean isNewBadHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On API 23 and later, changing system sounds needs the WRITE_SETTINGS grant, which only the
     * system settings screen can give. After the rationale this opens that screen for this package
     * with request code 50, and onActivityResult checks the grant again and resumes the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        Podcast38436.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Podcast38436.this.pendingRequestCode = -1;
                        Podcast38436.this.pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        Podcast38436.this.pendingRequestCode = -1;
                        Podcast38436.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast38436.this.pendingRequestCode = -1;
                Podcast38436.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // The new list replaces the service's list only when the service holds no list, holds an
        // equal copy of ours, or holds the same list by identity. In the last case the current
        // index is carried over: the service's own index is kept when it still points at the
        // playing item; otherwise the playing item is searched in the new list, first as an item
        // and then by uri. Example: the service plays an item at index 4 that moved to index 6
        // after a refresh, so the new list's current index becomes 6.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A different list is left in the service untouched, so refreshing this
                        // screen never replaces another list that is playing.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's index as it was built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the context menu can read Playing,
                // Preparing or Stopped from the playlist without asking the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void showStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Plays a row by pushing this screen's playlist into the service and sending its play action
     * with the track index. When the cache remembers a position for that uri, the intent also asks
     * the service to seek there. With no audio service yet nothing is sent; the index is still
     * stored on the playlist.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so an index the adapter cannot resolve stops
        // playback from starting.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                final int position = this.audioCacheService.getPosition(item.uri);
                // Only a non-negative stored position is passed as SEEK_TO.
                if (position >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }
            this.startService(intent);
            // Dropped so the next status update looks up the title view again.
            this.trackTitleView = null;
            // Binding with the same intent keeps the started service connected to this screen when
            // no connection exists yet.
            if (!this.audioServiceBound) {
                this.audioServiceStarting = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid index, that the item is not a live
     * stream, and telephony for ringtones; each failure shows its own toast and stops. On success
     * SetRingtoneService does the work, and its RINGTONE_SET or ERROR broadcast goes to
     * SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones (type 1) need a phone radio; notification and alarm sounds go
                    // ahead on devices without one.
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the sound-type values 1, 2 and 4, not the request types 1 to 3; any other value
     * throws IllegalArgumentException, including 3.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Yields "podcast_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Fetches the feed through the playlist manager. It first publishes an empty template list
     * with this podcast's id, modes and item class, then sends the resource array ids to expand
     * into it, asking the manager to save the result. The manager answers with PLAYLIST_EXPANDED
     * or ERROR, and both stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.callara.Podcast38436.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast38436_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast38436/podcast_playlist_60";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.callara.Podcast38436_Episode";
        Podcast38436_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38436_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38436_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38436_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38436_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38436_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list view: the adapter is built once and afterwards only fed the
     * new playlist and cache service. The saved scroll position is then restored. Pending autoplay
     * starts only when the service is stopped, or paused on a different list, so a list already
     * playing is not interrupted. Returning early for a missing playlist or service leaves
     * autoPlayTrack and resumePlayback set, so onServiceConnected can still act on them.
     */
    private void updateEpisodeList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast38436));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCacheService(this.audioCacheService);
                }
            }
        }
        this.restoreListPosition();
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Example: autoPlayTrack 2 while the service is paused on this same list leaves the
            // paused track as it is, but the request is still consumed and reset to -1.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        }
        else {
            if (!this.resumePlayback) {
                return;
            }
            final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                this.playTrack(0);
            }
        }
        this.resumePlayback = false;
    }

    /**
     * Callers receive SEQUENTIAL, the value the local is initialised with.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the first-row index written by saveListState from this activity's private preferences,
     * defaulting to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.trackLayoutManager != null) {
                this.trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current index
     * when a playlist exists. findFirstCompletelyVisibleItemPosition gives -1 when no row is fully
     * visible, which is stored as 0. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListState() {
        if (this.trackLayoutManager != null) {
            int firstVisible = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service's list is the same list as this screen's; prev, next and the
     * service receiver all depend on this test.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS grant is given at install time, so only newer versions
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE is refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The spinner is the expanded action view of the refresh item. If the menu is not built yet,
     * the request is remembered in startProgressWhenReady and replayed in onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred request, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The list reaches the manager through its static current-playlist slot, not the intent; the
     * intent only names the JSON file to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.callara.Podcast38436.PlaylistManager.action.SAVE", null, this, Podcast38436_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38436_playlist.json");
        Podcast38436_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities this screen can navigate up to, read from a string-array
        // resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationHelper with the "material" style name.
        return Podcast38436.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast38436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Handles the player control buttons. Play, pause and stop go to the service as start intents;
     * a null service ignores them. Prev and next go to the service only when it is playing this
     * list, otherwise they just move the local playlist pointer and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    // Play resumes at the playlist's current index, or track 0 when there is no
                    // playlist.
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                // Without an active service list, only the highlighted row changes and nothing
                // plays.
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(R.string.audio_shuffle_is_on);
            }
            else {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each press moves the playlist's current mode on to the next one.
            final Playlist.RepeatMode currentMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each press advances OFF → ONE_TRACK → ALL_TRACKS → OFF, saves the mode and toasts
            // the new state; with no playlist the cycle starts from OFF.
            switch (currentMode) {
                default: {
                    return;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry's item id is the row position and its group id is
     * the action code onContextItemSelected switches on: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Invalid
     * positions get an empty menu, and playback entries need a bound cache service.
     */
    @Override
    public void populateContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // Playback entries apply to the row only when it is the current track of the list
                // the service is playing.
                final boolean isCurrentTrack = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                // A remote, non-local item not yet downloaded gets the streaming and download
                // menu; everything else gets the local-file menu below.
                final boolean downloadable = item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isDownloaded(item.uri);
                if (downloadable) {
                    if (Podcast38436.downloadAndPlayEnabled) {
                        boolean canDownload = false;
                        if (this.audioCacheService != null) {
                            final CacheItem.CacheState state = this.audioCacheService.getStatus(item.uri);
                            // Downloading is offered only from a state that is not queued,
                            // downloading, downloaded or playing.
                            canDownload = (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                        }
                        if (canDownload) {
                            // Download-and-play is left out while the item is streaming; plain
                            // download stays offered.
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean downloading = false;
                    if (this.audioCacheService != null) {
                        downloading = (this.audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    }
                    if (downloading) {
                        contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (this.audioCacheService != null) {
                        final CacheItem.CacheState state = this.audioCacheService.getStatus(item.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING);
                    }
                    if (canStream) {
                        contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrack && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while playing or paused, and rewind only
                    // once it has moved past 0. Another row offers rewind when the cache has a
                    // stored position above 0.
                    if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getPosition(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // State comes from the playlist copy that attachPlaylistToService fills from
                    // the service.
                    final AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered unless this row is the current track and already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getPosition(item.uri) > 0) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for files already in the cache.
                    if (item != null && this.audioCacheService.isDownloaded(item.uri)) {
                        contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, even without a cache service.
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes come from rows with no position and are ignored.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an open episode screen. The interstitial ad shows
     * before launch.
     */
    @Override
    public void onEpisodeClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast38436_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist is published through the manager's static slot before launch, the same
        // channel savePlaylist and expandPlaylist use.
        Podcast38436_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Request code 50 comes from the write-settings screen opened in
     * requestWriteSettingsPermission. The result code is not read; the permission is checked
     * again. If granted, the pending request re-enters setSoundWithPermission, which may still
     * need storage permission.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must still be set, since cancelling any earlier step resets
                // them to -1.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The item id is the row's track index, set by populateContextMenu, and the group id selects
     * the action. Every listed group returns true even when a guard skipped the work; unknown
     * groups and an item id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Sound-setting groups first need the WRITE_SETTINGS grant on newer Android versions,
            // then storage permission inside setSoundWithPermission.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.describeItem(item);
                            // Falls back to a generic listening_to text when the description came
                            // out empty.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ResourceLookup.getName(this, this.themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Group 6 only records the item and opens progress dialog 3; onPrepareDialog starts
            // the actual lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download and play: a play PendingIntent with a fresh request code travels with the
            // download, so the track starts when the file arrives. Without a bound cache service
            // the same request goes to it as a DOWNLOAD intent with the AUTOPLAY extras. Live
            // streams and local items are ignored.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.nextId();
                        final PendingIntent playIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
                        // A null PendingIntent means the audio service cannot be reached, so an
                        // error toast is shown instead.
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, playIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download with autoplay off, either through the bound service or as a DOWNLOAD
            // intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Stream and play both call playTrack; it is left to the service and the cache to
            // decide whether the track streams or plays from a local file.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing, so a stale menu cannot pause another track.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewinding the current track seeks the player to 0 and resets the stored cache
            // position. Any other row only has its stored position set to 0, so its next play
            // starts from the beginning. The rows are redrawn only when something changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setLevel(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setLevel(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached file, through the bound service or by a DELETE intent; the
            // DELETED broadcast then toasts if the uri is in this list.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteDownload(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list view, restores saved dialog and spinner state, and then gets the playlist
     * one of three ways. If the manager is already loading, it waits for that broadcast. An
     * expandable list triggers a fresh load. Otherwise the list is built at once from the resource
     * arrays and shown.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast38436_activity_title);
        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        boolean gettingTrackInfo = false;
        // Resolved only while still -1, the unset marker from the constructor.
        if (this.themeColor == -1) {
            this.themeColor = ResourceLookup.getId(this);
        }
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These keys must match the ones onSaveInstanceState writes.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved lookup item means a track info request was cut off by recreation.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.resumePlayback = false;
        // A load already running is not repeated; its broadcast will deliver the list.
        if (Podcast38436_PlaylistManager.isLoading(this)) {
            // On a fresh start the expandable flag and refresh item are worked out here; after
            // recreation they come from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38436_track_types, R.array.Podcast38436_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the running job is an expansion, the spinner is shown again.
            if (Podcast38436_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38436_track_types, R.array.Podcast38436_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // A max age of 0 is passed while a track info dialog was showing or loading;
                // otherwise a saved copy up to 86400000 ms (24 hours) old is accepted.
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            }
            else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, with manual source, repeat off and this podcast's episode class.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast38436/podcast_playlist_60";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Podcast38436_track_files, R.array.Podcast38436_track_titles, R.array.Podcast38436_track_descriptions, R.array.Podcast38436_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.callara.Podcast38436_Episode";
                this.playlist = trackBuilder.build();
                this.updateEpisodeList();
            }
        }
        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in displayRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Creates dialog 2, the track info sheet, and dialog 3, the lookup progress. Dialog 2's
     * inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; both ways of closing it clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Podcast38436.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast38436.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears its state,
                // so a late callback finds no task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast38436.this.trackInfoTask != null) {
                            Podcast38436.this.trackInfoTask.cancel(true);
                            Podcast38436.this.trackInfoTask = null;
                            Podcast38436.this.trackInfoItem = null;
                            // removeDialog discards the cached dialog, so the next lookup builds a
                            // new one.
                            Podcast38436.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
        if (this.shareMenuShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is cached for the spinner helpers, and a spinner deferred before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            // Without a refresh action the cached item is cleared, so the spinner helpers just
            // record the request.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater on to the base activity's three-argument menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info lookup so its callback cannot post into a destroyed activity,
     * and drops the service reference.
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
     * Handles toolbar items. Share prefers the service's now-playing text and current uri. Without
     * an active track it describes the playlist's current item, and as a last resort it shares the
     * generic listening_to text.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                return true;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, ResourceLookup.getName(this, this.themeColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // A null message means no toast; the mode is still applied and saved. Without a
            // playlist these items fall through to super.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            // Opens the episode screen for the current track, but only when the service plays this
            // list and an index is set; otherwise it toasts no_current_track.
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (sameList && currentIndex != -1) {
                        final Intent episodeIntent = new Intent(this, Podcast38436_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38436_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(episodeIntent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so restoreListPosition can return
                // to it when the refreshed list arrives.
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here means the scroll position and playback state reach the preferences even when the
     * activity is later killed without onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Refills dialogs each time they are shown. For dialog 2 it copies the saved track info fields
     * into the view. For dialog 3 it starts the lookup that suits the item and leaves the dialog
     * up until a callback removes it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                // Each section (artist, album, year, stream status, description) shows heading,
                // rule and text only when the text is non-empty. Otherwise all three are GONE.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text;
                        // An empty or missing title shows the track_has_no_title string.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        }
                        else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }
                    final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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
                    final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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
                    final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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
                    final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling before layout would have no height to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Podcast38436.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                return;
            }
            case 3: {
                // With no item, as after a cancel, the dialog removes itself right away below.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream status with Downloader unless this uri matches
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadHtml(item.uri)) {
                            this.trackInfoItem = item;
                            final Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public final void onStreamInfo(final StreamInfo streamInfo) {
                                    Podcast38436.this.showTrackInfo(item, streamInfo != null ? streamInfo : StreamInfo.empty());
                                }

                                @Override
                                public final void onError(final String url, final int errorCode) {
                                }
                            });
                            this.trackInfoTask = downloader;
                            downloader.execute(new String[] { item.uri });
                            return;
                        }
                        this.showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    // Files and remote tracks are read for tags; the shared listener routes both
                    // success and failure back to the UI thread.
                    this.trackInfoItem = item;
                    final TrackInfoListener audioInfoListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo audioInfo) {
                            // Tags that cannot be read take the failure path.
                            if (audioInfo == null) {
                                onInfoFailed(null);
                                return;
                            }
                            Podcast38436.this.trackInfoTask = null;
                            Podcast38436.this.trackInfoItem = null;
                            if (Podcast38436.this.handler != null) {
                                Podcast38436.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast38436.this.removeDialog(3);
                                        // The tag title wins when non-empty, otherwise the
                                        // playlist title is used. Missing album, artist or year
                                        // become "", which onPrepareDialog hides.
                                        Podcast38436.this.trackInfoTitle = audioInfo.title != null && audioInfo.title.length() > 0 ? audioInfo.title : item.title;
                                        Podcast38436.this.trackInfoAlbum = audioInfo.album != null ? audioInfo.album : "";
                                        Podcast38436.this.trackInfoArtist = audioInfo.artist != null ? audioInfo.artist : "";
                                        Podcast38436.this.trackInfoYear = audioInfo.year != null ? audioInfo.year : "";
                                        Podcast38436.this.trackInfoShoutcast = "";
                                        Podcast38436.this.trackInfoDescription = item.description;
                                        Podcast38436.this.trackInfoScrollY = 0;
                                        Podcast38436.this.showingTrackInfo = true;
                                        Podcast38436.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        // On failure only the progress dialog is removed; no info dialog appears.
                        public final void onInfoFailed(final Exception ex) {
                            Podcast38436.this.trackInfoTask = null;
                            Podcast38436.this.trackInfoItem = null;
                            if (Podcast38436.this.handler != null) {
                                Podcast38436.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast38436.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as a file descriptor under the playlist's folder. Example:
                    // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", and an empty or null
                    // folder opens the uri as it is.
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(audioInfoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String uri = item.uri;
                            final String folder = this.playlist.folder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Podcast38436.this.removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read from its uri by StreamInfoTask.
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(audioInfoListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { item.uri });
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Podcast38436.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service plays this same list and the list has
     * a current index, the same test the item handler applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (sameList && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the types setSoundWithPermission passes to the system, mapped to
     * sound types 1, 2 and 4 when the grant arrives. An empty grant array sets nothing. The
     * pending state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result array means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Coming back to an expandable list re-reads the manager's stored status. A list last expanded
     * is expanded again, and one last saved is reloaded with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Podcast38436_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag stays true only until the next onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate reads. The live scroll offset of the track info sheet is taken
     * from the view first, so reopening the dialog returns to the same spot.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the play mode preference, then binds the audio service without starting it and
     * starts and binds the cache service. Each of the four local receivers is created and
     * registered once; onStop unregisters them and sets the fields back to null.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The starting flag blocks a second bind while the first connection is pending.
        if (!this.audioServiceBound && !this.audioServiceStarting) {
            this.audioServiceStarting = true;
            final Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Starting the cache service as well as binding keeps it running after onStop unbinds.
        // When it is already bound, the cache files are reapplied instead.
        if (!this.cacheServiceBound && !this.cacheServiceStarted) {
            this.cacheServiceStarted = true;
            final Intent intent = new Intent("com.callara.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast38436_cache.dat");
        }
        // The receivers use LocalBroadcastManager, so they only receive broadcasts sent inside
        // this app's process.
        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38436.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Tear-down order matters: the playlist is saved while the manager is idle, the status task is
     * cancelled before the services go, and the adapter drops the cache service before it is saved
     * and unbound. The receivers are unregistered so no broadcast reaches a stopped screen. Cached
     * views are cleared so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A manager that is still busy is not handed a save on top of its job.
        if (this.playlistExpandable && !Podcast38436_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            // Both bind flags are reset together so the next onStart binds again.
            this.audioServiceBound = false;
            this.audioServiceStarting = false;
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheService(null);
        }
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 is ignored and the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int secondarySwatch) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist, then saves its name under REPEAT_MODE in
     * the "com.callara.SoundBoardActivity" preferences. A single Toast is reused, so quick taps
     * replace the message instead of queueing new toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    static {
        // Runs once when the class loads, before isParentReachable can be called.
        Podcast38436.parentChecker = new AndromoActivity.NavigationHelper();
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this screen's list. State
     * changes redraw the rows, position changes move the seek bar and time label, and errors show
     * their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast38436.this.isPlaylistActive()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast38436.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast38436.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    Podcast38436.this.seekBar.setProgress(seekPosition);
                    if (Podcast38436.this.currentTimeView == null) {
                        Podcast38436.this.currentTimeView = (TextView) Podcast38436.this.findViewById(R.id.time_current);
                    }
                    if (Podcast38436.this.currentTimeView != null) {
                        Podcast38436.this.currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            else if (!"com.callara.broadcast.TRACK_CHANGED".equals(action) && "com.callara.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast38436.this.showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Status changes redraw the rows, deletions toast only for
     * uris in this list, and LOADED for either cache file starts a new status pass. Errors with a
     * message are toasted, and CANCELLED changes nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast38436.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast38436.this.playlist != null) {
                    Podcast38436.this.playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                final String deletedUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0 && Podcast38436.this.playlist != null && Podcast38436.this.playlist.indexOfUri(deletedUri) != -1) {
                    Toast.makeText(Podcast38436.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two file names set in onStart and the cache connection trigger a
                // refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38436_cache.dat"))) {
                    Podcast38436.this.cacheStatusTask = Podcast38436.this.new CacheStatusTask();
                    if (Podcast38436.this.cacheStatusTask != null) {
                        Podcast38436.this.cacheStatusTask.execute(new Void[0]);
                    }
                    final RecyclerView.Adapter adapter = Podcast38436.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"com.callara.AudioCache.broadcast.CANCELLED".equals(action) && "com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38436.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's current playlist
     * with repeat OFF and the current shuffle mode, hand it to the service, redraw the list and
     * refresh the menu; only LOADED also saves it. NOT_LOADED falls back to expanding the feed,
     * and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service holds no list
                // or holds the list this screen showed until now, in which case the new copy is
                // pushed into the service as well.
                final boolean keepInService = Podcast38436.this.audioService != null && (Podcast38436.this.audioService.getPlaylist() == null || Podcast38436.this.audioService.getPlaylist().isSamePlaylist(Podcast38436.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast38436.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast38436_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast38436.this.playlist = currentPlaylist;
                    Podcast38436.this.playlist.repeatMode = repeatMode;
                    Podcast38436.this.playlist.shuffleMode = shuffleMode;
                    Podcast38436.this.attachPlaylistToService(Podcast38436.this.playlist);
                    Podcast38436.this.updateEpisodeList();
                    // Saving after a load writes the freshly adopted modes back to the JSON file.
                    Podcast38436.this.savePlaylist();
                    if (keepInService) {
                        Podcast38436.this.audioService.setPlaylist(Podcast38436.this.playlist);
                        Podcast38436.this.audioService.playerType = 2;
                    }
                    Podcast38436.this.supportInvalidateOptionsMenu();
                }
            }
            else if ("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast38436.this.expandPlaylist();
            }
            else if ("com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean keepInService = Podcast38436.this.audioService != null && (Podcast38436.this.audioService.getPlaylist() == null || Podcast38436.this.audioService.getPlaylist().isSamePlaylist(Podcast38436.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast38436.this.getShuffleMode();
                final Playlist currentPlaylist = Podcast38436_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast38436.this.playlist = currentPlaylist;
                    Podcast38436.this.playlist.repeatMode = repeatMode;
                    Podcast38436.this.playlist.shuffleMode = shuffleMode;
                    Podcast38436.this.attachPlaylistToService(Podcast38436.this.playlist);
                    Podcast38436.this.updateEpisodeList();
                    if (keepInService) {
                        Podcast38436.this.audioService.setPlaylist(Podcast38436.this.playlist);
                        Podcast38436.this.audioService.playerType = 2;
                    }
                    Podcast38436.this.supportInvalidateOptionsMenu();
                }
                // The spinner is stopped even when the manager had no playlist to give.
                Podcast38436.this.stopRefreshSpinner();
            }
            else if (!"com.callara.Podcast38436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.callara.Podcast38436.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException when the status
                    // string names no constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Podcast38436.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the live player. It clears or restores the downloaded flag, resumes queued downloads,
     * and marks the service's current track as STREAMING, PLAYING or PAUSED. It returns whether
     * anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask() {
            super();
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The playlist and cache service are read once into locals, so the loop keeps using
            // them even if the fields are replaced while it runs.
            final Playlist currentPlaylist = Podcast38436.this.playlist;
            final AudioCacheService cacheService = Podcast38436.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (Podcast38436.this.audioService != null) {
                    final boolean sameList = currentPlaylist.isSamePlaylist(Podcast38436.this.audioService.getPlaylist());
                    // For another list, AudioItem.empty() stands as the current item, so no item
                    // in this list counts as current.
                    final AudioItem currentItem = sameList ? Podcast38436.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = currentPlaylist.size();
                    changed = false;
                    // The cancel check is made before each item, so onStop's cancel ends the pass
                    // between items.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.containsEntry(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // A flagged download whose file is gone, or whose storage is
                                // unavailable, loses its flag.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && Podcast38436.isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Podcast38436.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // While downloads are allowed, queued remote non-live items are
                                // restarted.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the player's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When it is neither, the loop
                            // moves on and leaves the state alone.
                            if (sameList && isCurrent) {
                                CacheItem.CacheState playState;
                                if (Podcast38436.this.audioService.isPlaying()) {
                                    if (Podcast38436.this.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!Podcast38436.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    final int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        final AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.containsEntry(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A download whose file still exists needs no change, and the
                                    // pass skips the changed mark.
                                    if (storageAvailable && Podcast38436.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast38436.isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (Podcast38436.this.playlist != null) {
                final AudioCacheService audioCacheService = Podcast38436.this.audioCacheService;
            }
            // The result is boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            // A cancelled task or one with no changes skips the redraw, and so does a list view
            // that is gone.
            if (!this.isCancelled() && changed && Podcast38436.this.trackList != null) {
                final RecyclerView.Adapter adapter = Podcast38436.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
