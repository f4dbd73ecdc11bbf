/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and sound-setting
 * actions for it through bound services. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves state, unbinds and unregisters them.
 * The playlist is either built straight from resource arrays or, when those arrays call for
 * expansion, requested from Podcast38348_PlaylistManager with LOAD or EXPAND intents, whose
 * results return as broadcasts and are pushed into the adapter and the audio service. Control
 * clicks and context-menu choices become service intents. LoadCacheStateTask brings each episode's
 * cache state back in line with the files on storage and with what is currently playing.
 * Track-info dialog texts survive recreation through the instance-state bundle, while permission
 * requests park their request code and track index in fields until the result arrives.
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
 * Acts as its own view-click, episode-click and context-menu listener. refreshList passes this
 * activity three times into the PlaylistAdapter constructor, so the adapter's row callbacks land
 * in onClick-style handlers here.
 */
public class Podcast38348 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.EpisodeClickListener,
                   PlaylistAdapter.ContextMenuListener {

    // === Activity constants ===

    private static final int CONTEXT_RINGTONE_BASE = 1;
    /**
     * Context-menu group ids. populateContextMenu adds each entry with one of these as the group
     * and the playlist index as the item id, and onContextItemSelected switches on the group while
     * using the item id as the index.
     */
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Activity-result code for the system write-settings screen. onActivityResult resumes the
     * parked storage-permission step only when this code returns and settings can now be written.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes, also kept in pendingPermissionRequest. Each one maps to a single
     * sound type in requestStoragePermission and onRequestPermissionsResult: 1 to RINGTONE, 2 to
     * NOTIFICATION_SOUND, 3 to ALARM_SOUND.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Sound types passed to SetRingtoneService
    private static final int RINGTONE = 1;
    /**
     * Sound types sent as RINGTONE_TYPE to SetRingtoneService and understood by ringtoneTypeName.
     * Their values are 1, 2 and 4, not the request codes 1, 2 and 3. Passing a request code such
     * as 3 to ringtoneTypeName throws.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Sent in PLAYER_TYPE extras and assigned to audioService.playerType wherever this activity
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_PODCAST = 2;

    /**
     * Maximum age sent with the manager's LOAD action: 86,400,000 ms is 24 hours. onCreate sends 0
     * instead when a track-info dialog or fetch is being restored.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECONDS = 86400000L;

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog. Id 3 is the
     * indeterminate progress dialog shown while metadata is fetched. Id 2 is the info dialog shown
     * once the metadata arrives.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gates the Download and Download-and-play entries in populateContextMenu. While it is false,
     * neither entry is offered.
     */
    private static boolean allowDownload = false;

    // === End of activity constants ===

    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Returns "podcast_event", lowercasing the literal prefix on each call.
     */
    private static String analyticsEventName() {
        String prefix = "Podcast".toLowerCase();
        return prefix + "_event";
    }

    /**
     * Wraps the play intent in a service PendingIntent, so the cache service can start playback
     * once a download completes. The requestCode should differ per call, as startDownloadAndPlay's
     * IdGenerator value does. The system returns an existing PendingIntent whose intent and
     * request code match, and flag 0 keeps that earlier one's extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist list, int itemId,
                                                String itemName, int requestCode) {
        Intent broadcastIntent = buildPlayIntent(context, list, itemId, itemName);
        PendingIntent pending = PendingIntent.getService(context, requestCode, broadcastIntent, 0);
        return pending;
    }

    /**
     * Builds an AudioService PLAY intent carrying the track index, player type, optional playlist
     * id and title, and the manager's action prefix. It also nests, under PLAYLIST_LOAD_INTENT, a
     * PendingIntent for the manager's load of Podcast38348_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist list, int itemId, String itemName) {
        Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.callara.extra.TRACK_INDEX", itemId);
        playIntent.putExtra("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

        // A null playlist only leaves out PLAYLIST_ID; every other extra is still set.
        if (list != null) {
            playIntent.putExtra("com.callara.extra.PLAYLIST_ID", list.id);
        }

        playIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38348_PlaylistManager.getActionPrefix());

        // A null or empty title is left out rather than sent as a blank extra.
        if (itemName != null && !itemName.isEmpty()) {
            playIntent.putExtra("com.callara.extra.TITLE", itemName);
        }

        String cacheFilename = "Podcast38348_playlist.json";
        Intent loadIntent = Podcast38348_PlaylistManager.createLoadIntent(context, cacheFilename);

        // A fresh IdGenerator request code keeps this load PendingIntent distinct from earlier
        // ones, which flag 0 would otherwise return with their old extras.
        PendingIntent pending = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        playIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pending);

        return playIntent;
    }

    // Builds "Title (Artist, Album, Date) Uri"
    private String buildTrackLabel(AudioItem item) {
        // Worked case: for title T, artist A, no album, a date string and uri U, the text is "T
        // (A, d) U", where d is the parsed date formatted by DateUtils with abbreviated names.
        // That text then becomes the argument of R.string.listening_to. A null item, or one with
        // neither title nor uri, gives listening_to with an empty argument.
        String labelText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasDate = ((date != null) && (date.length() > 0));

                String label = title;
                // Parentheses appear only when at least one of artist, album or date is non-empty,
                // so a bare title gives "T U".
                if (hasArtist || hasAlbum || hasDate) {
                    label += " (";
                    Date d;
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += (", " + album);
                        }
                        if (hasDate) {
                            d = DateParser.parse(date);
                            label += (", " + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasAlbum) {
                        // Album without artist: the album leads, and a date, if present, follows
                        // after a comma.
                        label += album;
                        if (hasDate) {
                            d = DateParser.parse(date);
                            label += (", " + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else if (hasDate) {
                        // Date only: the formatted date sits alone inside the parentheses.
                        d = DateParser.parse(date);
                        label += DateUtils.formatDateTime(this, d.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label += ")";
                }
                // Inside this branch the label always begins with the non-empty title, so the
                // space before the uri is always added.
                if (label.length() > 0) {
                    label += " ";
                }
                labelText = label + item.uri;
            } else {
                // An untitled item falls back to its raw uri. An empty or null uri leaves
                // labelText empty.
                String name = item.uri;
                if ((name != null) && (name.length() > 0)) {
                    labelText = item.uri;
                }
            }
        }
        // The assembled text is formatted into the listening_to resource as its single argument.
        return getString(R.string.listening_to, labelText);
    }

    /**
     * Request code and playlist index parked while a rationale dialog, system prompt or settings
     * screen is outstanding; -1 means nothing is pending. The deny and cancel paths,
     * onRequestPermissionsResult, and a direct success in requestStoragePermission all reset both
     * fields.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Runs the chosen sound action at once if WRITE_EXTERNAL_STORAGE is already held. Otherwise it
     * asks for the permission, first explaining through showPermissionDialog when the platform
     * says a rationale should be shown. The answer returns in onRequestPermissionsResult, which
     * reads the pendingTrackIndex stored here. Example: REQUEST_ALARM_SOUND with the permission
     * granted calls setAsRingtone(trackIndex, ALARM_SOUND) and clears both fields.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Requests with the parked code, so the result arrives under the
                                // matching case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast38348.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            // The negative button and any other button abandon the request and
                            // clear the parked values.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside touch also clears the parked request, so a
                // later onActivityResult finds nothing to resume.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission already held: the request code is mapped to its sound type (1→1, 2→2,
            // 3→4) and applied immediately. An unknown code does nothing.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, NOTIFICATION_SOUND);
                    break;
                case REQUEST_ALARM_SOUND:
                    setAsRingtone(trackIndex, ALARM_SOUND);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the first grant result is checked, because each request asks for one permission. An
     * empty grantResults array, which the platform delivers when the request is interrupted, sets
     * nothing. Unknown codes go to the superclass, and the parked fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the return from the system write-settings screen. If settings can now be written and
     * a request is parked, it moves on to the storage-permission step with the same code and
     * index. Otherwise the parked request is dropped. The superclass sees every result, including
     * this one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Obtained from the binder in audioServiceConnection and nulled in onDestroy. Binding is
     * asynchronous, so most methods test it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection. serviceBindStarted stops onStart and playTrack from
     * issuing a second bindService while one is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindStarted = false;

    /**
     * Set when the cache connection is made and nulled in onStop after unbinding. The adapter is
     * handed the new instance on each connection.
     */
    private AudioCacheService audioCacheService;

    /**
     * Most recent cache-reconciliation task. Each service connection and each matching LOADED
     * broadcast replaces it with a new run, and onStop cancels it.
     */
    private LoadCacheStateTask cacheTask;
    /**
     * Same pattern as the audio service flags: cacheBound is set on connection, and
     * cacheBindStarted guards against binding twice. Both are cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindStarted;

    /**
     * True while the info dialog is showing or being restored. It is saved as ShowingTrackInfo and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog. onSaveInstanceState reads the
     * scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched. It is saved as GettingTrackInfo so the fetch can
     * restart after recreation, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * Running metadata fetch: a Downloader, AssetInfoTask or StreamInfoTask. The progress dialog's
     * cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose metadata download reported an error. hasNewHtml refuses
     * it, so a repeat request skips the download. It is volatile, so a write from a listener
     * callback is visible to other threads.
     */
    volatile String lastBadHtml;

    /**
     * The list being displayed. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and it is
     * swapped for the service's own instance in onServiceConnected when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Registered with LocalBroadcastManager in onStart and unregistered and nulled in onStop. The
     * null checks in onStart prevent a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained once in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refresh entry whose action view is expanded while an expansion runs. It is null before the
     * menu exists or when needRefreshAction removed it.
     */
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable means the resource arrays need manager expansion. needRefreshAction keeps
     * the refresh item in the menu. progressWhenReady records that the refresh action view should
     * be expanded once refreshMenuItem exists. All three are saved in and restored from the
     * instance-state bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private CacheSnapshot cacheListener;

    /**
     * Looked up lazily by setCurrentTime. The blink timer does nothing until it has been found.
     */
    private TextView currentTimeView;
    /**
     * Nulled in onStop. While it is null, seekBarUpdater and POSITION_CHANGED broadcasts leave the
     * bar alone.
     */
    private SeekBar seekBar;

    /**
     * Rotation recorded at the end of onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    private TextView trackTitleView;

    /**
     * Last message shown in the track title view. It is saved as StatusText and shown again after
     * recreation.
     */
    private String statusText;

    /**
     * Launch request from the intent: autoPlayTrack is the AutoPlayTrack index, or -1 for none. If
     * autoPlayPending is set, index 0 is started instead. Whichever of onServiceConnected or
     * refreshList first finds both the playlist and the service consumes and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Texts for the info dialog, filled by startTrackInfo or the asset listener and applied in
     * onPrepareDialog. Each is saved separately so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;

    private int windowColor = -536870913;
    private int windowDarkColor = -536870913;

    /**
     * Returns true for a non-null uri that differs from lastBadHtml, meaning it is not already
     * known to fail. Example: after onError for uri U, hasNewHtml(U) is false, and onPrepareDialog
     * goes straight to startTrackInfo with StreamInfo.empty().
     */
    private boolean hasNewHtml(String html) {
        if (html == null) {
            return false;
        }
        if (html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the message before touching the view, so onSaveInstanceState keeps it even when the
     * view is missing. The view lookup is cached, and it is redone after playTrack or onStop
     * clears the cached reference.
     */
    private void showStatus(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Fills the info dialog for a stream. It clears the task and pending item immediately, so a
     * later save does not restart the fetch, and then does the UI work through handler.post. With
     * live info, the title becomes the item title, a blank line and the song title. The Shoutcast
     * block lists status, current and unique listeners, peak, max and bitrate, one per line.
     */
    private void startTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    String titleText = "";
                    String shoutcastText = "";

                    // Removing the progress dialog, rather than dismissing it, makes
                    // onCreateDialog build a fresh one the next time it is requested.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // StreamInfo.empty() is compared by identity as the no-data value. In that
                    // case only the item title is shown and the Shoutcast block stays empty.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            titleText = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            titleText = item.title;
                        }
                        // A status of 0 selects the offline label; any other value selects online.
                        shoutcastText =
                            getString(info.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + crlf +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        titleText = item.title;
                    }
                    // Artist, album and year are always empty for streams, so onPrepareDialog
                    // hides those sections.
                    trackInfoTitle = titleText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which switches on the button id. Back or an outside
     * touch reaches onCancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private int toolbarSwatch;
    int toolbarColor = -1;

    /**
     * A main colour of -1 leaves toolbarSwatch at its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int detailColor) {
        if (mainColor != -1) {
            toolbarSwatch = mainColor;
        }
    }

    /**
     * Feature switches: sharing is on, while ringtone, notification and alarm are off. While these
     * stay false, the matching onContextItemSelected cases do nothing.
     */
    private boolean shareEnabled = true;
    private boolean alarmPermitted = false;
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced in every onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean showShareAction = true;

    /**
     * A single Toast reused by setRepeatMode, so rapid repeat toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Each run flips currentTimeView between visible and invisible, producing a blink; timeBlinkOn
     * holds the current phase.
     */
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition may return -1. The bar then receives -1, which SeekBar
                    // clamps to its minimum, and the label reads 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later only while playing, so a pause or stop ends
                    // the loop until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast38348.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection, adopts the service's playlist when it is non-empty and the same list, and
     * otherwise hands this activity's playlist to the service. It then recomputes cache states and
     * performs any pending auto-play. Invalidating the options menu lets onPrepareOptionsMenu show
     * the go-to-current item now that the service is known.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist temp = audioService.getPlaylist();
                if ((temp != null) && (temp.size() != 0)) {
                    // Same list: this activity takes the service's instance, so the current index
                    // and playback state shown match what is actually playing.
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;

                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        PlaylistAdapter adpter = (PlaylistAdapter) recycler.getAdapter();
                        if (adpter != null) {
                            adpter.setPlaylist(temp);
                        }
                    }
                } else {
                    // The service has no list, or an empty one: it receives this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);
                }

                // Cache states depend on the service's current item, so they are recomputed as
                // soon as the service is known.
                cacheTask = new LoadCacheStateTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // autoPlayTrack takes priority over autoPlayPending. Both are cleared so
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

            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects audio_cache.dat as the current cache file and preloads Podcast38348_cache.dat. It
     * then hands the service to the adapter and recomputes cache states. A LOADED broadcast for
     * either file name later triggers another recompute in AudioCacheServiceReceiver.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38348_cache.dat");
            // The audio service is reactivated only when it already holds this same playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            cacheTask = new LoadCacheStateTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Detaches the adapter with a typed null, so the compiler selects the CacheSnapshot
        // overload of setCacheService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38348_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the launch intent: AutoPlayTrack gives the index to start (-1 when absent), and
     * fromNotification sets autoPlayPending. onCreate calls it only on a fresh start.
     */
    private int autoPlayTrack() {
        int trackIndex = -1;
        Intent intent = getIntent();
        if (intent != null) {
            trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayPending = intent.getBooleanExtra("fromNotification", false);
        }
        return trackIndex;
    }

    /**
     * Sets up the list and restores dialog, status and menu state from the bundle, then obtains
     * the playlist. If the manager is already loading or expanding, it only restores flags and
     * shows progress. If the arrays are expandable, it requests a LOAD. Otherwise it builds the
     * playlist directly from the resource arrays and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38348_activity_title);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // toolbarColor starts at -1, so this lookup runs on each creation. Its id feeds
        // ResourceLookup.getName for the fallback share text.
        if (toolbarColor == -1) {
            toolbarColor = ResourceLookup.getId(this);
        }

        // keepCurrent turns true when a track-info dialog or fetch is being restored. The playlist
        // is then loaded with a max age of 0 instead of PLAYLIST_EXPIRATION_MILLISECONDS.
        boolean keepCurrent = false;
        if (savedInstanceState != null) {
            keepCurrent = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = keepCurrent;

            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved GettingTrackInfo item means a fetch was interrupted. Putting it back in
            // pendingTrackItem lets onPrepareDialog restart the fetch when the progress dialog is
            // shown again.
            if ((pendingTrackItem
                    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                keepCurrent = true;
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
                showStatus(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read only on a fresh start, so a recreated activity does not start playback
        // again.
        autoPlayTrack = savedInstanceState == null ? autoPlayTrack() : -1;
        autoPlayPending = false;

        // The manager is idle, so this branch chooses between expansion and a static list built
        // here.
        if (!Podcast38348_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38348_track_types,
                                                   R.array.Podcast38348_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || keepCurrent ? 0 : PLAYLIST_EXPIRATION_MILLISECONDS);
            } else {
                // Static list: a fixed id, tracks from four parallel resource arrays, manual
                // source, repeat off, and Podcast38348_Episode as the item class. expandPlaylist
                // seeds the manager with the same id and settings.
                Playlist.PlaylistBuilder builder
                    = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38348/podcast_playlist_46";
                Playlist.PlaylistBuilder withTracks = builder.addTracks(this, R.array.Podcast38348_track_files,
                        R.array.Podcast38348_track_titles,
                        R.array.Podcast38348_track_descriptions,
                        R.array.Podcast38348_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.itemClassName = "com.callara.Podcast38348_Episode";
                playlist = withTracks.build();

                refreshList();
            }
        } else {
            // Manager busy: after recreation the flags come from the bundle; on a fresh start they
            // are derived from the arrays here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38348_track_types,
                        R.array.Podcast38348_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While an expansion is in flight, the refresh action view is expanded now, or marked
            // for expansion once the menu exists.
            if (Podcast38348_PlaylistManager.isExpanding(this)) {
                showRepeatAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Looks up the time view lazily, and does nothing if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same
     * playlist. AudioServiceReceiver and the prev and next paths depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }

        if (playlist == null) {
            return false;
        }

        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available, or when the reported phone type is
     * anything other than PHONE_TYPE_NONE. setAsRingtone refuses a ringtone only when this returns
     * false.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager telephony
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks storage, playlist, index and item type, then starts SetRingtoneService with the item,
     * the playlist folder and the sound type. Each failed check shows a long toast instead. Live
     * streams are refused for every type, and the ringtone type is also refused when
     * isNonPhoneDevice returns false.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index yields null, which leads to the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isNonPhoneDevice()) {
                        if (type == RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Maps a sound type (1, 2 or 4) to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass the type constants, not the request codes.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE:
                resId = R.string.ringtone;
                break;
            case NOTIFICATION_SOUND:
                resId = R.string.notification_sound;
                break;
            case ALARM_SOUND:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Publishes the playlist through the manager's static current-playlist slot before starting
     * the SAVE service, so the service finds it. The file name Podcast38348_playlist.json is
     * passed as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38348.PlaylistManager.action.SAVE", null,
                this, Podcast38348_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38348_playlist.json");
        Podcast38348_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or pushes the new playlist and any cache service into the
     * existing one. It then restores the saved scroll position and handles pending auto-play.
     * Auto-play interrupts the service only when it is stopped, or paused on another playlist, so
     * an episode already playing keeps playing.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    audioCacheService,
                                                    R.layout.podcast_list_row_podcast38348));
        } else {
            PlaylistAdapter adpter = (PlaylistAdapter) adapter;
            if (adpter != null) {
                adpter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adpter.setCacheService(audioCacheService);
                }
            }
        }

        // Scrolls back to the index that saveListPosition stored in onPause or before a refresh.
        restoreListPosition();

        // Without both the playlist and the service, auto-play waits for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was not started, so the launch request fires at most
                // once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode given to each playlist this activity builds or receives from the
     * manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Uses this activity's private preferences. With nothing saved, it scrolls to index 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1. It also stores the playlist's playback-state name and current index. commit
     * writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Seeds the manager with a playlist built without tracks but carrying this list's id and
     * modes. It then starts EXPAND with the four resource-array ids, the file name and a
     * save-afterwards flag. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and the refresh action view stays expanded meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38348.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Podcast38348_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38348/podcast_playlist_46";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38348_Episode";
        Playlist loaded = builder.build();
        Podcast38348_PlaylistManager.setCurrentPlaylist(loaded);

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38348_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38348_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38348_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38348_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38348_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRepeatAction();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise progressWhenReady
     * makes onCreateOptionsMenu do it once the menu is built.
     */
    private void showRepeatAction() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Collapses the refresh action view and drops any deferred expansion.
     */
    private void hideRepeatAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Applies the mode to the service and the playlist, and persists it as REPEAT_MODE in the
     * SoundBoardActivity preferences. A non-empty message is shown in the reused toast; the
     * options-menu callers pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings
            = getSharedPreferences(
                "com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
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

    // Carries the service's current track and state over to a newly loaded playlist
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Runs before refreshList on a loaded or expanded list. If the service's list differs from
        // ours but is the same playlist as the new one, the current track carries over: first by
        // index, else by matching the service's current item by equality, then by uri. Example:
        // the service is on index 4, and that item moved to 5; the item check fails, indexOf finds
        // 5, and the new list is set to 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {
                // When the service's list equals the displayed one, the new list keeps its own
                // index. Playback state is still copied below.
                if (!temp.isEqualTo(playlist)) {
                    if (!temp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = temp.getCurrentIndex();
                    // An index of -1, or an item that differs from the service's current one,
                    // means the index cannot be trusted, so the item is searched for in the new
                    // list.
                    if (trackIndex == -1
                            || !AudioItem.areSame(temp.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An unresolved -1 leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

  // === Audio Play/Pause methods ################################################################

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions are ignored. The episode screen is given the playlist through the
        // manager's static slot, so it is published before the launch. CLEAR_TOP clears any
        // activities above an existing episode screen, and the launch is handed to
        // AdLoader.showInterstitial wrapped in an ActivityLauncher.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38348_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38348_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Moves the playlist to the position and takes the item from the adapter. If both the item and
     * the service exist, it gives the service the playlist and starts the play action with the
     * track index. A position of 0 or more that the cache stores for the item's uri is sent as
     * SEEK_TO. If not yet bound, it binds with the same intent so the connection callback runs.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int savedPosition = audioCacheService.getPosition(item.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            // Clearing the cached title view makes the next showStatus look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies only to remote, non-live items. The bound cache service receives a play
     * PendingIntent with a fresh request code. Without a bound cache service, the same request
     * travels in a DOWNLOAD intent with AUTOPLAY set to true.
     */
    private void startDownloadAndPlay(int position) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if ((item == null) || !item.isRemote() || item.type.isLiveStream()) {
            return;
        }

        // A fresh request code per download keeps each episode's play PendingIntent separate.
        int playRequestCode = IdGenerator.nextId();
        PendingIntent pending = buildPlayPendingIntent(this, playlist, position,
                item.title, playRequestCode);
        if (pending == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.startDownload(item.uri, false, true, pending);
        } else {
            Intent broadcastIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
            broadcastIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
            broadcastIntent.putExtra("com.callara.extra.AUTOPLAY", true);
            broadcastIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pending);
            startService(broadcastIntent);
        }

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the playlist's current index, or 0 with no playlist. Unlike playTrack, it sends no
     * seek position and does not bind the service.
     */
    private void play() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = PLAYER_TYPE_PODCAST;

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            audioIntent.putExtra("com.callara.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE",
                    PLAYER_TYPE_PODCAST);

            startService(audioIntent);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause and stop send their action only when the service is bound; otherwise nothing happens.
     */
    private void pause() {
        if (audioService != null) {
            Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(broadcastIntent);
        }
    }

    private void stop() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
        }
    }

    /**
     * When the service plays this list, the service changes the track. Otherwise only the local
     * list's index moves and the rows redraw, so nothing starts playing.
     */
    private void previous() {
        if (isPlayingThisPlaylist()) {
            Intent broadcastIntent = new Intent(audioService.getPrevAction(), null, this,
                audioService.getClass());
            startService(broadcastIntent);
        } else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same split as previous, using AdvanceReason.MANUAL for the local advance.
     */
    private void next() {
        if (isPlayingThisPlaylist()) {
            Intent broadcastIntent = new Intent(audioService.getNextAction(), null, this,
                audioService.getClass());
            startService(broadcastIntent);
        } else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the cache's stored position for the item to 0. If the item is the service's current
     * track in this list, the player also seeks to 0. Rows redraw only when something changed, and
     * no play intent is sent here.
     */
    private void rewindAndPlay(int itemId) {
        boolean reload = false;
        if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = PLAYER_TYPE_PODCAST;
                audioService.setActive(true);

                audioService.seekTo(0);

                if (audioCacheService != null) {
                    audioCacheService.setLevel(playlist.getUri(itemId), 0);
                }
                reload = true;
            } else {
                if (audioCacheService != null) {
                    audioCacheService.setLevel(playlist.getUri(itemId), 0);
                    reload = true;
                }
            }
            if (reload) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

  // === End of Audio Play/Pause methods #########################################################

  // === ContextMenuListener implementation ######################################################

    @Override
    public void populateContextMenu(ContextMenu menu, int itemId) {
        // Builds the long-press menu for index itemId. Every entry uses a CONTEXT_* group and the
        // index as its item id, which onContextItemSelected relies on. Remote episodes that are
        // not downloaded get download, cancel, stream, pause, stop and rewind entries according to
        // cache state. Local or downloaded ones get play, pause, stop, rewind and delete according
        // to playback state. With no bound cache service, only Share can appear.
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (audioCacheService != null) {
                    boolean playing;

                    // This negated test selects remote, non-local items that the cache has not
                    // downloaded, so item is never null inside this branch.
                    if (!((item == null)
                            || !item.isRemote() || item.isLocalFile()
                            || audioCacheService.isDownloaded(item.uri))) {

                        if (allowDownload) {
                            String cacheKey = item.uri;
                            CacheItem.CacheState state;
                            boolean downloadable = false;
                            if (audioCacheService != null) {
                                state = audioCacheService.getStatus(cacheKey);
                                // Download is offered unless the item is queued, downloading,
                                // downloaded or playing. Download-and-play additionally requires
                                // that it is not streaming.
                                downloadable = (state != CacheItem.CacheState.QUEUED)
                                    && (state != CacheItem.CacheState.DOWNLOADING)
                                    && (state != CacheItem.CacheState.DOWNLOADED)
                                    && (state != CacheItem.CacheState.PLAYING);
                            }
                            if (downloadable) {
                                if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                    menu.add(CONTEXT_DOWNLOAD_AND_PLAY,
                                        itemId, 0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(CONTEXT_DOWNLOAD, itemId, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }

                        String cacheKey = item.uri;
                        boolean downloading
                            = (audioCacheService != null
                            && (audioCacheService.getStatus(cacheKey) == CacheItem.CacheState.DOWNLOADING));
                        if (downloading) {
                            menu.add(CONTEXT_CANCEL_DOWNLOAD, itemId, 0,
                                R.string.audio_context_menu_cancel_download);
                        }

                        boolean streamable = false;
                        cacheKey = item.uri;
                        if (audioCacheService != null) {
                            CacheItem.CacheState state = audioCacheService.getStatus(cacheKey);
                            // Stream is offered in any state except streaming, downloading,
                            // downloaded or playing, for example NONE, QUEUED, PAUSED or STOPPED.
                            streamable = (state != CacheItem.CacheState.STREAMING)
                                && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED)
                                && (state != CacheItem.CacheState.PLAYING);
                        }
                        if (streamable) {
                            menu.add(CONTEXT_STREAM, itemId, 0,
                                R.string.audio_context_menu_stream);
                        }

                        if (audioService != null) {
                            // playing means this row is the service's current track in the same
                            // list, whether or not audio is running.
                            playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        } else {
                            playing = false;
                        }

                        if (playing && audioService.isPlaying()) {
                            menu.add(CONTEXT_PAUSE, itemId, 0,
                                R.string.audio_context_menu_pause);
                        }
                        // Stop needs the player to be playing or paused on this row. Rewind
                        // additionally needs a position above 0.
                        if (playing && (audioService.isPlaying()
                                        || audioService.isPaused())) {
                            menu.add(CONTEXT_STOP, itemId, 0,
                                R.string.audio_context_menu_stop);

                            if ((audioService != null)
                                    && audioService.getCurrentPosition() > 0) {
                                menu.add(CONTEXT_REWIND, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                            }
                        } else {
                            // For other rows, Rewind appears when the cache remembers a position
                            // above 0 for the uri.
                            int rewindPosition = audioCacheService.getPosition(item.uri);
                            if (rewindPosition > 0) {
                                menu.add(CONTEXT_REWIND, itemId, 0,
                                    R.string.audio_context_menu_rewind);
                            }
                        }

                    } else {
                        if (audioService != null) {
                            playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        } else {
                            playing = false;
                        }

                        // On this branch the state comes from the playlist, not from the service.
                        AudioService.PlaybackState state = playlist.playbackState;
                        // Play is hidden only when this row is current and playing.
                        if (!(playing && (state == AudioService.PlaybackState.Playing))) {
                            menu.add(CONTEXT_PLAY, itemId, 0,
                                    R.string.audio_context_menu_play);
                        }

                        if (playing) {
                            if ((state == AudioService.PlaybackState.Playing)
                                    || (state == AudioService.PlaybackState.Preparing)) {
                                menu.add(CONTEXT_PAUSE, itemId, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (state != AudioService.PlaybackState.Stopped) {
                                menu.add(CONTEXT_STOP, itemId, 0,
                                        R.string.audio_context_menu_stop);
                            }

                            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                                menu.add(CONTEXT_REWIND, itemId,
                                        0, R.string.audio_context_menu_rewind);
                            }

                        } else {
                            int rewindPosition = audioCacheService.getPosition(item.uri);
                            if (rewindPosition > 0) {
                                menu.add(CONTEXT_REWIND, itemId,
                                        0, R.string.audio_context_menu_rewind);
                            }
                        }

                        // item can be null on this branch, hence the check before isDownloaded.
                        if (item != null) {
                            if (audioCacheService.isDownloaded(item.uri)) {
                                menu.add(CONTEXT_DELETE, itemId, 0,
                                        R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }

                if (shareEnabled) {
                    menu.add(CONTEXT_SHARE, itemId, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set by populateContextMenu, with the item id as the playlist
     * index. An id of -1 and unknown groups go to the superclass. Handled groups return true even
     * when their guards make them do nothing. Sound actions need write-settings permission first
     * and storage permission second.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent broadcastIntent;
        switch (item.getGroupId()) {
            case CONTEXT_RINGTONE_BASE:
                if (ringtonePermitted) {
                    // Settings permission comes first. The storage step follows from
                    // onActivityResult once settings can be written.
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                break;
            case CONTEXT_NOTIFICATION:
                if (notificationPermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_ALARM:
                if (alarmPermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_ALARM_SOUND, itemId);
                    } else {
                        requestSettingsPermission(REQUEST_ALARM_SOUND, itemId);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    broadcastIntent = null;

                    AudioItem shareItem;
                    if (playlist != null) {
                        shareItem = playlist.getItem(itemId);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (shareItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // The buildTrackLabel text is sent as text/plain in an ACTION_SEND intent.
                    String shareWhat = buildTrackLabel(shareItem);
                    if (shareWhat.length() == 0) {
                        shareWhat = getString(R.string.listening_to, ResourceLookup.getName(this, toolbarColor));
                    }
                    broadcastIntent = new Intent(Intent.ACTION_SEND);
                    broadcastIntent.setType("text/plain");
                    broadcastIntent.putExtra(Intent.EXTRA_TEXT, shareWhat);

                    startActivity(broadcastIntent);
                }
                break;
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(itemId);
                    if (trackInfoItem != null) {
                        // Showing the progress dialog triggers onPrepareDialog, which reads
                        // pendingTrackItem and starts the fetch.
                        pendingTrackItem = trackInfoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                startDownloadAndPlay(itemId);
                break;
            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    // Only remote, non-live items are downloaded here, with AUTOPLAY false in the
                    // fallback intent.
                    if ((downloadItem != null) && downloadItem.isRemote()) {
                        if (!downloadItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false);
                            } else {
                                broadcastIntent
                                    = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.callara.extra.FROM_URI",
                                        downloadItem.uri);
                                broadcastIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(broadcastIntent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Stream and Play share playTrack and count as the same analytics action.
            case CONTEXT_STREAM:
            case CONTEXT_PLAY:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                // Pause and Stop act only when the row is the service's current track in this
                // playlist. The service is reactivated before the action is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);

                    broadcastIntent = new Intent(audioService.getPauseAction(), null, this,
                                                 audioService.getClass());
                    startService(broadcastIntent);
                }
                break;
            case CONTEXT_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = PLAYER_TYPE_PODCAST;
                    audioService.setActive(true);

                    broadcastIntent = new Intent(audioService.getStopAction(), null, this,
                                                 audioService.getClass());
                    startService(broadcastIntent);
                }
                break;
            case CONTEXT_REWIND:
                rewindAndPlay(itemId);
                break;
            case CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(deleteItem.uri);
                        } else {
                            broadcastIntent
                                = new Intent("com.callara.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            broadcastIntent.putExtra("com.callara.extra.FROM_URI", deleteItem.uri);
                            startService(broadcastIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

  // === End of ContextMenuListener implementation ###############################################

    final class LoadCacheStateTask extends AsyncTask {
        public LoadCacheStateTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a worker thread over every playlist item that has a cache entry. A downloaded
         * flag whose file is gone is cleared; a DOWNLOADED state becomes the flag when the file
         * exists, or NONE when it does not. With the service bound, it also starts queued
         * downloads when allowed, stops stale PLAYING or STREAMING marks, and sets the current
         * item's state from the player. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // The fields are copied into locals once, so the pass works with one consistent set of
            // references even if onStop clears the fields meanwhile.
            Playlist playlist = Podcast38348.this.playlist;
            AudioCacheService audioCacheService = Podcast38348.this.audioCacheService;
            AudioService audioService = Podcast38348.this.audioService;

            if ((playlist == null) || (audioCacheService == null)) {
                if (playlist != null) {
                    AudioCacheService cache = audioCacheService;
                }
            } else {
                // Storage availability and download permission are sampled once for the whole
                // pass.
                boolean stillMounted = StorageUtils.isExternalStorageAvailable();
                boolean wiFiOk = false;
                wiFiOk = StorageUtils.isDownloadAllowed();

                int count;
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row here is treated as current.
                    AudioItem item = (samePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    count = playlist.size();
                    // isCancelled is checked on each iteration, so onStop's cancel ends the pass
                    // between items.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String cacheKey = audioItem.uri;
                        boolean sameItem = audioItem.isSameAs(item);

                        if (audioCacheService.containsEntry(cacheKey)) {
                            CacheItem cacheItem = audioCacheService.getItem(cacheKey);
                            if (cacheItem.downloaded) {
                                // A path counts as valid only if storage is mounted and the cached
                                // file name is non-empty and exists under the cache service's file
                                // path.
                                boolean validPath = (stillMounted
                                        && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists());
                                if (!validPath) {
                                    audioCacheService.setFlag(cacheKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validPath = (stillMounted
                                        && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists());
                                if (validPath) {
                                    audioCacheService.setFlag(cacheKey, true);
                                } else {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when StorageUtils allows a
                            // download now. Local items and live streams are skipped.
                            if (wiFiOk && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark on a row that is not the service's
                                // current item in this list becomes STOPPED.
                                if (!samePlaylist || !sameItem) {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's state is refreshed from the player on each pass. A
                        // stopped player leaves it unchanged.
                        if (samePlaylist && sameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the storage checks run.
                    count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String cacheKey = audioItem.uri;

                        if (audioCacheService.containsEntry(cacheKey)) {
                            CacheItem cacheItem = audioCacheService.getItem(cacheKey);
                            if (cacheItem.downloaded) {
                                boolean validPath = (stillMounted
                                        && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists());
                                if (!validPath) {
                                    audioCacheService.setFlag(cacheKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validPath = (stillMounted
                                        && (audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName))
                                            .exists());
                                if (validPath) {
                                    audioCacheService.setFlag(cacheKey, true);
                                } else {
                                    audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread. A cancelled task, or a pass that changed nothing, skips the
         * redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (isCancelled()) {
                return;
            }
            if (changed && (recycler != null)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Parks the request and explains why; on OK, it opens the system write-settings screen for the
     * package with REQUEST_WRITE_SETTINGS, and onActivityResult continues from there. The package
     * uri is built from a literal, so it must match the application id.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Handles clicks on the player controls.
     */
    @Override
    public void onClick(View view) {
        // Each control id maps to one action. Play, pause and stop need a bound service, while
        // prev and next fall back to moving the local list's index.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                play();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                pause();
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                stop();
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                previous();
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                next();
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
            // playlist, and shows a toast for each new mode.
            Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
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
     * Creates the two managed dialogs. Their content is filled in onPrepareDialog, which the
     * framework calls before each show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        Context context = this;
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(context);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so the fetch is not restarted after recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_AUDIO_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is forced into the toolbar or removed. The refresh item is kept only while
     * needRefreshAction holds, and a deferred showRepeatAction is carried out now that the item
     * exists. The three-argument superclass call receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRepeatAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Go-to-current-track is visible only when the service holds this playlist and the list has a
     * current index. onServiceConnected and the playlist broadcasts invalidate the menu so this
     * runs again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (samePlaylist && current != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks the manager to load Podcast38348_playlist.json with the given maximum age in
     * milliseconds. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maybeTooOld) {
        Intent intent = new Intent("com.callara.Podcast38348.PlaylistManager.action.LOAD", null, this,
                Podcast38348_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38348_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maybeTooOld);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Cancels any metadata fetch, and clears pendingTrackItem and the service reference, before
     * the superclass runs. Unbinding has already happened in onStop.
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
     * Saves the scroll position and playback summary each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For the info dialog, fills each section and hides its heading, divider and text together
     * when the field is null or empty. For the progress dialog, starts the right fetch for
     * pendingTrackItem: Downloader for live streams not known to fail, AssetInfoTask for bundled
     * assets, and StreamInfoTask otherwise. With nothing pending, the dialog is removed on the
     * next main-loop pass.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            default:
                break;
            case DIALOG_AUDIO_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    View labelView;
                    View lineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows track_has_no_title instead.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (labelView != null) {
                             labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                             textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                             textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                             textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (labelView != null) {
                             labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                             textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (labelView != null) {
                             labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                             lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                             textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // Live streams query stream metadata. A uri that failed before skips the
                    // download and shows the dialog with the title only.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {

                            pendingTrackItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener(){
                                @Override
                                public void onError(String fromUri, int errorCode) {
                                    // Remembering the failing uri lets hasNewHtml skip it next
                                    // time. This callback does not close the progress dialog.
                                    lastBadHtml = fromUri;
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // Non-empty info fills the dialog. The empty result clears the
                                    // fetch state and reports an error in the track title view
                                    // instead.
                                    if (info != StreamInfo.empty()) {
                                        startTrackInfo(item, info);
                                    } else {
                                        trackInfoTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable(){
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                    String titleText = getString(R.string.error_unable_to_process_audio_stream_information, item.title);
                                                    showStatus(titleText);
                                                }
                                            });
                                        }
                                    }
                                }
                            };

                            Downloader task = new Downloader(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            startTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        // Shared by the asset and remote fetches. On a result, it clears the fetch
                        // state and, on the UI thread, swaps the progress dialog for the info
                        // dialog. A null result leaves artist, album and year empty.
                        TrackInfoListener assetListener = new TrackInfoListener(){
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoArtist = (result != null) ? result.artist : "";
                                            trackInfoAlbum = (result != null) ? result.album : "";
                                            trackInfoYear = (result != null) ? result.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_AUDIO_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(assetListener);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                // The asset path is folder/file when the playlist has a folder,
                                // else the bare file name. For example, folder audio and file
                                // ep1.mp3 open audio/ep1.mp3.
                                String dirName = playlist != null ? playlist.folder : null;
                                String assetName
                                    = dirName == null || "".equals(dirName)
                                        ? fileName
                                        : (dirName + "/" + fileName);
                                // openFd throws an IOException for a missing or compressed asset,
                                // which the catch reports through showStatus.
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable(){
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String titleText = getString(R.string.error_unable_to_process_audio_file_information, item.title);
                                            showStatus(titleText);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(assetListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing pending: the dialog is removed on the next main-loop pass, after
                    // this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
    }

    /**
     * For expandable lists, returning to the activity refreshes the playlist. An EXPANDED status
     * re-expands, a SAVED status reloads with the 24-hour maximum age, and any other status leaves
     * the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast38348_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_MILLISECONDS);
            }
        }
    }

    /**
     * Handled items set doSuper to false. The rest, including the shuffle items and a repeat item
     * with no playlist, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doSuper = true;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                doSuper = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuper = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuper = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                stop();
                doSuper = false;
                break;
            // Opens the episode screen on the playing index when the service holds this list.
            // Otherwise it shows the no_current_track toast.
            case R.id.goto_current_track:
                doSuper = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playing = playlist.getCurrentIndex();
                    if (samePlaylist && (playing != -1)) {
                        Intent intent = new Intent(this, Podcast38348_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playing);
                        Podcast38348_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                doSuper = false;
                break;
            // Share prefers the service's now-playing text wrapped in listening_to, followed by
            // the current item's uri; a now-playing text equal to no_track is dropped. Without an
            // active track, it uses the label of the playlist's current item. When neither gives
            // text, listening_to with the toolbar resource name is sent.
            case R.id.share:
                String shareText = "";
                String currentTrack = "";
                if ((audioService != null) && audioService.hasActiveTrack()) {
                    currentTrack = audioService.getNowPlayingText();
                    if ((currentTrack != null) && (currentTrack.length() > 0)
                           && !currentTrack.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, currentTrack);
                    } else {
                        currentTrack = "";
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += audioItem.uri;
                    }
                    shareText = currentTrack;
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        currentTrack = buildTrackLabel(playlist.getCurrentItem());
                        shareText = currentTrack;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceLookup.getName(this, toolbarColor));
                }

                Intent broadcastIntent = new Intent(Intent.ACTION_SEND);
                broadcastIntent.setType("text/plain");
                broadcastIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(broadcastIntent);

                doSuper = false;
                break;
            default:
                break;
        }
        // Returns the superclass result when doSuper is true, and true otherwise.
        if (!(!doSuper || super.onOptionsItemSelected(item))) {
            return false;
        }
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks the instance as retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending fetch item, the failed stream uri, the dialog
     * texts and scroll offset, the menu flags and the status text. The scroll offset is read from
     * the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the audio service once, starts and binds the cache
     * service (or reselects its files if still bound), and registers the four local receivers.
     * Each step is guarded, so a repeated onStart neither binds nor registers twice, and onStop
     * reverses them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindStarted) {
            serviceBindStarted = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            cacheBindStarted = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while it is bound.
            startService(intent);

            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // Still bound: only the current and preloaded cache files are reselected.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38348_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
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

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.callara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.callara.Podcast38348.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache task, unbinds both services, detaches the adapter from the cache, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast38348_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBindStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache is saved before the unbind below nulls audioCacheService, so saveCache still
        // receives the service.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRepeatAction();
    }

    // === Inner classes ===========================================================================

    /** Broadcast receiver used when a new ringtone or sound is set. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /** Broadcast receiver used when information about the audio cache changes. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Redraws rows on STATUS_CHANGE, and shows a toast when a deleted file belongs to this
         * playlist. It reruns cache reconciliation when either cache file selected in onStart
         * finishes loading, and shows non-empty error messages.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast38348.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two files selected in onStart and the cache connection trigger a
                    // new LoadCacheStateTask and a redraw.
                    if (filename.equals("audio_cache.dat")
                          || filename.equals("Podcast38348_cache.dat")) {
                        cacheTask = new LoadCacheStateTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast38348.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /** Broadcast receiver used when an audio broadcast for this player occurs. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this playlist. State changes redraw
         * rows, position updates move the seek bar and time label, and errors appear in the track
         * title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /** Broadcast receiver used when the playlist manager reports playlist events. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF, apply
         * the shuffle mode, carry playback over to the service and refresh the list. LOADED also
         * saves the list, and EXPANDED ends the refresh progress. NOT_LOADED starts an expansion,
         * and an ERROR carrying status ERROR_EXPANDING also ends the progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // playingThis is computed before the playlist field changes. It is true when the
                // service has no list or holds the old one, and in that case the service is
                // switched to the new list.
                boolean playingThis = ((audioService != null)
                        && (audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast38348_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();
                    savePlaylist();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThis = ((audioService != null)
                        && ((audioService.getPlaylist() == null ? true
                        : audioService.getPlaylist().isSamePlaylist(playlist))));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast38348_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRepeatAction();
            } else if ("com.callara.Podcast38348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.callara.Podcast38348.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRepeatAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
