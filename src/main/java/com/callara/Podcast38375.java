/*
 * Shows a podcast's episode list and controls its playback through a bound audio playback service,
 * while a separate audio cache service keeps the download, streaming and saved-position state.
 * onCreate either builds the playlist directly from resource arrays or asks the playlist manager
 * service to load or expand it. PlaylistManagerReceiver then adopts the result into the playlist
 * field, syncs it with the playback service and refreshes the RecyclerView adapter. onStart binds
 * both services and registers four local broadcast receivers; the connection callbacks share the
 * playlist with the playback service, run CacheSyncTask to reconcile cache states with files and
 * the player, and carry out any pending auto-play. Context-menu items carry the action as the
 * group id and the track index as the item id, and onStop undoes onStart by saving, cancelling the
 * sync task, unbinding and unregistering.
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

public class Podcast38375 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra read by onCreate only on a fresh launch (no saved state); it holds the index of
     * a track to play once both the playlist and the playback service are ready, and -1 means
     * none.
     */
    public static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    public static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Action and extra keys for intents sent to AudioService; playTrack and the play button reuse
     * EXTRA_TRACK_INDEX and EXTRA_PLAYER_TYPE with the play action the service itself reports.
     */
    private static final String PLAY_ACTION                = "com.callara.audio.action.PLAY";
    private static final String EXTRA_TRACK_INDEX          = "com.callara.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID          = "com.callara.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYER_TYPE          = "com.callara.extra.PLAYER_TYPE";
    /**
     * Carries the playlist manager's package prefix, as filled in by createPlayIntent.
     */
    private static final String EXTRA_PLAYLIST_MANAGER_ID  = "com.callara.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.callara.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE                = "com.callara.extra.TITLE";

    /**
     * Ids for the managed-dialog flow of showDialog, onCreateDialog and onPrepareDialog: 2 is the
     * track info dialog, 3 the progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from the permission request codes 1 to 3, which are the ringtone types.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags 0, getService hands back an
     * existing pending intent unchanged when the request code and intent match (extras are not
     * compared), so callers pass a fresh requestCode to keep each track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex,
                                           String title) {
        // The player type 2 written here is the same value this activity assigns to
        // audioService.playerType everywhere.
        Intent intent = new Intent(PLAY_ACTION, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
        // The playlist id is added only when a playlist exists, and the title only when non-empty,
        // so the service sees a missing extra rather than a null or empty one.
        if (null != playlist) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_ID, Podcast38375_PlaylistManager.getPackagePrefix());
        if (null != title && ! title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }

        // Embeds a second pending intent that asks the playlist manager to load the saved JSON
        // playlist, so the receiver of this play intent can restore the playlist on its own.
        Intent playlistLoadIntent = Podcast38375_PlaylistManager.createLoadIntent(context, "Podcast38375_playlist.json");
        // Each call draws a new id from IdGenerator, so an earlier load pending intent is not
        // matched and reused.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(),
                playlistLoadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, playlistLoadPendingIntent);
        return intent;
    }

    /**
     * Shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean downloadOptionsEnabled;
    /**
     * Last status or error text put in the track title view; onSaveInstanceState stores it and
     * onCreate shows it again after recreation.
     */
    private String statusText;

    /**
     * Set by audioServiceConnection and cleared in onDestroy; binding is asynchronous, so most
     * methods check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheStarting is set when onStart issues the cache bind, so a repeated onStart before the
     * connection arrives does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest sync task; starting a new one replaces this reference without cancelling the earlier
     * task, and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog: filled by showTrackInfo or the metadata listener before
     * showDialog, read by onPrepareDialog, and saved and restored across recreation together with
     * the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; it is saved as a parcelable so that onPrepareDialog can
     * start the lookup again when the managed progress dialog is restored after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri of the last live-stream status lookup that came back empty; isNewHtml skips lookups for
     * that uri. It is volatile because a download callback writes it while the UI thread reads it,
     * and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to build the playlist
     * (Playlist.isExpandable); it decides loading in onCreate, reloading in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once the playlist and the service are both available;
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean resumingFromConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating remembers a request to animate the refresh item made before the menu
     * existed, and onCreateOptionsMenu replays it; needRefreshAction decides whether the refresh
     * item stays in the menu at all.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * both clear it, and onSaveInstanceState reads the live scroll offset only when it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheSnapshot cacheListener;

    /**
     * Resource id from ResourceLookup.getId, whose name gives the fallback "listening to" text
     * when sharing has nothing better.
     */
    int listIndexDefault = -1;
    // Pending request kind (1 = ringtone, 2 = notification, 3 = alarm) and track index.
    private int pendingRingtoneType = -1;
    private int pendingRingtoneIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace the text instead of stacking
     * several toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastSeekDuration = -536870913;

    /**
     * serviceBindRequested stops onStart and playTrack from issuing a second bind while one is
     * pending; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gates for the ringtone, notification, alarm and share actions; onContextItemSelected does
     * nothing for a group whose flag is false, and populateContextMenu adds the share item only
     * when canShare is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Flipped by each blinkTimer run to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Written by onToolbarSwatchReady.
     */
    private int toolbarColor;

    private int rotation = -1;
    /**
     * Index taken from AUTO_PLAY_TRACK; whichever of onServiceConnected or refreshList first finds
     * both the playlist and the service plays it and resets this to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // When the service already holds a non-empty playlist with the same identity, that
        // instance replaces the field so its current track and state carry over; when it holds
        // none, or an empty one, this activity's playlist is handed over. A different non-empty
        // playlist is left as it is.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and its get() result is
            // checked for null below before any use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (null != playlist) {
                if (null != audioService) {
                    Playlist playing = audioService.getPlaylist();
                    // Example: the service holds the same 12-episode playlist, so it is adopted
                    // and pushed into the adapter; if it held 0 tracks, the else branch gives it
                    // this playlist instead.
                    if (null != playing && playing.size() != 0) {
                        if (playlist.isSamePlaylist(playing)) {
                            // Continue with the playlist the service already holds.
                            playlist = playing;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (null != adapter) adapter.setPlaylist(playing);
                        }
                    } else {
                        // The service has no usable playlist yet, so it takes this one and is
                        // marked active.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // The sync runs here because with the service known it can mark the current
                    // item as PLAYING, STREAMING or PAUSED.
                    cacheSyncTask = new CacheSyncTask();
                    if (null != cacheSyncTask) cacheSyncTask.execute();
                    // autoPlayTrack wins over autoPlayPending; both are cleared so a later
                    // refreshList does not start playback a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates "go to current track"
            // now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the audioService reference stays until onDestroy, and
            // playTrack binds again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38375_cache.dat");

            // Reactivates the playback service only if it is holding this activity's playlist.
            if (null != audioService && null != playlist
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter may not exist yet while the playlist is loading; refreshList passes
            // audioCacheService when it creates the adapter later.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) adapter.setCacheService(audioCacheService);

            // Reconciles cache states now that cache entries can be read.
            cacheSyncTask = new CacheSyncTask();
            if (null != cacheSyncTask) cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the adapter's reference so rows stop querying a service that is gone.
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; the interval is set by
     * BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }});

    private SeekBar progressBar;

    /**
     * Reads the playback position, shows it on the seek bar and the time label, and reposts itself
     * every 1000 ms only while the service reports playing, so the loop ends on pause or stop.
     * onStop nulls progressBar, so a run still queued then does nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != progressBar) {
                    int msec = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1 (ProgressBar clamps it
                    // to 0) and the label reads 0:00.
                    if (msec != -1) {
                        progressBar.setProgress(msec);
                        if (null == currentTimeView) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (null != currentTimeView) {
                            currentTimeView.setText(TimeFormatter.formatTime(msec));
                        }
                    } else {
                        progressBar.setProgress(msec);
                        if (null == currentTimeView) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (null != currentTimeView) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Keep updating once a second while playing.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }};

    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Builds "title (artist, album, date) uri" with only the parts present, wrapped in
     * R.string.listening_to. Example: title "Ep 1", artist "Ann", album "Live", no date gives "Ep
     * 1 (Ann, Live) " followed by the uri. With no title, the uri alone is used.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String dateString = item.date;

                boolean haveArtist = (null != artist && artist.length() > 0);
                boolean haveAlbum = (null != album && album.length() > 0);
                boolean haveYear = (null != dateString && dateString.length() > 0);

                // Separators depend on which part comes first: a comma only precedes album or date
                // when something is already inside the parentheses.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) title = title + ", " + album;
                        if (haveYear) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device locale via DateUtils.
                            Date date = DateParser.parse(dateString);
                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            title = title + album;
                            if (haveYear) {
                                Date date = DateParser.parse(dateString);
                                title = title + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveYear) {
                                Date date = DateParser.parse(dateString);
                                title = title + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title = title + ")";
                }
                // The title is non-empty at this point, so a single space always separates it from
                // the uri.
                if (title.length() > 0) title = title + " ";
                text = title + item.uri;
            } else {
                // Without a title the text is just the uri, or stays empty when that is missing
                // too.
                String filename = item.uri;
                if (null != filename && filename.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending type and index first so they survive the asynchronous permission flow.
     * The permission request code is the ringtone type (1 to 3), which lets
     * onRequestPermissionsResult map the result back. With storage permission already granted, the
     * type maps to a RingtoneManager constant and the pending state is cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = trackIndex;
        int permissionNeeded = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != permissionNeeded) {
            // Request allowing us to save sound files to external storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int button) {
                    // OK asks for the permission with the pending type as request code; Cancel, or
                    // any other button, drops the pending request.
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Podcast38375.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRingtoneType);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                }}
                );
                return;
            }
            // No rationale is needed, so the system prompt comes directly; the answer arrives in
            // onRequestPermissionsResult with ringtoneType as its code.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        switch (ringtoneType) {
        case 1:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after every attempt, including an unknown type that matched no case.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver call expandPlaylist. Example: 1000 * 60 * 60 * 24 = 86,400,000 ms
     * accepts a file up to one day old.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("com.callara.Podcast38375.PlaylistManager.action.LOAD",
                null, this, Podcast38375_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38375_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills in the track info fields for {@code item} and shows the track info dialog.
     *
     * @param item The track to show
     * @param info Shoutcast information about the stream, or {@code null}
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clears the lookup state first, so a later onSaveInstanceState does not store a lookup
        // that has already finished.
        pendingTask = null;
        pendingTrackItem = null;
        if (null != handler) {
            // Posting to the handler, which was created with the activity, moves the dialog work
            // onto that thread even when a download callback calls in from elsewhere.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the progress dialog so the next showDialog creates and
                    // prepares it fresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastTitle;
                    String shoutcastStatus;
                    StringBuilder builder;

                    // StreamInfo.empty() is compared by identity as the marker for "no stream
                    // data".
                    if (null != info && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Song A" give "Radio", two
                        // line breaks, then "Song A".
                        if (info.getSongTitle().length() > 0) {
                            shoutcastTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            shoutcastTitle = item.title;
                        }

                        builder = new StringBuilder();
                        // Any non-zero status counts as online.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        builder.append(separator);

                        builder.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcastStatus = builder.toString();
                    } else {
                        shoutcastTitle = item.title;
                        shoutcastStatus = "";
                    }

                    trackInfoTitle = shoutcastTitle;
                    trackInfoShoutcast = shoutcastStatus;
                    // Artist, album and year are blanked for streams so that onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Start the detail view at the top.
                    trackInfoScrollY = 0;

                    // showDialog triggers onPrepareDialog, which reads the fields set just above;
                    // they must be filled before this call.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }});
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A non-empty msg is shown through the shared toast;
     * the menu entries pass null, so they show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (null != audioService) audioService.setRepeatMode(repeatMode);
        if (null != playlist) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != msg && msg.length() > 0) {
            if (null != msg && msg.length() > 0) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel, which tell them apart by the button id; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True only with a service, a non-empty file name and an existing file at the path the service
     * gives for it; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(final AudioCacheService audioCacheService, final String fileName) {
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or the uri in lastBadHtml. Example: once stream A's status lookup came
     * back empty, asking again for A shows empty info at once, while stream B still gets a lookup.
     */
    private boolean isNewHtml(final String url) {
        return (null != url && ! url.equals(lastBadHtml));
    }

    /**
     * Keeps the text for restoring after recreation; the view is looked up lazily because
     * playTrack and onStop reset trackTitleView to null.
     */
    void showStatusText(String text) {
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package; the outcome returns to onActivityResult under REQUEST_WRITE_SETTINGS_PERMISSION,
     * where the stored request resumes.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingRingtoneIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:" + "com.callara"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingRingtoneIndex = -1;
                }}
        );
    }

    // Hands the new playlist to the audio service, keeping the current track if the service
    // is playing the same playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist playing = audioService.getPlaylist();
            if (null != playing) {
                // When the service's playlist is not equal to this activity's current one, it must
                // at least have the same identity as the new list; otherwise the service keeps
                // what it is playing and nothing is handed over.
                if (! playing.isEqualTo((Object) playlist)) {
                    if (! playing.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise that item is looked up in the new list, first by
                    // identity, then by uri. Example: the current episode moved from index 3 to 4
                    // after a new one was added on top, so indexOfUri returns 4.
                    int trackIndex = playing.getCurrentIndex();
                    if (trackIndex == -1 || ! AudioItem.areSame(playing.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (null != audioItem) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so populateContextMenu, which reads
                // playlist.playbackState, offers the right play, pause and stop items.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, which simply gives it this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play the index, passing the cached
     * resume position when there is one. Nothing is sent when the adapter has no item for the
     * index or the service is unknown, so this needs the adapter built by refreshList.
     */
    private void playTrack(final int trackIndex) {
        if (null != playlist) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (null != adapter) item = adapter.getItem(trackIndex);

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // The action and class come from the service instance, keeping this intent addressed
            // to whatever the bound service answers to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            if (null != audioCacheService) {
                // Example: the cache recorded 90000 ms for this uri, so SEEK_TO 90000 is added; a
                // negative value adds nothing and playback starts from the beginning.
                int pos = audioCacheService.getPosition(item.uri);
                if (pos >= 0) {
                    // Resume from the saved position.
                    intent.putExtra("com.callara.extra.SEEK_TO", pos);
                }
            }
            startService(intent);
            // Forces showStatusText to look up the title view again.
            trackTitleView = null;
            // audioService is only set by the connection, so this bind runs after a disconnect and
            // reuses the play intent to connect again.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * phone support for the ringtone type; each failure shows a toast and stops.
     * SetRingtoneService then does the work with the item, the playlist folder and the type, and
     * reports back by broadcast.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (null != playlist) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (null != item) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A device reporting no phone type refuses only the ringtone type; notification
                // and alarm sounds still go ahead.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws for anything else; callers pass
     * only the three handled types.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * With the menu item present it expands the item's action view and clears the flag; without
     * it, the flag records the request so onCreateOptionsMenu can start it once the item exists.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Clears the flag even when no menu item exists, so a request that was never shown is not
     * replayed later.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Hands the playlist manager an empty template playlist and asks it to fill it from this
     * podcast's resource arrays and then save it as JSON. PlaylistManagerReceiver takes the result
     * on PLAYLIST_EXPANDED and stops the refresh animation there, or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38375.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38375_PlaylistManager.class);

        // Build a new Playlist.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist onCreate builds for the non-expandable case.
        playlistBuilder.id = "Podcast38375/podcast_playlist_28";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.callara.Podcast38375_Episode";
        Playlist playlist = playlistBuilder.build();
        // The template is handed over before the expand request is sent.
        Podcast38375_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38375_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38375_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38375_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38375_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38375_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * updates the existing one, then restores the saved scroll position. When both the playlist
     * and the service exist, it also carries out a pending auto-play.
     */
    private void refreshList() {
        if (null == recyclerView) return;

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast38375));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
                if (null != audioCacheService) adapter.setCacheService(audioCacheService);
            }
        }

        // The scroll index comes from the per-activity preferences written by savePlaybackState.
        restoreScrollPosition();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds before ||, so this reads "stopped, or paused on another playlist".
                // Example: the service is paused on this playlist, so nothing restarts, but the
                // auto-play index is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (! autoPlayPending) {
                // No auto-play of either kind is pending, so the method ends without touching the
                // flags.
                return;
            } else {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! playingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode for playlists that are built or loaded; as written it returns
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Opens the episode screen for a non-negative row, sharing the playlist through the manager's
     * static current playlist so that screen can find it. CLEAR_TOP brings back an existing
     * instance of that screen instead of stacking a new one, and AdLoader.showInterstitial
     * receives the launch wrapped in an ActivityLauncher.
     */
    @Override
    public final void onEpisodeClick(final int itemIndex) {
        if (itemIndex < 0) return;

        Intent episodeIntent = new Intent(this, Podcast38375_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", itemIndex);

        Podcast38375_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    /**
     * Builds the row menu with the action as group id and the track index as item id, which
     * onContextItemSelected decodes. Remote items not yet downloaded get options driven by the
     * cache state; local or downloaded items get options driven by the playlist's recorded
     * playback state. Nothing except the title is added without a cache service, and share comes
     * last.
     */
    @Override
    public final void populateContextMenu(final ContextMenu menu, final int itemIndex) {
        if (null != playlist && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (null != item) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (null != audioCacheService) {
                // Remote, not a local file and not downloaded: this branch offers download,
                // cancel, stream, pause, stop and rewind according to the cache state.
                if (null != item && item.isRemote() && ! item.isLocalFile() &&
                        ! audioCacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        final String url = item.uri;
                        boolean showDownload = false;
                        if (null != audioCacheService) {
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(url);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing; "download and play" is hidden as well while
                            // the item is streaming.
                            showDownload = cacheState != CacheItem.CacheState.QUEUED &&
                                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                                        cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (showDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, itemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, itemIndex, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }

                    final String url = item.uri;
                    // Cancel appears only while the download is running.
                    boolean visible = null != audioCacheService &&
                            audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;

                    if (visible) {
                        menu.add(13, itemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }

                    final String streamUrl = item.uri;
                    visible = false;
                    if (null != audioCacheService) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(streamUrl);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        visible = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (visible) {
                        menu.add(14, itemIndex, Menu.NONE, R.string.audio_context_menu_stream);
                    }

                    final boolean audioItemQueued;
                    // True when this row is the current item of the playlist the service holds.
                    if (null != audioService &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioItemQueued = true;
                    } else {
                        audioItemQueued = false;
                    }

                    if (audioItemQueued && audioService.isPlaying()) {
                        menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
                    }

                    // Stop appears while playing or paused, with rewind if the player is past 0
                    // ms; for any other row, rewind depends on a saved cache position above 0.
                    if (audioItemQueued && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        if (null != audioService && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int position = audioCacheService.getPosition(item.uri);
                        if (position > 0) {
                            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    final boolean audioItemQueued;
                    if (null != audioService &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioItemQueued = true;
                    } else {
                        audioItemQueued = false;
                    }
                    // Uses the playlist's recorded playback state, as copied by
                    // syncPlaylistWithService, rather than asking the service; Play appears unless
                    // this row is current and Playing.
                    AudioService.PlaybackState mediaState = playlist.playbackState;
                    if (! audioItemQueued || mediaState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (audioItemQueued) {
                        if (mediaState == AudioService.PlaybackState.Playing || mediaState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Stop appears for the current row in any state other than Stopped,
                        // including Paused and Preparing.
                        if (mediaState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (null != audioService && audioService.getCurrentPosition() > 0) {
                            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int position = audioCacheService.getPosition(item.uri);
                        if (position > 0) {
                            menu.add(18, itemIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for items the cache reports as downloaded.
                    if (null != item && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, itemIndex, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (canShare) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38375_activity_title);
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
        // The parent is reachable when the navigation helper resolves it for the "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen returns, the permission is checked again: if granted, the
     * stored request resumes through setRingtoneWithPermission, which may still ask for storage
     * permission; if not, it is dropped. super runs for every request code.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (REQUEST_WRITE_SETTINGS_PERMISSION == requestCode) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (null == view) return;

        int id = view.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                // Plays the playlist's current index, or 0 without a playlist, after handing the
                // playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (null != playlist ? playlist.getCurrentIndex() : 0));
                intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // playlist cursor moves and the list redraws, with no playback started.
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the playlist's current mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF.
            Playlist.RepeatMode repeatMode = null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id holds the track index and the group id the action, as set in
     * populateContextMenu. NO_POSITION and unknown groups go to super; every known group returns
     * true, even when its action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int position = item.getItemId();
        if (RecyclerView.NO_POSITION != position) {
            int group = item.getGroupId();
            switch (group) {
            case 1:         // Set ringtone
                // Ringtone, notification and alarm each check the write-settings permission first;
                // setRingtoneWithPermission then checks storage permission before anything is
                // written.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:         // Set notification
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:         // Set alarm
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:         // Share listening to.
                if (canShare) {
                    String msg;
                    String audioMessage;
                    if (null != playlist) {
                        // getItem is asked for the menu's position directly; a null item leads to
                        // the error toast below.
                        AudioItem selectedItem = playlist.getItem(position);
                        if (null != selectedItem) {
                            audioMessage = buildListeningToText(selectedItem);
                            // The fallback uses the name of the listIndexDefault resource when the
                            // built text is empty.
                            if (0 == audioMessage.length()) {
                                audioMessage = getString(R.string.listening_to, ResourceLookup.getName(this, listIndexDefault));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioMessage);
                        } else {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:         // Track info
                if (null != playlist) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (null != playlistItem) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the actual lookup.
                        pendingTrackItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:    // Download and play
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        // Playback is started by the pending intent once the download completes.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (null != pendingIntent) {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts the service and carries the same autoplay
                            // pending intent.
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:    // Download
                if (null != playlist) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (null != playlistItem && playlistItem.isRemote() && ! playlistItem.type.isLiveStream()) {
                        // Same two paths as download-and-play, but with autoplay off and no play
                        // intent.
                        if (null != audioCacheService) {
                            audioCacheService.download(playlistItem.uri, false);
                        } else {
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:    // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (null != playlist && null != audioCacheService) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (null != playlistItem) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:    // Stream
                // Fall through.
            case 15:    // Play
                // Stream and Play both go through playTrack, which passes any saved cache position
                // as the seek point.
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause
                if (null != audioService && null != playlist) {
                    // Pause and stop act only when this row is the current track of the service's
                    // playlist; any other row is ignored without feedback.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:    // Stop
                if (null != audioService && null != playlist) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:    // Rewind
                if (null != audioService && null != playlist) {
                    boolean enableRewind = false;
                    // For the current track it seeks to 0 and clears the saved cache position; for
                    // any other row it only clears the saved position, which needs the cache
                    // service. The list redraws so rewind items and progress refresh.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setLevel(playlist.getUri(position), 0);
                        }
                        enableRewind = true;
                    } else {
                        if (null != audioCacheService) {
                            audioCacheService.setLevel(playlist.getUri(position), 0);
                            enableRewind = true;
                        }
                    }
                    if (enableRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:    // Delete download
                if (null != playlist) {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (null != playlistItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteDownload(playlistItem.uri);
                        } else {
                            intent = new Intent("com.callara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }   // switch
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list, restores the saved dialog and refresh state, reads auto-play on a fresh
     * launch, then gets the playlist either by asking the playlist manager or by building it from
     * resources. The services are not bound yet, so a playlist built here shows without auto-play;
     * onServiceConnected performs that later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all four receivers registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38375_activity_title);

        // Obtain handles to UI objects
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The resource id is looked up only once per instance.
        if (listIndexDefault == -1) {
            listIndexDefault = ResourceLookup.getId(this);
        }

        final long maxAgeMillis;

        boolean showingTrackInfo;
        // Restores everything onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // The local copy also counts a pending lookup as showing, which matters for the
            // playlist age limit below; the field keeps the saved value.
            if (null != pendingTrackItem) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                showStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Only on a fresh launch, so a rotation does not replay the auto-play request.
        if (null != intent && null == savedInstanceState) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (! Podcast38375_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38375_track_types, R.array.Podcast38375_track_files);
            if (this.playlistExpandable) {
                // 0 when the info dialog is showing or pending, otherwise 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, so a saved playlist up to one day old is accepted.
                maxAgeMillis = showingTrackInfo || this.showingTrackInfo ? 0L : 1000L * 60 * 60 * 24;
                // Expandable playlists get the refresh menu item.
                this.needRefreshAction = true;
                loadPlaylist(maxAgeMillis);
            } else {
                // Build a new Playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast38375/podcast_playlist_28";
                // Builds the whole playlist from the four resource arrays at once, so it is ready
                // immediately and refreshList can show it.
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Podcast38375_track_files,
                        R.array.Podcast38375_track_titles, R.array.Podcast38375_track_descriptions,
                        R.array.Podcast38375_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
                playlistBuilder.shuffleMode = getPlayOrder();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.itemClassName = "com.callara.Podcast38375_Episode";
                this.playlist = playlistBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the saved expandable and refresh flags are kept; they are computed
            // only on a fresh launch.
            if (null == savedInstanceState) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38375_track_types, R.array.Podcast38375_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // If the playlist is being expanded, show the refresh animation.
            if (Podcast38375_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps trackInfoView for onPrepareDialog and for saving
     * the scroll offset; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialogInterface, final int button) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ProgressDialog loadingTrackDialog = (ProgressDialog) dialog;
            loadingTrackDialog.setMessage(getString(R.string.getting_track_info));
            loadingTrackDialog.setIndeterminate(true);
            loadingTrackDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    // Cancelling only tears down when a task is running; with none, the dialog
                    // closes and the fields stay as they are.
                    if (null != pendingTask) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }});
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shows share as an always-visible action when enabled, and keeps the refresh item only when
     * needRefreshAction is set, replaying any pending animation on it; the base class finishes the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Storing the item here lets startRefreshAnimation and stopRefreshAnimation reach it;
        // without the refresh action the reference is cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the ad into the content layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar items; anything not handled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            // Opens the current episode only when the service holds this playlist and it has a
            // current index, the same check onPrepareOptionsMenu uses; otherwise a toast explains
            // there is none.
            if (null != playlist && null != audioService) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackIndex != -1) {
                    Intent episodeIntent = new Intent(this, Podcast38375_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", trackIndex);

                    Podcast38375_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.share: {
            // Get text to send.
            String audioMessage = "";
            // Prefers the service's now-playing text, unless it is the "no track" placeholder,
            // followed by the current item's uri; without an active track it builds text from the
            // playlist's current item.
            if (null != audioService && audioService.hasActiveTrack()) {
                String currentTrackTitle = audioService.getNowPlayingText();
                if (null != currentTrackTitle && currentTrackTitle.length() > 0 &&
                        ! currentTrackTitle.equals(getString(R.string.no_track))) {
                    audioMessage += getString(R.string.listening_to, currentTrackTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem) {
                    if (audioMessage.length() > 0) audioMessage += " ";
                    audioMessage += currentItem.uri;
                }
            } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                audioMessage = buildListeningToText(currentItem);
            }
            // Falls back to the name of the listIndexDefault resource when nothing was built.
            if (0 == audioMessage.length()) {
                audioMessage = getString(R.string.listening_to, ResourceLookup.getName(this, listIndexDefault));
            }

            Intent messageIntent = new Intent(Intent.ACTION_SEND);
            messageIntent.setType("text/plain");
            messageIntent.putExtra(Intent.EXTRA_TEXT, audioMessage);
            startActivity(messageIntent);
            handled = true;
            break;
        }
        case R.id.preferences: {
            Intent settingsActivity = new Intent(this, PodcastPreferences.class);
            startActivity(settingsActivity);
            handled = true;
            break;
        }
        // Saves the scroll position and state, then rebuilds the playlist through the manager;
        // expandPlaylist starts the animation.
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.stop:
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // These items pass null as message, so no toast appears; without a playlist they stay
        // unhandled and reach super.
        case R.id.repeat_mode_off:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state on every pause; the config-change flag is
     * cleared here.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        resumingFromConfigChange = false;
    }

    /**
     * Runs on every showDialog for a managed dialog. For dialog 2 it fills the view from the
     * trackInfo fields; for dialog 3 it starts the lookup matching the pending item's type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Skips filling when the dialog is not meant to be showing or the view was never
            // inflated.
            if (showingTrackInfo && null != trackInfoView) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    // An empty or missing title shows the "no title" string instead.
                    textView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a divider line and a text view, shown together when
                // its field is non-empty and hidden with GONE otherwise; album, year,
                // trackInfoShoutcast and description follow the same pattern.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != headingView) headingView.setVisibility(View.VISIBLE);
                    if (null != lineView) lineView.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headingView) headingView.setVisibility(View.GONE);
                    if (null != lineView) lineView.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != headingView) headingView.setVisibility(View.VISIBLE);
                    if (null != lineView) lineView.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headingView) headingView.setVisibility(View.GONE);
                    if (null != lineView) lineView.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != headingView) headingView.setVisibility(View.VISIBLE);
                    if (null != lineView) lineView.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headingView) headingView.setVisibility(View.GONE);
                    if (null != lineView) lineView.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != headingView) headingView.setVisibility(View.VISIBLE);
                    if (null != lineView) lineView.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != headingView) headingView.setVisibility(View.GONE);
                    if (null != lineView) lineView.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != headingView) headingView.setVisibility(View.VISIBLE);
                    if (null != lineView) lineView.setVisibility(View.VISIBLE);
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                    }
                } else {
                    if (null != headingView) headingView.setVisibility(View.GONE);
                    if (null != lineView) lineView.setVisibility(View.GONE);
                    if (null != textView) textView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Live streams get a status lookup through Downloader, assets get AssetInfoTask
            // reading the file descriptor, and other items get StreamInfoTask on the uri.
            if (null != pendingTrackItem) {
                final AudioItem trackItem = pendingTrackItem;
                // A stream whose lookup failed before shows empty info at once with no network
                // request.
                if (trackItem.type.isLiveStream()) {
                    // Live stream: read its status page unless that page failed before.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // A null or empty result marks the uri in lastBadHtml; either way
                        // showTrackInfo runs, which posts the dialog work to the handler.
                        final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A failed (empty) result marks this uri as bad so later lookups skip the
                                // network request.
                                if (null == info || info == StreamInfo.empty()) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                            }
                        };
                        Downloader task = new Downloader(listener);
                        pendingTask = task;
                        task.execute(new String[] {trackItem.uri});
                        break;
                    }

                    showTrackInfo(trackItem, StreamInfo.empty());
                    break;
                }

                // Read the track's own metadata.
                pendingTrackItem = trackItem;
                // Fills the info fields on the handler's thread and swaps the progress dialog for
                // the info dialog; the lookup state is cleared before posting.
                final TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingTrackItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // The metadata title wins when non-empty, otherwise the item's
                                // title is used; album, artist and year may end up null, which
                                // hides those sections.
                                trackInfoTitle = null != info && null != info.title && info.title.length() > 0 ? info.title : trackItem.title;
                                trackInfoAlbum = null != info ? info.album : null;
                                trackInfoArtist = null != info ? info.artist : null;
                                trackInfoYear = null != info ? info.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;

                    try {
                        String which = trackItem.uri;
                        String folder = null != this.playlist ? this.playlist.folder : null;
                        // Example: folder "eps" and uri "a.mp3" give "eps/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        String path = null != folder && ! "".equals(folder) ? folder + "/" + which : which;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch(IOException ioe) {
                        // If the asset cannot be opened, the dialog still shows the item's title
                        // and description, with empty stream info.
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[] {trackItem.uri});
                }
                break;
            }
            // No pending item, such as after a restore where the lookup had already finished, so
            // the progress dialog is closed on the next loop.
            if (null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            boolean enable = false;
            if (null != playlist && null != audioService) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types used by setRingtoneWithPermission; on grant the stored
     * index is set for that type. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch(requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * For expandable playlists it resets the ad loader and re-reads the manager's saved status:
     * EXPANDED rebuilds the playlist, SAVED reloads it with a one-day age limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38375_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is being recreated for a configuration change; the next onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back: the pending lookup item, the failed stream uri, the dialog
     * fields, refresh flags and status text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live scroll view only while the info dialog is
        // showing; otherwise the last stored offset is written with the other fields.
        if (showingTrackInfo && null != trackInfoView) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (null != contentView) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and starts and binds the cache service, then registers the four
     * local receivers. Each receiver is registered only when its field is null, and onStop
     * unregisters it and nulls the field, so every start and stop pair registers it once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reads the default play mode from the podcast preferences.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind only: BIND_AUTO_CREATE creates the service if needed, but the service is not
        // started here.
        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The START action also starts the cache service, so it keeps running after onStop
        // unbinds; BIND_IMPORTANT raises its priority while bound.
        if (! cacheBound && ! cacheStarting) {
            cacheStarting = true;
            Intent startIntent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && null != audioCacheService) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38375_cache.dat");
        }

        // Cache broadcasts drive list redraws, toasts and re-syncs in AudioCacheServiceReceiver.
        if (null == audioCacheReceiver) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");

            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheReceiver) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Playback broadcasts are ignored there unless the service holds this playlist.
        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager results drive loading, expanding and the refresh animation.
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38375.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is busy, cancels the sync, unbinds both services,
     * saves the cache, unregisters all receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a request already running is not
        // overlapped.
        if (playlistExpandable && ! Podcast38375_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound first; audioService stays set until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter lets go of the cache service before it is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) adapter.setCacheService((CacheSnapshot) null);
        // The cache is saved while audioCacheService is still set; it is cleared just below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }

        if (null != audioCacheReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again when needed, and a nulled progressBar makes
        // progressUpdater stop.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    /**
     * Keeps the text colour in toolbarColor whenever one is supplied; -1 leaves it unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(final int textColor, final int toolbarColor) {
        if (textColor != -1) {
            this.toolbarColor = textColor;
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
     * Writes the first fully visible row, the playlist's playback state name and its current index
     * to this activity's preferences with a synchronous commit.
     */
    private void savePlaybackState() {
        if (null != layoutManager) {
            // NO_POSITION, such as for an empty list, is stored as 0.
            int lastVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (RecyclerView.NO_POSITION == lastVisiblePosition) {
                lastVisiblePosition = 0;
            }
            SharedPreferences saveState = getPreferences(Context.MODE_PRIVATE);
            if (null != saveState) {
                SharedPreferences.Editor editor = saveState.edit();
                if (null != editor) {
                    editor.putInt("listIndex", lastVisiblePosition);
                    if (null != playlist) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True when the service holds this playlist, whether or not it is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean audioItemQueued = null != audioService && null != playlist &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return audioItemQueued;
    }

    /**
     * Before Android M the write-settings permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasWriteSettingPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        return hasWriteSettingPermission;
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands the playlist to the manager and asks it to write the JSON file; the PLAYLIST_SAVED
     * broadcast needs no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.callara.Podcast38375.PlaylistManager.action.SAVE", null, this,
                Podcast38375_PlaylistManager.class);
        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38375_playlist.json");
        Podcast38375_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Runs off the UI thread and returns whether any cache entry changed. With the service
         * known it also fixes playing states and restarts queued downloads; without it only the
         * downloaded flags are reconciled with the files.
         */
        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean alertChange = false;
            // The playlist is read once, because the field can change during the run.
            Playlist currentPlaylist = playlist;
            // The cache service is read once, because onStop clears the field while this runs.
            final AudioCacheService audioCacheService = Podcast38375.this.audioCacheService;
            if (null != currentPlaylist && null != audioCacheService) {
                // Storage and download permission are read once per run rather than per item.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (null != audioService) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() serves as a current item that matches nothing when the
                    // service plays another playlist.
                    AudioItem nowPlaying = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = currentPlaylist.size();
                    // The loop checks for cancellation on each item, so onStop's cancel ends it
                    // early.
                    for (int playID = 0; playID < playlistLength && ! isCancelled(); ++playID) {
                        AudioItem item = currentPlaylist.getItem(playID);
                        if (null != item) {
                            String file = item.uri;
                            // Compared with the service's current item to tell whether this row is
                            // the one the player is on.
                            boolean current = item.isSameAs(nowPlaying);
                            if (audioCacheService.containsEntry(file)) {
                                CacheItem cacheItem = audioCacheService.getItem(file);
                                // A downloaded flag whose file is missing, or whose storage is
                                // unavailable, is cleared. Example: a file deleted outside the app
                                // turns the flag off and marks a change.
                                if (cacheItem.downloaded) {
                                    if (! (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setFlag(file, false);
                                        alertChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists, or falls back to NONE.
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(file, true);
                                    } else {
                                        audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    alertChange = true;
                                }

                                CacheItem.CacheState mediaState = cacheItem.state;
                                // Queued downloads are requested again only when downloading is
                                // allowed and the item is remote and not a live stream.
                                if (canDownload && mediaState == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download.
                                    if (item.isRemote() && ! item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((mediaState == CacheItem.CacheState.PLAYING ||
                                        mediaState == CacheItem.CacheState.STREAMING) &&
                                        (! playingThisPlaylist || ! current)) {
                                    // Not actually playing that item: set it to stopped.
                                    audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    alertChange = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // alone.
                            if (playingThisPlaylist && current) {
                                // Make the cache state of the current item match the player.
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    audioCacheService.setStatus(file, cacheState);
                                    alertChange = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    alertChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded flags and the DOWNLOADED state are
                    // checked against the files.
                    int playlistLength = currentPlaylist.size();
                    for (int possibleTrack = 0; possibleTrack < playlistLength && ! isCancelled(); ++possibleTrack) {
                        AudioItem item = currentPlaylist.getItem(possibleTrack);
                        if (null != item) {
                            String file = item.uri;
                            if (audioCacheService.containsEntry(file)) {
                                CacheItem cacheItem = audioCacheService.getItem(file);
                                // A downloaded item whose file is present needs no change and is
                                // skipped without marking one.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setFlag(file, false);
                                } else {
                                    // Entries that are neither flagged nor in DOWNLOADED state are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setFlag(file, true);
                                    } else {
                                        audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any change made to this entry above means the list must be
                                // redrawn.
                                alertChange = true;
                            }
                        }
                    }
                }
            }

            return alertChange;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(final Boolean alertChange) {
            if (! isCancelled() && alertChange && null != recyclerView) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Drops every playback broadcast unless the service holds this playlist; state changes redraw
     * the list, position changes move the seek bar and time label, and errors show in the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (! isCurrentPlaylistPlaying()) return;

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (null != listAdapter) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are ignored while there is no progress bar.
                if (null != progressBar) {
                    int value = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(value);

                    if (null == currentTimeView) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (null != currentTimeView) {
                        currentTimeView.setText(TimeFormatter.formatTime(value));
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Errors without a message show nothing.
                final String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, deletions of this playlist's files show a toast, loading
     * either cache file starts a new sync, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (null != playlist) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // Only uris found in this playlist produce a toast.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (null != playlist && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast38375.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Reacts only to the two cache files selected in onStart and in the cache
                // connection.
                String loadedName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (null != loadedName && (loadedName.equals("audio_cache.dat") ||
                        loadedName.equals("Podcast38375_cache.dat"))) {
                    // A new sync replaces the field without cancelling one still running.
                    cacheSyncTask = new CacheSyncTask();
                    if (null != cacheSyncTask) cacheSyncTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages show nothing.
                final String msg = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (null != msg && msg.length() > 0) {
                    Toast.makeText(Podcast38375.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adopts the playlist the manager loaded or expanded, asks for an expansion when nothing was
     * loaded, and stops the refresh animation on an expansion result or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds before ||: false when there is no service, or when the service holds a
                // playlist of another identity. Example: a service with no playlist gives true, so
                // the new playlist is pushed to it below.
                boolean playingThisPlaylist = true;
                if (null == audioService || null != audioService.getPlaylist() &&
                        ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // The manager keeps the result as its current playlist; a null result leaves
                // everything unchanged.
                Playlist loadedList = Podcast38375_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Repeat is reset to OFF and shuffle taken from getPlayOrder before the
                    // service sees the new list.
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // Saves the loaded playlist back to the JSON file right away.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded playlist, but the result is not saved here, since
                // the expand request already asked the manager to save it.
                boolean playingThisPlaylist = true;
                if (null == audioService || null != audioService.getPlaylist() &&
                        ! audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedList = Podcast38375_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.callara.Podcast38375.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.callara.Podcast38375.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString =
                        intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // Enum.valueOf throws for a name that matches no status; only ERROR_EXPANDING
                    // has an effect, stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
}
