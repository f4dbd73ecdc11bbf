/*
 * Shows a podcast's episode list and drives playback, downloads and per-episode actions through
 * two bound services, AudioService and AudioCacheService, whose local broadcasts flow back into
 * the list. The Playlist comes one of two ways. It is built at once from resource arrays, or, when
 * the arrays are expandable, it is loaded or expanded by the Podcast38367_PlaylistManager service,
 * and PlaylistManagerReceiver swaps the result in and rebinds the adapter. Services are bound and
 * receivers registered in onStart, then released in onStop, and each bind or cache load runs
 * CacheSyncTask to reconcile cache entries with files on disk and the player's state. Context-menu
 * operations keep a track index in the menu item id. The set-as-sound flow carries its kind and
 * position across permission prompts in pendingPermission and pendingPosition. Track-info dialog
 * contents are kept in fields and saved in the instance state so the dialog can come back after
 * recreation.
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
 * Acts as the adapter's row-click and context-menu listener as well as the click listener for the
 * play, pause, stop, prev, next, shuffle and repeat controls, so the adapter calls back into this
 * activity for every row action.
 */
public class Podcast38367 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Given as the playlist id both when onCreate builds the playlist from resources and when
     * expandPlaylist seeds the manager, so both paths produce playlists carrying the same id.
     */
    private static final String PLAYLIST_SOURCE_NAME = "Podcast38367/podcast_playlist_16";
    /**
     * Preference file where setRepeatMode stores REPEAT_MODE; it differs from getPreferences,
     * which holds the list scroll position and playback snapshot written by saveListPosition.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.callara.SoundBoardActivity";

    /**
     * Last message shown in the track_title view; it is written to the saved state as StatusText
     * and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so after onStop it can
     * still point at the service even though it is unbound; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service binds and set back to null when onStop unbinds it; the adapter is
     * handed the same reference so rows can read download state.
     */
    private AudioCacheService cacheService;
    private Playlist playlist;
    private CacheSnapshot episodeSource;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, track 0 is played once both a playlist and the service exist, either in
     * audioConnection or in refreshAdapter; both places set it back to false so it fires once.
     */
    private boolean pendingAutoPlay;
    private boolean configChanging;
    /**
     * Decides whether the options menu keeps the refresh item; set true when the playlist is
     * expandable and saved as NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * True when the spinner was asked for before refreshItem existed; onCreateOptionsMenu then
     * starts it. Saved as StartProgressWhenActionReady so a pending spinner survives recreation.
     */
    private boolean refreshSpinning;
    private MenuItem refreshItem;
    /**
     * True when the episode arrays are expandable, so the playlist is loaded, expanded and saved
     * through the playlist manager instead of being built in onCreate.
     */
    private boolean playlistExpandable;

    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused for repeat-mode messages, so repeated taps replace the text of the shown
     * toast instead of queuing new ones.
     */
    private Toast toast = null;
    /**
     * Both positions start at the DO_NOT_RESTORE_POSITION marker.
     */
    private int savedSeekPosition = DO_NOT_RESTORE_POSITION;
    private int savedTrackPosition = DO_NOT_RESTORE_POSITION;

    /**
     * Ids handed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
     * it on every show.
     */
    private static final int DLG_TRACK_INFO        = 2;
    private static final int DLG_SHOW_TRACK_STATUS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * set-as-sound flow.
     */
    private static final int REQUEST_CODE_REQUEST_OPTIONS_CHANGE = 50;

    private static final int DO_NOT_RESTORE_POSITION = -0x20000001;

    /**
     * Used as menu group ids; populateContextMenu passes the row position as the item id, and
     * onContextItemSelected switches on the group to pick the operation and reads the item id as
     * the track index.
     */
    private static final int CTX_OP_SET_RINGTONE = 1;
    private static final int CTX_OP_SET_NOTIFICATION = 2;
    private static final int CTX_OP_SET_ALARM = 3;
    private static final int CTX_OP_SHARE = 4;
    private static final int CTX_OP_SHOW_INFO = 6;
    private static final int CTX_OP_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_OP_DOWNLOAD = 12;
    private static final int CTX_OP_CANCEL_DOWNLOAD = 13;
    private static final int CTX_OP_STREAM = 14;
    private static final int CTX_OP_PLAY = 15;
    private static final int CTX_OP_PAUSE = 16;
    private static final int CTX_OP_STOP = 17;
    private static final int CTX_OP_REWIND = 18;
    private static final int CTX_OP_DELETE = 19;

    /**
     * serviceConnecting marks a bindService call whose callback has not arrived yet, so onStart
     * and playTrack do not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    /**
     * Same pairing for the cache service: connecting is set before binding and both flags are
     * cleared in onStop.
     */
    private boolean cacheBound = false;
    private boolean cacheConnecting = false;
    /**
     * Gate the ringtone, notification and alarm context operations; while one is false its
     * operation does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-episode share entry and its handling, shareVisible decides
     * whether the toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled by blinkTask on each run to alternate the current-time view between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    /**
     * Content of the track-info dialog. It is filled by showTrackInfo or the tag listener, read by
     * onPrepareDialog, and written to the saved state so the dialog can be rebuilt after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares stream uris against this value, and a live stream whose uri equals it
     * skips the network query and shows empty stream info. It is volatile as it is read where the
     * lookup starts and saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; onPrepareDialog for the progress dialog reads it to start
     * the lookup, and it is saved as GettingTrackInfo so onCreate knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView; read from the view in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * -1 means not yet resolved; onCreate fills it from ResourceLookup.getId, and share text uses
     * it with ResourceLookup.getName when no track text is available.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady only when the swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Rotation read from the default display in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Kind (1 ringtone, 2 notification, 3 alarm) and track position of a set-as-sound request
     * waiting on a permission or settings prompt; -1 means none, and every path that ends or
     * declines the flow resets both.
     */
    private int pendingPermission = -1;
    private int pendingPosition = -1;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Gates the two download entries that populateContextMenu offers for remote, not yet
     * downloaded episodes.
     */
    private static boolean downloadEnabled;
    /**
     * Only the most recently started sync task is kept, since each service connect and each cache
     * LOADED broadcast replaces it; onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A Handler built with no looper uses the looper of the thread that creates the activity, so
     * background lookup callbacks post their dialog work here.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Index taken from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to
     * -1 once acted on so autoplay happens at most once.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; get() may yield
            // null, which the next check covers.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this activity's playlist
                // and made active.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // Cache state is reconciled now that the player's current track and state can be
                // read.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An explicit autoplay index wins over pendingAutoPlay, and both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the options menu so goto_current_track reflects whether the service is on
            // this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference, which is why later
            // uses still check for null rather than rely on this flag.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Same two calls onStart makes when the cache service is already bound, so both the
            // shared cache file and this podcast's cache file are in use after either path.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38367_cache.dat");
            // Re-activates the player only when it is already on this activity's playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter needs the cache service to show per-episode download state.
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheService(cacheService);
            }
            // Runs the disk and player reconciliation against the newly bound cache.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter is detached from the cache service so rows stop reading it after the
            // connection is lost.
            episodeSource = null;
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCacheService(null);
            }
        }
    };

    /**
     * Each run applies the current timeVisible to the time view and then flips it, so successive
     * ticks alternate VISIBLE and INVISIBLE; nothing happens while the view has not been looked
     * up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView view = timeCurrent;
            if (view != null) {
                view.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the player position into the seek bar and time text, then re-posts itself after 1000
     * ms only while the service is playing, so it stops by itself when playback stops and must be
     * posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position; the bar is set to -1 and the time text
                    // shows 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        // The time view is looked up lazily and cached, since seekBar and the
                        // views can be cleared in onStop.
                        if (timeCurrent == null) {
                            timeCurrent = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText(TimeFormatter.formatTime(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrent == null) {
                            timeCurrent = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent for AudioService. Extras play no part in PendingIntent matching, so
     * callers pass a fresh request code each time to keep one pending play from reusing another's
     * extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackName), 0);
    }

    /**
     * The intent tells AudioService which track of which playlist to play. It carries player type
     * 2, the manager's action prefix, and a PendingIntent that starts the manager's load of
     * Podcast38367_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        String actionPrefix = Podcast38367_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        // The title extra is added only for a non-empty name.
        if (trackName != null && !trackName.isEmpty()) {
            playIntent.putExtra("com.callara.extra.TITLE", trackName);
        }
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(),
                Podcast38367_PlaylistManager.createLoadIntent(context, "Podcast38367_playlist.json"), 0));
        return playIntent;
    }

    /**
     * Builds share text inside the listening_to string as title, then album, artist and formatted
     * date in parentheses, then the uri. Example: title "Ep 1", artist "Ann", no album or year,
     * uri "u" gives "Ep 1 (Ann) u". With no title only the uri is used, and with neither the name
     * is empty.
     */
    private String describeTrack(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the present parts go in the parentheses, each after the first preceded by a
                // comma; none present means no parentheses at all.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date rather than as the raw string.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // Title is non-empty here, so a space always separates it from the uri.
                if (title.length() > 0) {
                    title += " ";
                }
                trackName = title + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Kinds 1 to 3 from the context menu become setAsSound types 1, 2 and 4, matching
     * soundTypeName, so an alarm is type 4. The kind and position are stored first because every
     * permission path finishes asynchronously.
     */
    private void handlePermissionRequest(int ringtoneType, int position) {
        pendingPermission = ringtoneType;
        pendingPosition = position;
        // A value other than PERMISSION_GRANTED means storage write access is missing. The
        // sound is then set only after the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first; OK requests the permission with
            // the stored kind as request code, so onRequestPermissionsResult can tell the kinds
            // apart, and declining clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38367.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            // Kind doubles as the request code here as well.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Permission already granted, so the sound is set at once and the pending state is
        // cleared.
        switch (ringtoneType) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        pendingPermission = -1;
        pendingPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if younger than maxAgeMs.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead. 86400000 ms is 24 hours.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent loadIntent = new Intent("com.callara.Podcast38367.PlaylistManager.action.LOAD", null, this, Podcast38367_PlaylistManager.class);
        loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38367_playlist.json");
        loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Clears the running task and pending item, then posts the dialog work to uiHandler so it runs
     * on the activity's thread whatever thread the listener calls from. Artist, album and year are
     * blanked since stream info carries none.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                Podcast38367.this.removeDialog(DLG_SHOW_TRACK_STATUS);
                String linefeed = System.getProperty("line.separator");
                String shoutcastText;
                // StreamInfo.empty() is compared by identity and treated the same as no info,
                // giving only the item title and no status block.
                if (info != null && info != StreamInfo.empty()) {
                    // A non-empty song title is appended after a blank line, so the dialog shows
                    // the episode title then the stream's current song.
                    trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + linefeed + linefeed + info.getSongTitle() : item.title;
                    // Status, listeners, peak, max listeners and bitrate each take one line joined
                    // by the platform line separator; status 0 reads as offline.
                    shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                }
                trackInfoShoutcast = shoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DLG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    /**
     * The same click listener receives both OK and Cancel and tells them apart by the which
     * argument; a back press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    // True when the cached file for the given path exists on storage.
    private boolean isCachedFileOnDisk(AudioCacheService cacheService, String path) {
        // A null or empty path returns false without touching storage; otherwise the cache service
        // maps the name to a full path and the file's existence decides.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri different from lastBadHtml, so while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * The message is stored first so it survives recreation even when the view is not there yet;
     * the view is looked up lazily because playTrack and onStop drop the cached reference.
     */
    private void showStatusText(String msg) {
        statusText = msg;
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(msg);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for type 1 only a phone radio. Then SetRingtoneService gets the item, the playlist folder
     * and the type. Each failure shows its own toast, and soundTypeName accepts only types 1, 2
     * and 4.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check; only the
                        // ringtone needs a phone radio.
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the user to the system screen that grants this package write-settings access;
     * onActivityResult picks up the stored kind and position when the user returns.
     */
    private void requestWriteSettings(int ringtoneType, int position) {
        pendingPermission = ringtoneType;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, REQUEST_CODE_REQUEST_OPTIONS_CHANGE);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermission = -1;
                        pendingPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Applies the mode to the service and playlist, then stores its name under REPEAT_MODE. commit
     * writes synchronously before returning. A null or empty message, as from the options menu,
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0 && msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the player's place. If the service's playlist
     * equals this activity's current one, only the playback state is copied. If it is a different
     * playlist altogether, the method returns and the service is left alone.
     */
    private void setPlaylistFromCurrent(Playlist newPlaylist) {
        int index;
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while its item still matches the current
                    // item; otherwise the current item is searched in newPlaylist by item, then by
                    // uri. Example: the playing item sits at index 4 of newPlaylist after an
                    // episode was added, so the search yields 4.
                    index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found stays -1 and is not applied, leaving newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service has no playlist, which then receives newPlaylist
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // Play the track at the given index in the current playlist.
    private void playTrack(int index) {
        // The playlist index moves even when nothing plays below, for example when the adapter has
        // no item or the service is not bound yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // A saved position of 0 or more from the cache service becomes SEEK_TO, so the
                // episode resumes where it was left.
                int seekPosition = cacheService.getPosition(item.uri);
                if (seekPosition >= 0) {
                    startIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                }
            }
            startService(startIntent);
            // Dropped so showStatusText looks the view up again.
            trackTitle = null;
            // Binding here covers the case where the play request came before onStart's binding
            // completed or after the service was lost.
            if (!serviceBound) {
                serviceConnecting = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Compares against Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns a different state string and so
        // reads as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts the setAsSound types 1, 2 and 4 only; the menu kind 3 must already be mapped to 4
     * before calling.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String logPodcastEvent() {
        // Returns the lower-cased "podcast" followed by "_event", that is podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty manual playlist carrying this id and modes, then asks it to
     * expand from the resource arrays and save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.callara.Podcast38367.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast38367_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_SOURCE_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38367_Episode";
        Podcast38367_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38367_track_files);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38367_track_titles);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38367_track_descriptions);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38367_track_types);
        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38367_playlist.json");
        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative indexes, as for rows with no position, are ignored.
        if (index < 0) return;
        Intent intent = new Intent(this, Podcast38367_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen gets the playlist through the manager's static slot, so it must be
        // set before the launch.
        Podcast38367_PlaylistManager.setLoadedPlaylist(playlist);
        // The episode screen is started through AdLoader, which may show an interstitial before
        // launching it.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all. Otherwise the header is the item title, or a
        // generic title when the item is null.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isPlayerTrack;
                // First branch: the item can play without downloading, being null, not remote, a
                // local file or already downloaded. The else branch covers remote items not yet
                // downloaded.
                if (item == null || !item.isRemote() || item.isLocalFile() || cacheService.isDownloaded(item.uri)) {
                    // Counts as the player's track only when the service is on this playlist and
                    // this row is its current index.
                    isPlayerTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this very track is playing.
                    if (!isPlayerTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(CTX_OP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isPlayerTrack) {
                        // Pause fits a playing or preparing track, Stop anything not stopped, and
                        // Rewind a player position past 0.
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(CTX_OP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(CTX_OP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CTX_OP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(CTX_OP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(CTX_OP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadEnabled) {
                        String itemUrl = item.uri;
                        CacheItem.CacheState cacheState = null;
                        // Download entries appear only when the entry is not queued, downloading,
                        // downloaded or playing; Download and Play is also hidden while the uri is
                        // streaming.
                        boolean showAction = cacheService != null && (cacheState = cacheService.getStatus(itemUrl)) != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        if (showAction) {
                            CacheItem.CacheState currentState = cacheService.getStatus(item.uri);
                            if (currentState != CacheItem.CacheState.STREAMING) {
                                menu.add(CTX_OP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CTX_OP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    String itemUrl = item.uri;
                    // Cancel is offered only while the cache reports the uri as downloading.
                    isPlayerTrack = cacheService != null && cacheService.getStatus(itemUrl) == CacheItem.CacheState.DOWNLOADING;
                    if (isPlayerTrack) {
                        menu.add(CTX_OP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    String streamUrl = item.uri;
                    CacheItem.CacheState cacheState = null;
                    // Stream is offered when the uri is not already streaming, downloading,
                    // downloaded or playing.
                    boolean showStream = cacheService != null && (cacheState = cacheService.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    if (showStream) {
                        menu.add(CTX_OP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    isPlayerTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position);
                    if (isPlayerTrack && audioService.isPlaying()) {
                        menu.add(CTX_OP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop and Rewind for the player's track need it to be playing or paused;
                    // other tracks get Rewind from the cached position.
                    if (isPlayerTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CTX_OP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CTX_OP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(CTX_OP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Share is added for any valid position, whatever the cache and player state.
            if (shareEnabled) {
                menu.add(CTX_OP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38367_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        // Uses the shared static helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the write-settings return is handled here. Once granted it continues to the
        // storage-permission step with the stored kind and position, and a denial clears them.
        if (requestCode == REQUEST_CODE_REQUEST_OPTIONS_CHANGE) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingPosition != -1) {
                    handlePermissionRequest(pendingPermission, pendingPosition);
                }
            } else {
                pendingPermission = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int itemID = v.getId();
            // Play hands this playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (itemID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    logPodcastEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (itemID == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (itemID == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (itemID == R.id.prev) {
                // While the service is on this playlist it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (itemID == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (itemID == R.id.indicator_shuffle) {
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
            } else if (itemID == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each with a toast; a null
                // playlist counts as OFF, so the service still gets ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in populateContextMenu; -1 marks a menu item not
        // created there and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent serviceIntent;
        switch (item.getGroupId()) {
            case CTX_OP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionRequest(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case CTX_OP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionRequest(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case CTX_OP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionRequest(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case CTX_OP_SHARE:
                // The share text falls back to the listening_to string around the name
                // ResourceLookup gives for themeColor when the description is empty.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String shareText = describeTrack(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case CTX_OP_SHOW_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(DLG_SHOW_TRACK_STATUS);
                    }
                }
                break;
            // Only remote, non-live items can be downloaded. The play PendingIntent is handed to
            // the cache service so playback of this index starts when the download completes.
            case CTX_OP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, trackIndex, track.title, IdGenerator.nextId());
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY starts the service with the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.callara.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }
                            logPodcastEvent();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when no PendingIntent was created.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download with autoplay off, by direct call when bound or by a DOWNLOAD intent when
            // not.
            case CTX_OP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.callara.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.download(track.uri, false);
                        }
                    }
                }
                break;
            case CTX_OP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Stream and Play both go to playTrack.
            case CTX_OP_STREAM:
            case CTX_OP_PLAY:
                playTrack(trackIndex);
                logPodcastEvent();
                getActivityTitleForAnalytics();
                break;
            case CTX_OP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case CTX_OP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // For the player's current track the service seeks to 0 as well as clearing the saved
            // position; for other tracks only the cache service's saved position is reset. The
            // list is redrawn when either happened.
            case CTX_OP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(trackIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setLevel(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.episodeList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete goes direct to a bound cache service, or as a DELETE intent that starts it.
            case CTX_OP_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.callara.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteDownload(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group returns true, even when its guard let nothing happen.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers every receiver with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38367_activity_title);
        this.episodeList = (RecyclerView) findViewById(R.id.recycler);
        this.episodeList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.episodeList.setLayoutManager(this.layoutManager);
        // Resolved once; -1 marks it as not yet looked up.
        if (themeColor == -1) {
            themeColor = ResourceLookup.getId(this);
        }
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info state so the dialog can reappear after recreation.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was under way, which counts as showing track
            // info for the load age chosen below.
            if (this.pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
                showStatusText(statusText);
            }
            // Spinner, refresh and expandability flags come from the saved state so they hold even
            // when the manager is still busy below.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle the playlist is chosen now; when it is loading or expanding,
        // its result comes later by broadcast.
        if (! Podcast38367_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38367_track_types, R.array.Podcast38367_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A fresh start accepts a saved playlist up to 24 hours old (86400000 ms); while
                // track info was showing, 0 is passed instead.
                long maxAgeMs = (!this.showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMs);
            } else {
                // Non-expandable arrays are built straight into a manual playlist, and the adapter
                // is bound at once since no broadcast follows.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_SOURCE_NAME;
                Playlist.PlaylistBuilder manualBuilder = builder.addTracks(this, R.array.Podcast38367_track_files, R.array.Podcast38367_track_titles, R.array.Podcast38367_track_descriptions, R.array.Podcast38367_track_types);
                manualBuilder.source = Playlist.PlaylistSource.MANUAL;
                manualBuilder.shuffleMode = currentShuffleMode();
                manualBuilder.repeatMode = Playlist.RepeatMode.OFF;
                manualBuilder.itemClassName = "com.callara.Podcast38367_Episode";
                this.playlist = manualBuilder.build();
                refreshAdapter();
            }
        } else {
            // With a saved state the flags were already restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38367_track_types, R.array.Podcast38367_track_files);
                needsRefresh = this.playlistExpandable;
            }
            // The spinner is shown again when the manager is still expanding, because
            // PLAYLIST_EXPANDED will hide it.
            if (Podcast38367_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Reads the rotation once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both mark the dialog as no longer showing, so it is not
                        // rebuilt on recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DLG_SHOW_TRACK_STATUS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling stops the running lookup and drops the pending item so a late
                        // result does not open the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_SHOW_TRACK_STATUS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when visible, or removed from
        // the menu.
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when a refresh is possible, and a spinner requested before the
        // menu existed starts now.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same content layout as in onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its callback does not post dialog work into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent activityIntent;
        int itemID = item.getItemId();
        boolean handled = false;
        switch (itemID) {
            // Opens the episode screen for the player's current track, but only when the service
            // is on this playlist and an index is set; otherwise a toast says there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        activityIntent = new Intent(this, Podcast38367_Episode.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38367_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(activityIntent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expanded
                // playlist.
                saveListPosition();
                expandPlaylist();
                logPodcastEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Repeat entries count as handled only with a playlist; without one they fall through
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sequentialMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.share:
                String trackStatus = "";
                // An active track shares the service's now-playing text plus its uri, unless the
                // text is empty or the no_track string. Example: "Ep 1" and uri "u" give the
                // listening_to text for "Ep 1" followed by " u".
                if (audioService != null && audioService.hasActiveTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackStatus = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackStatus.length() > 0) {
                            trackStatus = trackStatus + " ";
                        }
                        trackStatus = trackStatus + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackStatus = describeTrack(playlist.getCurrentItem());
                }
                String shareText = trackStatus.length() == 0 ? getString(R.string.listening_to, ResourceLookup.getName(this, themeColor)) : trackStatus;
                activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                activityIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(activityIntent);
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position and the playback snapshot each time the activity leaves the
        // foreground.
        saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog d) {
        super.onPrepareDialog(id, d);
        // Each section is shown with its text when its field is non-empty and hidden with GONE
        // otherwise, so the dialog shrinks to what is known. An empty or null title shows the
        // track_has_no_title string.
        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle;
                    if (title == null)
                        title = "";
                    if (title.length() <= 0)
                        title = this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollView2 = scrollView;
                            // Scrolling is posted so it happens after the new text is laid out; an
                            // immediate scrollTo would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == DLG_SHOW_TRACK_STATUS) {
            // The progress dialog's prepare step starts the lookup; the result arrives later and
            // replaces this dialog with the info dialog.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are queried with Downloader unless the uri equals lastBadHtml, in
                // which case empty stream info is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Downloader shoutcastTask = new Downloader(new Downloader.DownloadListener() {
                            public final void onStreamInfo(StreamInfo info) {
                                showTrackInfo(trackItem, info);
                            }

                            // A failed query is followed by onStreamInfo with the empty info.
                            public final void onError(String url, int errorCode) {
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, StreamInfo.empty());
                    return;
                }
                // Files and assets read tags; the listener clears the task state and posts the
                // info dialog to the activity's thread.
                pendingTrackItem = trackItem;
                TrackInfoListener infoListener = new TrackInfoListener() {
                    // Tags carry no stream status; the basic info is shown with the file's tags.
                    public final void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                            uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Podcast38367.this.removeDialog(DLG_SHOW_TRACK_STATUS);
                                trackInfoTitle = trackItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Assets are opened as a file descriptor under the playlist folder when one is
                // set, for example folder "a" and uri "b.mp3" give "a/b.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath;
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                            assetPath = fileName;
                        } else {
                            assetPath = folder + "/" + fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DLG_SHOW_TRACK_STATUS);
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items get their tags read from the uri.
                StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch; the dialog is removed in a posted
            // task, after this prepare call returns.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DLG_SHOW_TRACK_STATUS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only while the service plays this playlist with a current
        // index, the same test onOptionsItemSelected applies.
        boolean showGotoCurrentTrack = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    showGotoCurrentTrack = true;
                }
            }
            item.setVisible(showGotoCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu kind stored by handlePermissionRequest, and the track comes
        // from pendingPosition. A denial does nothing, and the pending state is cleared either
        // way.
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the menu kinds, and 3 is mapped to alarm type 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermission = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back, an expandable playlist is refreshed according to the manager's stored
        // status: expanded lists are expanded again, saved lists reloaded with the 24-hour age
        // limit.
        if (this.playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38367_PlaylistManager.getStoredStatus(this);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle dstBundle) {
        super.onSaveInstanceState(dstBundle);
        // The pending item is saved only while a lookup runs, so onCreate treats its presence as
        // an interrupted lookup.
        if (pendingTrackItem != null) {
            dstBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        dstBundle.putString("LastBad7Html", lastBadHtml);
        dstBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read from the live view only while the info dialog shows; otherwise the field
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                dstBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        dstBundle.putString("TrackInfoTitle", trackInfoTitle);
        dstBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        dstBundle.putString("TrackInfoArtist", trackInfoArtist);
        dstBundle.putString("TrackInfoYear", trackInfoYear);
        dstBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        dstBundle.putString("TrackInfoDescription", trackInfoDescription);
        dstBundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        dstBundle.putBoolean("NeedRefreshAction", needsRefresh);
        dstBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        dstBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        Intent serviceIntent;
        super.onStart();
        // The play mode preference is reread every time the activity becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding alone starts the audio service with BIND_AUTO_CREATE, so it runs only while
        // bound here or started elsewhere.
        if (!this.serviceBound && !this.serviceConnecting) {
            serviceConnecting = true;
            serviceIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheConnecting) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it, and BIND_IMPORTANT raises its priority while bound.
            cacheConnecting = true;
            serviceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38367_cache.dat");
        }
        IntentFilter intentFilter;
        // Each receiver's filter lists the broadcasts its onReceive tests for, all in the default
        // category.
        if (cacheReceiver == null) {
            intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38367.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless the manager is
        // already saving or expanding.
        if (this.playlistExpandable && !Podcast38367_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the background sync so it does not run against services about to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceConnecting = false;
        }
        // The adapter drops the cache service before it is unbound.
        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter) adapter).setCacheService(null);
        }
        // Cache state is saved while cacheService still holds the reference; it is set to null
        // only after the unbind below.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so they are looked up again on the next start; the spinner is hidden
        // since no broadcast will arrive to hide it while the receivers are gone.
        trackTitle = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int titleColor) {
        if (swatchRGB != -1) {
            toolbarColor = swatchRGB;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use or updates the playlist and cache service of the existing
     * one, then restores the scroll position and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.episodeList == null) {
            return;
        }
        if (this.episodeList.getAdapter() == null) {
            this.episodeList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast38367));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.episodeList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    adapter.setCacheService(this.cacheService);
                }
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist, since && binds tighter than ||;
                // a track paused on this playlist is left paused. The index is consumed either
                // way.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // With no explicit index and no pending autoplay there is nothing to start.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The result is SEQUENTIAL, since the local is set to it before the null test.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            // Scrolls to the row saved by saveListPosition, or to the top when none is stored.
            int layoutIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(layoutIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, becomes 0.
            int layoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (layoutIndex == -1) {
                layoutIndex = 0;
            }
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", layoutIndex);
                    // The playback state name and current index are stored too, alongside the
                    // scroll row.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both objects exist and the service's playlist is the same playlist as
        // this one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // No manager counts as having telephony. PHONE_TYPE_NONE means no phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        boolean startWhenReady;
        // With the menu item present, its action view is expanded now; otherwise refreshSpinning
        // asks onCreateOptionsMenu to do it once the item exists.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshSpinning = startWhenReady;
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Cleared here so a recreated menu does not start the spinner again.
        this.refreshSpinning = false;
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.callara.Podcast38367.PlaylistManager.action.SAVE", null, this, Podcast38367_PlaylistManager.class);
        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38367_playlist.json");
        // The manager reads the playlist from its static slot, so the slot must be set before the
        // service is started.
        Podcast38367_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reconciles each playlist entry's cache record with the files on disk and with the player, in
     * the background; onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Takes local copies so the loop works on one playlist and cache service even if the
            // fields change meanwhile.
            final Playlist playlist = Podcast38367.this.playlist;
            final AudioCacheService cacheService = Podcast38367.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean autoDL = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, so no track here matches.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    // Cancellation is checked per track, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentItem);
                            if (cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A downloaded flag with no file, or storage unavailable, clears
                                // the flag; a DOWNLOADED state without the flag sets the flag when
                                // the file exists, or resets the state to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when downloads are allowed, for
                                // remote non-live tracks only.
                                if (autoDL && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isCurrentPlaylist && isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the disk reconciliation runs, with the same outcome
                    // for each entry.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.containsEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileOnDisk(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean didWork) {
            // Redraws only when the task was not cancelled and changed something.
            if (!isCancelled() && didWork && episodeList != null) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the list in step with cache events: status changes redraw it, deletions of this
     * playlist's episodes show a toast, a load of either cache file starts a new sync, and errors
     * show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;
            String fromUri;
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist.
                if (!(fromUri == null || fromUri.length() <= 0 || playlist == null || playlist.indexOfUri(fromUri) == -1)) {
                    Toast.makeText(Podcast38367.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity uses trigger a sync and redraw.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38367_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast38367.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts are ignored unless the service is on this playlist, so another
            // playlist's events never move this list or seek bar.
            if (isPlayingThisPlaylist()) {
                if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.callara.extra.STATE");
                    intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = episodeList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar exists, with the time view
                    // looked up lazily.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (timeCurrent == null) {
                            timeCurrent = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrent != null) {
                            timeCurrent.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
                } else if ("com.callara.broadcast.ERROR".equals(action)) {
                    // Player errors are shown in the track title view and kept in statusText.
                    String msg = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        showStatusText(msg);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error broadcast needs handling here.
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * missing save starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service gets the new list only if
                // it has none or is on the old one.
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The loaded playlist gets repeat OFF and the current shuffle mode, receives the
                // player's position through setPlaylistFromCurrent, is bound to the adapter and is
                // saved back to the manager.
                Playlist loadedPlaylist = Podcast38367_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromCurrent(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("com.callara.Podcast38367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast38367_PlaylistManager.getLoadedPlaylist();
                // Same replacement as for a load, without saving, since the expansion request
                // asked the manager to save; the spinner is hidden afterwards.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromCurrent(playlist);
                    refreshAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("com.callara.Podcast38367.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status needs action, which hides the spinner; other
                // statuses are ignored.
                String stringStatus = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for a status name not in PlaylistStatus.
                    switch (PlaylistStatus.valueOf(stringStatus)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
