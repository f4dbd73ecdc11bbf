/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, drives playback
 * through a bound AudioService, and drives downloads and saved positions through a bound
 * AudioCacheService. The playlist comes from one of two places. Either onCreate builds it from
 * resource arrays, or it asks Podcast38398_PlaylistManager to load or expand it, and the result
 * comes back as a local broadcast. onStart binds both services and registers four receivers, and
 * onStop saves, unbinds and unregisters them again. The playlist, audioService and
 * audioCacheService fields are shared by every handler and are null until loading or binding
 * completes, so each user action checks them first. Context-menu and toolbar actions either send
 * action intents to the services or call the bound service directly. Track details and ringtone
 * setting go through dialogs whose state survives recreation through the saved Bundle.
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

import com.callara.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and also the episode-click and
 * context-menu callback for PlaylistAdapter, which is why refreshList passes this three times when
 * it creates the adapter.
 */
public class Podcast38398 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog refills it or starts work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system WRITE_SETTINGS screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Context-menu items carry one of these group ids as the action and the list position as the
     * item id, and onContextItemSelected switches on the group. The ringtone, notification and
     * alarm actions use request codes 1, 2 and 3, which setSoundWithPermission and
     * onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO_MEDIA_PLAYER = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * The playlist file name sent to the manager service for load, save and expand. The playlist
     * id, PLAYLIST_NAME, is what isSamePlaylist matches against the service's copy.
     */
    private static final String PLAYLIST_FILENAME = "Podcast38398_playlist.json";
    private static final String PLAYLIST_NAME = "Podcast38398/podcast_playlist_63";
    private static final String CURRENT_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast38398_cache.dat";
    /**
     * Equals 24 hours in milliseconds. It is the maximum age passed to loadPlaylist, except in
     * onCreate, where a pending track-info dialog makes it 0.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

    /**
     * Keys in the activity's private preferences, written by saveListState. restoreScrollPosition
     * reads the list index back, with 0 as the default.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYBACK_STATE = "playerState";
    private static final String LAST_TRACK_LISTENED = "currentTrack";

    /**
     * TRACK_INDEX_EXTRA tells Podcast38398_Episode which item to open. The autoplay extra is read
     * in onCreate only when there is no saved state, so a rotation does not start playback a
     * second time.
     */
    private static final String TRACK_INDEX_EXTRA = "TRACK_INDEX";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Shared preferences file that setRepeatMode writes the repeat mode name into, under
     * REPEAT_MODE.
     */
    private static final String PREFERENCES_NAME = "com.callara.SoundBoardActivity";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate, so that an open
     * track-info dialog, an in-flight track lookup, the status text and the refresh flags survive
     * recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7DIGIT_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_DESCRIPTION_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Set once in onCreate. Many later methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * A value of -1 means no request is pending. These hold the request code (1 ringtone, 2
     * notification, 3 alarm) and the list position across the rationale dialog, the system
     * permission prompt and the WRITE_SETTINGS screen, until a result handler uses or clears them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;

    /**
     * A value of -1 means not yet resolved. onCreate fills it from ResourceLookup.getId, and both
     * share paths pass it to ResourceLookup.getName to build the fallback "listening to" text.
     */
    int toolbarColor = -1;
    private int toolbarSwatch;

    private PlayerType playerType = PlayerType.STREAM; // currently not used

    private String statusText;
    private Toast toast = null;

    private int lastSeekMarker = -536870913;
    private int lastTimeMarker = -536870913;

    /**
     * Static, so it is shared by every instance of this activity. isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.NavigationHelper themeHelper =
            new AndromoActivity.NavigationHelper();

    /**
     * Static switch that lets populateContextMenu offer the download and download-and-play entries
     * for remote items that are not yet downloaded.
     */
    private static boolean downloadActionsEnabled;

    /**
     * When true, the next refreshList or service connection starts track 0. autoPlayTrack takes
     * precedence when it is 0 or more.
     */
    private boolean autoPlayPending;
    /**
     * Set true just before the activity hands over its non-configuration instance, and reset to
     * false in every onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * audioServiceStarting blocks a second bindService between the bind call and
     * onServiceConnected. onStop resets both flags after unbinding, so the next onStart binds
     * again.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Can be replaced by the manager's loaded or expanded playlist, or by the service's own
     * instance when both share an id. After that swap, index and playback state changes made by
     * the service are seen here too.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;

    /**
     * Same starting and bound pattern as the audio service. audioCacheService is cleared in
     * onStop, but only after the adapter has been detached from it.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarting;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The most recently started sync task. onStop cancels the task stored here and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Looked up lazily. playTrack and onStop null titleView and seekBar so that the next use finds
     * the views again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * These flags gate the ringtone, notification and alarm actions in onContextItemSelected. When
     * a flag is false, the selection is consumed but does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled gates the per-item share entry and its handler. shareActionShown decides
     * whether the toolbar share item is pinned as an action or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;

    /**
     * playlistExpandable marks a playlist that the manager service builds and saves, rather than
     * one built from resources. refreshNeeded keeps the refresh menu item. refreshAnimating
     * remembers that a refresh started before that menu item existed.
     */
    private boolean playlistExpandable;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread. Task and download callbacks post to it so that
     * dialog and view changes run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;  // values are defined in Surface class

    // Dynamic dialog for track info
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are kept in fields rather than in the dialog, so
     * that onPrepareDialog can rebuild it after recreation from values restored in onCreate.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingTrackItem is the item whose details are being fetched, and it is saved as a
     * Parcelable so a lookup survives recreation. pendingTask is the running lookup, so that
     * cancelling the progress dialog or destroying the activity can cancel it.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info download failed. isNewBadHtml compares against it so
     * that reopening the dialog for the same URI skips the download. It is written from a posted
     * runnable and read when the dialog is prepared.
     */
    volatile String lastBadHtml;

    /**
     * Track to start once the service is bound and the playlist is present; -1 means none. It is
     * cleared after use by the connection callback or by refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds a pending intent to start the music player with the specified track index
     *
     * @param context Context in which intent will broadcast
     * @param playlist Music playlist
     * @param index    track index within playlist
     * @param title    title for notification bar
     * @return pending intent that starts the audio service
     */
    static PendingIntent buildPendingPlayIntent(
            Context context, Playlist playlist, int index, String title, int requestCode) {
        // With flags 0, asking for a PendingIntent whose request code and intent match an existing
        // one returns that existing PendingIntent with its old extras. Callers therefore pass a
        // fresh IdGenerator id for each call.
        return PendingIntent.getService(context,
                requestCode,
                buildPlayIntent(context, playlist, index, title),
                0);
    }

    /**
     * Builds an intent to start the music player with the specified track index
     *
     * @param context Context in which intent will broadcast
     * @param playlist Music playlist
     * @param index    track index within playlist
     * @param title    title for notification bar
     * @return intent that can be passed to Context.startService
     */
    private static Intent buildPlayIntent(
            Context context, Playlist playlist, int index, String title) {
        // Explicit intent to AudioService with the PLAY action. It carries the track index, player
        // type 2 (the value this activity always sets on the service), the playlist id and the
        // manager prefix.
        Intent intent = new Intent("com.callara.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38398_PlaylistManager.getPrefix());
        // A null or empty title leaves the extra absent rather than storing an empty string.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        // The service also gets its own PendingIntent to reload this playlist file through the
        // manager, so it can rebuild the list when started from the notification without this
        // activity. Each call gets a fresh request id.
        Intent loadIntent = Podcast38398_PlaylistManager.createLoadIntent(context,
                PLAYLIST_FILENAME);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        IdGenerator.nextId(),
                        loadIntent,
                        0));
        return intent;
    }

    /**
     * Builds the share text as "title (album, artist, date) uri", skipping empty parts. Example:
     * title "Episode 1", no album, artist "Host", a date → "Episode 1 (Host, <abbreviated date>)
     * <uri>". With no title only the URI is used, and a null item yields an empty argument.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted with abbreviated names
                            // and FORMAT_SHOW_DATE only, so no time of day appears.
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDate) {
                            Date releaseDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this,
                                    releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else {
                        if (hasDate) {
                            Date releaseDate = DateParser.parse(date);
                            title += DateUtils.formatDateTime(this,
                                    releaseDate.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    title += ")";
                }
                // This branch is only reached with a non-empty title, so the check always passes
                // here, and the URI is appended after a single space.
                if (title.length() > 0) {
                    text = title + " ";
                }
                text += item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always passed through the listening_to format resource, so the result
        // carries that resource's wording even when text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request first, because a permission result or the rationale dialog arrives later
     * and needs the position. When storage permission is missing, it either explains first or asks
     * directly, and the answer comes back in onRequestPermissionsResult under the same request
     * code. When permission is already held, the sound is set at once and the pending pair is
     * cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after an earlier denial where the user did not choose to
            // stop being asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code rather than the parameter.
                                        // The two are equal here, unless another request overwrote
                                        // the field while the dialog was open.
                                        ActivityCompat.requestPermissions(Podcast38398.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // permission will be granted/denied through onRequestPermissionsResult
        } else {
            // permission granted, set the sound
            switch (requestCode) {
                // Codes 1 to 3 map to ringtone, notification and alarm. Any other code sets
                // nothing, but the pending pair is still cleared below.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, accepting a file no older than
     * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.callara.Podcast38398.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast38398_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // onCreate passes 0 instead of a day when a track-info dialog is showing or pending.
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream and shows the dialog. The pending item and
     * task are cleared first, so a later cancel or save does not treat the lookup as still
     * running. The work is posted to the handler because Downloader callbacks can arrive off the
     * UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata = "";
                    // The empty StreamInfo is compared by reference, so only that exact instance,
                    // or null, takes the title-only path.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String shortDescription = info.getSongTitle();
                        trackInfoTitle = item.title;
                        if (shortDescription.length() > 0) {
                            // Two line separators put a blank line between the item title and the
                            // stream's current song title.
                            trackInfoTitle += nl + nl + shortDescription;
                        }
                        // Builds five lines: online or offline (from a non-zero status), current
                        // and unique listeners, peak, maximum and bitrate, each from a format
                        // resource.
                        metadata = getString(info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;
                    // Live streams carry no tag data here, so artist, album and year are cleared,
                    // which makes onPrepareDialog hide those sections. The scroll position is
                    // reset so a new description starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Podcast38398.DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadHtml. Example: after a failure
     * on URL A, asking again for A gives false and asking for B gives true; a null URL gives
     * false.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it, even when the title view
     * cannot be found yet.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Used when the app cannot yet write system settings. OK opens the system's
     * manage-write-settings screen for this package, and the return goes to onActivityResult with
     * MANAGE_WRITE_SETTINGS_REQUEST, which re-enters setSoundWithPermission with the stored code
     * and position.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(manageIntent,
                                        MANAGE_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Marks the index as current, then plays it only if both the adapter's item at that index and
     * the bound service are present. The service receives this playlist and an explicit play
     * intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.callara.extra.TRACK_INDEX", index);

            // When the cache service knows a saved position for the item (0 or more), it is sent
            // as SEEK_TO so playback resumes there. A negative result leaves the extra out.
            if (audioCacheService != null) {
                int position = audioCacheService.getPosition(item.uri);
                if (position >= 0) {
                    startIntent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }

            startService(startIntent);

            // Dropped so that the next setStatusText looks the view up again.
            titleView = null;

            // audioService can still be set after onServiceDisconnected has cleared the bound
            // flag, so the play intent is also used to bind again.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index with an
     * item, not a live stream, and not a ringtone on a device without telephony. Only when all
     * pass is SetRingtoneService started with the item, the playlist folder and the type. Each
     * failure shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeLabel(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        Intent intent = new Intent(Podcast38398.this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeLabel(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants;
     * all callers here pass one of those three.
     */
    private String soundTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Restores the first visible row saved by saveListState, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            final int listIndex = savedState.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTimeCurrent(String timeCurrent) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeCurrent);
        }
    }

    /**
     * Saves the first fully visible row, with the playlist's playback state and current index when
     * a playlist exists. commit writes synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(LAST_TRACK_LISTENED, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the method returns true.
     * From M on, it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so the ringtone check does not
     * block it. Only PHONE_TYPE_NONE, such as on a Wi-Fi-only tablet, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the service is absent or the name is null or empty. Otherwise it checks that the
     * file at the service's path for that name exists.
     */
    private boolean cacheFileExists(AudioCacheService cacheService, String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * If the menu item already exists, its action view is expanded and the flag is left false. If
     * not, the flag stays true so onCreateOptionsMenu can start the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshAnimating = (refreshMenuItem == null);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored. The playlist is
     * published through the manager's static current playlist for Podcast38398_Episode to read,
     * and the launcher is passed to AdLoader.showInterstitial instead of starting the activity
     * here.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38398_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX_EXTRA, position);

        Podcast38398_PlaylistManager.setCurrentPlaylist(playlist);
        final ActivityLauncher launcher = new ActivityLauncher(this, intent);

        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Each entry is added with the action as its group and the position as its id. Without a bound
     * cache service, only the share entry can appear. Remote items that are not downloaded get
     * stream-oriented actions, and local or downloaded items get play, pause and delete actions.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isCurrent = false;
            if (audioService != null) {
                // An item counts as current only when the service holds a playlist with the same
                // id and this position is that playlist's current index.
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            }
            // The remote branch covers items that are remote, not a local file, and not yet
            // downloaded according to the cache service.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                if (downloadActionsEnabled) {
                    CacheItem.CacheState downloadState = audioCacheService.getStatus(item.uri);
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing. Download-and-play is additionally hidden while the
                    // item is streaming.
                    if (downloadState != CacheItem.CacheState.QUEUED
                            && downloadState != CacheItem.CacheState.DOWNLOADING
                            && downloadState != CacheItem.CacheState.DOWNLOADED
                            && downloadState != CacheItem.CacheState.PLAYING) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
                if (streamState != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING) {
                    menu.add(MENU_GROUP_STREAM,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                // isCurrent can only be true when audioService was non-null, so these calls on it
                // do not need a separate check.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                // A current item that is playing or paused gets Stop, plus Rewind when the player
                // position is past 0. A non-current item gets Rewind when the cache holds a saved
                // position above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // This branch reads the playlist's own playbackState rather than asking the
                // service. Example: a current item that is Paused gets Play and Stop, and gets
                // Rewind if the service position is above 0.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(MENU_GROUP_REWIND,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items the cache service reports as downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(MENU_GROUP_DELETE_FILE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is appended for every valid position, whatever the cache or service state.
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38398_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the write-settings screen. If writing is now allowed and a request is
     * pending, setSoundWithPermission continues to the storage-permission step; otherwise the
     * pending pair is cleared. The superclass is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MANAGE_WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act only through the bound service. Prev and next fall back to moving the
     * local playlist when the service is playing another playlist, or is not bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play sends the playlist's current index (0 when no playlist exists) after
                    // giving the service this playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent startIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        startIntent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        startService(startIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                // Moving the index locally only changes which row is marked current, so the whole
                // adapter is redrawn.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    boolean enable = (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                    Playlist.ShuffleMode mode = (enable) ?
                            Playlist.ShuffleMode.SHUFFLE :
                            Playlist.ShuffleMode.SEQUENTIAL;
                    int message = (enable) ? R.string.audio_shuffle_is_on :
                            R.string.audio_shuffle_is_off;
                    String toastText = getString(message);
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves on from the playlist's current mode.
                    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // With no playlist, the current mode reads as OFF, so a tap sets ONE_TRACK on
                    // the service and in preferences, each with its own toast.
                    switch (currentMode) {
                        case OFF:
                            RepeatMode repeat = RepeatMode.ONE_TRACK;
                            setRepeatMode(repeat,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeat = RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeat,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeat = RepeatMode.OFF;
                            setRepeatMode(repeat,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the list position that populateContextMenu stored, and -1 goes to the
     * superclass. Every handled group returns true, even when its preconditions fail and nothing
     * happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selected = item.getItemId();
        if (selected == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(selected);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop are sent only when the service holds this playlist and the
                // selected row is its current index; otherwise the selection is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selected)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current item, the player is sought back to 0 and the cache level is reset as
            // well. For any other item, only the cache level is reset. The list is redrawn when
            // either happened, so the row's resume indicator updates.
            case MENU_GROUP_REWIND:
                boolean refreshList = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selected));
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setLevel(playlist.getUri(selected), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null){
                        audioCacheService.setLevel(playlist.getUri(selected), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Without a bound cache service, the delete is sent as a DELETE intent to
            // AudioCacheService; with one, it is called directly. Either way, the DELETED
            // broadcast later shows the toast.
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem trackToDelete = playlist.getItem(selected);
                    if (trackToDelete != null) {
                        Intent intent;
                        if (audioCacheService == null) {
                            intent = new Intent("com.callara.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", trackToDelete.uri);
                        } else {
                            audioCacheService.deleteDownload(trackToDelete.uri);
                            intent = null;
                        }

                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            // Items that are local or live streams cannot be downloaded and are skipped. Otherwise
            // a DOWNLOAD intent with AUTOPLAY false goes to the cache service when it is unbound,
            // or download(uri, false) is called on it directly.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackToDownload = playlist.getItem(selected);
                    if (trackToDownload != null) {
                        if (!trackToDownload.isRemote() || trackToDownload.type.isLiveStream()) {
                            // do nothing
                        } else if (audioCacheService == null) {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", trackToDownload.uri);
                            intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(trackToDownload.uri, false);
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackToDownload = playlist.getItem(selected);
                    if (trackToDownload != null) {
                        if (!trackToDownload.isRemote() || trackToDownload.type.isLiveStream()) {
                            // do nothing
                        } else {
                            // The fresh id keeps this play PendingIntent distinct from earlier
                            // ones, so the cache service fires it with this track's index once the
                            // download completes.
                            int nextRequest = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPendingPlayIntent(this,
                                    playlist,
                                    selected,
                                    trackToDownload.title,
                                    nextRequest);

                            if (pendingIntent != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI",
                                            trackToDownload.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                } else {
                                    audioCacheService.startDownload(trackToDownload.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackToCancel = playlist.getItem(selected);
                    if (trackToCancel != null) {
                        audioCacheService.cancelDownload(trackToCancel.uri);
                    }
                }
                break;
            // Builds the share text with describeItem, with a fallback naming the app, and opens
            // the chooser-less ACTION_SEND. A missing item or playlist gives a toast instead of an
            // intent.
            case MENU_GROUP_SHARE:
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);

                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ResourceLookup.getName(this, toolbarColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Write-settings permission comes first. When it is granted the flow moves to the
            // storage permission, and otherwise the system screen is shown, whose result re-enters
            // setSoundWithPermission with code 1.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selected);
                    } else {
                        requestWriteSettingsPermission(1, selected);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selected);
                    } else {
                        requestWriteSettingsPermission(2, selected);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selected);
                    } else {
                        requestWriteSettingsPermission(3, selected);
                    }
                }
                break;
            // Only the item is stored and the progress dialog is shown. onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO is what starts the lookup.
            case MENU_GROUP_TRACK_INFO_MEDIA_PLAYER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state from the Bundle, and then either builds
     * the playlist from resources or asks the manager to load it. Binding and receiver
     * registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38398_activity_title);

        // The layout must already be in place after super.onCreate, because the RecyclerView is
        // used straight away.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarColor == -1) {
            toolbarColor = ResourceLookup.getId(this);
        }

        boolean trackInfoPending;

        // A saved pendingTrackItem means a lookup was running when the activity was recreated. It
        // counts as pending, so the playlist load below uses a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7DIGIT_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_DESCRIPTION_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation the Bundle state is used
        // instead.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file, and a fixed
        // playlist is built from the resource arrays and shown at once. When the manager is busy,
        // only the flags are set, because its broadcast will deliver the list.
        if (!Podcast38398_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast38398_track_types, R.array.Podcast38398_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load existing playlist
                long maxAge = MAX_PLAYLIST_AGE_MILLISECS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The builder gets the same id, PLAYLIST_NAME, each time, so a rebuilt playlist
                // matches the service's copy through isSamePlaylist. Repeat always starts OFF.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Podcast38398_track_files,
                        R.array.Podcast38398_track_titles,
                        R.array.Podcast38398_track_descriptions,
                        R.array.Podcast38398_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38398_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // With saved state, the flags already came from the Bundle. They are recomputed from
            // the resources only on a fresh start.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this,
                        R.array.Podcast38398_track_types,
                        R.array.Podcast38398_track_files);
                playlistExpandable = refreshNeeded;
            }
            if (Podcast38398_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The progress dialog's cancel stops the running lookup and removes the dialog, so the next
     * showDialog creates a fresh one. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running only dismisses the dialog; the removal
                        // and the clearing of the item happen only when a task exists.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // reopening the dialog after recreation.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Removes share unless it should be pinned as an action. The refresh item is kept only when
     * refreshNeeded is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionShown) {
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

        // If a refresh started before this menu existed, refreshAnimating is still true, and the
        // animation starts now that the item is available.
        if (refreshNeeded) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any running track lookup so its callbacks do not post to a destroyed activity, and
     * drops the service reference; the binding itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Any case that leaves handled false falls through to the superclass, for example the repeat
     * options when no playlist is loaded.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // Uses the same test as onPrepareOptionsMenu: the service holds this playlist and the
            // current index is not -1. When it fails, a toast says there is no current track.
            case R.id.goto_current_track:
                boolean isCurrentList = false;
                int currentTrack = -1;
                if (playlist != null && audioService != null) {
                    isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentTrack = playlist.getCurrentIndex();
                }
                if (!isCurrentList || currentTrack == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast38398_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(TRACK_INDEX_EXTRA, currentTrack);

                    Podcast38398_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            // The repeat options pass no toast text, so setRepeatMode applies the mode silently.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeat = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                } else {
                    handled = false;
                }
                break;
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Prefers the service's now-playing text plus the current item's URI. Otherwise it
            // describes this playlist's current item, and finally falls back to a generic line
            // naming the app.
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String track = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text, so it is never shared.
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ResourceLookup.getName(this, toolbarColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list state on every pause, so the scroll position is there for the next
     * refreshList.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainedForConfigChange = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the text from fields, hiding empty
     * sections. For the progress dialog it starts the lookup: Downloader for live streams,
     * AssetInfoTask for bundled assets, StreamInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Returns early when the dialog is shown without content, such as after recreation
            // once the flag was cleared.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(R.string.track_has_no_title);
                }
            }

            // Artist, album, year and stream metadata each follow the same pattern: an empty or
            // null value hides the heading, the divider line and the text, so no empty section is
            // shown.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View headingDescription = trackInfoView.findViewById(R.id.description_heading);
            View lineDescription = trackInfoView.findViewById(R.id.description_line);
            final TextView textViewDescription =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingDescription != null) {
                    headingDescription.setVisibility(View.VISIBLE);
                }
                if (lineDescription != null) {
                    lineDescription.setVisibility(View.VISIBLE);
                }
                if (textViewDescription != null) {
                    textViewDescription.setText(trackInfoDescription);
                    textViewDescription.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the new text is laid out; scrolling
                        // before measurement would be clamped to the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingDescription != null) {
                    headingDescription.setVisibility(View.GONE);
                }
                if (lineDescription != null) {
                    lineDescription.setVisibility(View.GONE);
                }
                if (textViewDescription != null) {
                    textViewDescription.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Nothing is left to fetch, for example when the lookup finished before recreation, so
            // the dialog removal is posted to run after showDialog returns.
            if (pendingTrackItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams are fetched only when their URL is not the last one that failed. For a
            // repeat of that URL, the dialog opens immediately with empty info and the item's
            // title alone.
            if (pendingTrackItem.type.isLiveStream()) {
                if (isNewBadHtml(pendingTrackItem.uri)) {
                    final AudioItem item = pendingTrackItem;
                    pendingTrackItem = item;
                    Downloader downloader =
                            new Downloader(new Downloader.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // A failed download has already been handled by onError;
                                    // the empty info that follows it is not shown again.
                                    if (info != StreamInfo.empty()) {
                                        showTrackInfo(item, info);
                                    }
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // Errors carry no message, so no toast appears. The URL is
                                    // recorded as failed, and the dialog is shown only if the item
                                    // has a description to display.
                                    onDownloadError(null);
                                }

                                public void onDownloadError(final String toastMessage) {
                                    pendingTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        final String urlString = item.uri;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                if (toastMessage != null) {
                                                    Toast.makeText(Podcast38398.this,
                                                            toastMessage,
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                                // Recording the URL makes isNewBadHtml return false
                                                // for it, so the next request for the same stream
                                                // does not download again.
                                                lastBadHtml = urlString;
                                                if (item.description != null
                                                        && item.description.length() > 0) {
                                                    showTrackInfo(item,
                                                            StreamInfo.parse(""));
                                                } else {
                                                    pendingTrackItem = null;
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                    // Stored so that the progress dialog's cancel and onDestroy can cancel the
                    // download.
                    pendingTask = downloader;
                    downloader.execute(item.uri);
                } else {
                    showTrackInfo(pendingTrackItem, StreamInfo.empty());
                }
            } else {
                // Non-live items get a tag lookup. Its listener posts the results to the UI thread
                // and clears the pending state before doing so.
                final AudioItem item = pendingTrackItem;
                pendingTrackItem = item;
                TrackInfoListener listener =
                        new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // Unreadable tags go the error way; the description is the item's.
                                if (info == null) {
                                    onTrackInfoError(null);
                                    return;
                                }
                                // The values are copied into finals before posting because the
                                // runnable runs later on the handler. The description always comes
                                // from the item, not the tags.
                                final String artist = info.artist;
                                final String album = info.album;
                                final String year = info.year;
                                final String description = item.description;
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            setStatusText(item.uri);
                                        }
                                    });
                                }
                            }

                            // Also reached when the info object is null. It clears the pending
                            // state, removes the progress dialog, and shows a toast only when a
                            // message is given.
                            public void onTrackInfoError(final String toastMessage) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            if (toastMessage != null) {
                                                Toast.makeText(Podcast38398.this,
                                                        toastMessage,
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }
                                    });
                                }
                            }
                        };

                // Asset items are opened from the app's assets, inside the playlist folder when
                // one is set. Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3", and
                // an empty or null folder opens "ep1.mp3".
                if (item.isAsset()) {
                    TrackInfoTask trackInfoTask = new AssetInfoTask(listener);
                    pendingTask = trackInfoTask;
                    try {
                        String uri = item.uri;
                        String filename;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            filename = assetFolder + "/" + uri;
                        } else {
                            filename = uri;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed.
                        // The catch then clears the pending state and removes the progress dialog
                        // without a message.
                        trackInfoTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Every item that is neither a live stream nor an asset is read from its URI
                    // by StreamInfoTask.
                    TrackInfoTask trackInfoTask = new StreamInfoTask(listener);
                    pendingTask = trackInfoTask;
                    trackInfoTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * The goto-current entry is visible only when the service holds this playlist and it has a
     * current index. Changes in that state reach the menu through supportInvalidateOptionsMenu
     * calls.
     */
    @Override // Initialize options menu before it is displayed, i.e. every time "menu" button is pressed
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null) {
            boolean enabled = false;
            int currentTrack = -1;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
            }
            gotoItem.setVisible(enabled && currentTrack != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. A grant sets the sound for the stored
     * position, while a denial or an empty result array (an interrupted request) sets nothing.
     * Every code, including ones passed to the superclass, clears the pending pair at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = pendingPermissionItem;
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = pendingPermissionItem;
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = pendingPermissionItem;
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only expandable playlists resync on restart. EXPANDED triggers a new expand, SAVED triggers
     * a load that accepts a file up to a day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast38398_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only records that a configuration-change handoff is happening. The retained object is still
     * whatever the superclass returns.
     */
    @Override // Save class state when device rotates
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The pending item is written only when non-null, so its
     * absence after restore means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrackItem != null) {
            savedState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedState.putString(KEY_LAST_BAD_7DIGIT_HTML, lastBadHtml);
        savedState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset of the open dialog is read here, so the description reopens at
        // the same place after rotation.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(KEY_TRACK_INFO_DESCRIPTION_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        savedState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service and both starts and binds the cache service, then registers the
     * four local receivers. Each receiver is created only when its field is null, matching onStop,
     * which unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started. The bound/starting pair keeps
        // repeated onStart calls from binding twice.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.callara.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceStarting) {
            cacheServiceStarting = true;

            Intent intent = new Intent("com.callara.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // The cache service is started before being bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);

            int flags = BIND_IMPORTANT
                    | BIND_AUTO_CREATE;
            bindService(intent, cacheServiceConnection, flags);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When the cache service is still bound from before, its cache files are simply
            // reloaded. The LOADED broadcasts that follow start a new sync task.
            audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);
        }

        // The filter's actions are the cache service broadcasts this class handles, plus CANCELLED
        // and DOWNLOADED, which are matched but need no UI update.
        if (audioCacheReceiver == null) {
            String action = "com.callara.AudioCache.broadcast.DOWNLOADED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            String action = "com.callara.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action);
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
        if (setRingtoneReceiver == null) {
            String action = "com.callara.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            String action = "com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter = new IntentFilter(action);
            filter.addAction("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38398.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in this order: save the playlist, cancel the sync task, unbind audio, detach
     * the cache service from the adapter, save the cache, unbind the cache service, unregister the
     * receivers, then drop view references and stop the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, because an expand
        // started by expandPlaylist already asks the manager to save afterwards.
        if (playlistExpandable && !Podcast38398_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter lets go of the cache service before audioCacheService is nulled, so no row
        // is drawn with a service this activity no longer holds.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }
        // Cache state is saved through the static helper while the reference is still held.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarting = false;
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

        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background color of -1 leaves the earlier swatch in place.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
        }
    }

    @Override protected void onUserLeaveHint() {
        // Does not call the superclass implementation
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the playlist, stores its name in the shared preferences
     * file, and optionally shows a toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is kept and its text replaced, so quick repeated taps update a single
                // toast instead of queuing several.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    // Takes over the service's current track and playback state when the service plays the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist already equals the current one, the index is left
                // alone and only the playback state is copied. A playlist with a different id
                // returns early, leaving the service on its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Takes the service's index, unless that index is -1 or no longer points at
                    // the service's current item. In that case it searches the new list for that
                    // item, first by item and then by URI. Example: the service item moved from
                    // index 3 to 5 after expansion, so indexOf returns 5.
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
                // A null service playlist skips the copying, but the new playlist is still handed
                // to the service below.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist. Repeat resets to OFF, shuffle
     * comes from currentShuffleMode, the list syncs with the service and is redrawn, and the menu
     * is invalidated. NOT_LOADED falls back to expanding, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous list. A service with no playlist also counts.
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast38398_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // A loaded list is saved straight back. An expanded list is not saved here,
                    // because the expand intent already asks the manager to save after expanding.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist = Podcast38398_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The animation stops even when the manager has no playlist, so the refresh
                // indicator does not keep spinning.
                stopRefreshAnimation();
            } else if ("com.callara.Podcast38398.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.callara.Podcast38398.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status comes back as an enum constant name; only ERROR_EXPANDING needs
                // handling here.
                String statusValue = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    /**
     * Every broadcast is ignored unless the service currently holds this playlist, so events from
     * another list do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and time label only while a seek bar
                // reference exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.formatTime(position);
                    setTimeCurrent(timeText);
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title line through setStatusText, so the text is
                // also kept for onSaveInstanceState.
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Keeps the list in step with cache events. Status changes redraw, deletions of items in this
     * playlist show a toast, a reload of either cache file starts a sync task, and error
     * broadcasts with text show it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URI belongs to this playlist, because
                // the cache service serves other screens too.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) { // fromUri belongs to this playlist
                        String message = context.getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast38398.this,
                                message,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity asked for in onStart or the cache
                // connection trigger a resync.
                String filepath = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filepath != null) {
                    if (filepath.equals(CURRENT_CACHE_FILENAME)
                            || filepath.equals(CACHE_FILENAME)) {
                        // The new task replaces the field, so onStop cancels this one.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast38398.this,
                            error,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Runs in the background and reconciles the cache entries with the playlist and with what the
     * service is playing. It returns true when any entry changed, so that the list is redrawn only
     * in that case. It reads the playlist and cache service once, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        /**
         * Both branches fix the downloaded flags against the files on storage. When the audio
         * service is bound, the task also starts queued downloads, stops stale playing or
         * streaming states, and stamps the current item's state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioCacheService cacheService = audioCacheService;
            final Playlist playlist = Podcast38398.this.playlist;
            if (playlist != null && cacheService != null) {

                boolean storageEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoLoad = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist, the current item is the empty item, so no row matches
                    // isSameAs and every playing or streaming state here counts as stale.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (cacheService.containsEntry(uri)) {
                            CacheItem entry = cacheService.getItem(uri);
                            // A flagged download whose file is gone, or whose storage is
                            // unavailable, loses the flag. An unflagged entry in state DOWNLOADED
                            // either gains the flag when its file exists or falls back to NONE;
                            // both outcomes count as a change.
                            if (entry.downloaded) {
                                if (!storageEnabled || !cacheFileExists(cacheService, entry.fileName)) {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageEnabled && cacheFileExists(cacheService, entry.fileName)) {
                                    cacheService.setFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = entry.state;

                            // Queued entries start downloading only when StorageUtils allows
                            // downloads, and never for local items or live streams.
                            if (autoLoad && state == CacheItem.CacheState.QUEUED) {
                                if (!item.isRemote() || item.type.isLiveStream()) {
                                } else {
                                    cacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A stale state becomes STOPPED unless this row is the service's
                                // current item on this playlist.
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    // this item is not current so it shouldn't be playing
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                        }

                        // Runs even when the cache has no entry for the URI yet. The current item
                        // becomes STREAMING or PLAYING while playing, or PAUSED while paused; any
                        // other state leaves it untouched.
                        if (isCurrentPlaylist && isCurrentItem) {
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
                } else {
                    // Without a bound audio service, only the downloaded-flag reconciliation runs;
                    // playback states are left as they are.
                    final int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (cacheService.containsEntry(uri)) {
                            CacheItem entry = cacheService.getItem(uri);
                            if (entry.downloaded) {
                                if (storageEnabled && cacheFileExists(cacheService, entry.fileName)) {
                                } else {
                                    cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageEnabled && cacheFileExists(cacheService, entry.fileName)) {
                                    cacheService.setFlag(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

        /**
         * The result is the Boolean from doInBackground, and the list is redrawn only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * On connection it takes the service from the binder's reference, agrees on a playlist, starts
     * a cache sync, and runs any autoplay request. The menu is invalidated in every case, so the
     * goto-current entry reflects the new service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            audioServiceBound = true;

            // With no playlist yet, for example while the manager is still loading, this block is
            // skipped. refreshList then handles autoplay once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // With the same id, the activity adopts the service's instance, so both share
                    // the current index and playback state, and points the adapter at it. A
                    // different id leaves the service playing its own list.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the launch intent wins over the generic pending flag,
                // which plays track 0. Both are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    int index = 0;
                    playTrack(index);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy, which
        // is why playTrack binds again when the flag is false.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's two cache files. It then activates the audio
     * service if it holds this playlist, gives the adapter the cache service, and starts a sync
     * task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile(CURRENT_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // The adapter is detached so rows stop reading a disconnected service; the
        // audioCacheService field itself is cleared in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    /**
     * Sends the resource array ids to the manager and seeds its current playlist with an empty
     * list built with this screen's id, source and modes. The manager expands it, saves it to
     * PLAYLIST_FILENAME, and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38398.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast38398_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38398_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38398_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38398_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38398_track_types);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38398_Episode";
        Playlist expandedPlaylist = builder.build();
        // The manager reads its input through this static current playlist, so it must be set
        // before the intent is started.
        Podcast38398_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with the cache service possibly still null; after that it
     * swaps the playlist and cache service into the existing adapter. It then restores the scroll
     * position and runs a pending autoplay once both the playlist and the service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int resource = R.layout.podcast_list_row_podcast38398;

            recyclerView.setAdapter
                    (new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            resource));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Autoplay starts only if the service is stopped, or is paused on a different playlist.
        // Example: paused on this same playlist, nothing is played, but autoPlayTrack and
        // autoPlayPending are still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isCurrentList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!isCurrentList))) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * False whenever the service is unbound or no playlist is loaded; otherwise it compares
     * playlist ids.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set just
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38398.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast38398_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast38398_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each run applies the current flag and then flips it. Example: starting from false, the first
     * run hides the time label and the second shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service, then reschedules itself on the seek
     * bar every 1000 ms while playing. It stops as soon as the service is no longer playing, or
     * the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the player has none, so the label shows "0:00"; the
                    // seek bar receives -1, which ProgressBar clamps to its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeText = TimeFormatter.formatTime(currentPosition);
                        setTimeCurrent(timeText);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
