/*
 * Drives a podcast episode list screen: it shows a playlist in a RecyclerView, lets the user play,
 * pause, stream, download, rewind, delete and share episodes through the context and options
 * menus, and shows per-track details in managed dialogs. Playback and downloads run in two bound
 * services, the audio service and the audio cache service, which the activity binds in onStart and
 * unbinds in onStop; their references live in fields that most handlers check for null before use.
 * The playlist is either built straight from resource arrays in onCreate or obtained from a
 * separate playlist manager service, which answers through local broadcasts and passes the list
 * over in a static slot. Four local broadcast receivers, registered in onStart and removed in
 * onStop, turn service events into list redraws, toasts and status text. A background refresh task
 * reconciles cache entries with the files on storage and with the player's current state.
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
 * Acts as its own click, episode-click and context-menu listener; the adapter built in
 * setupRecyclerAdapter is handed this activity for all three roles.
 */
public class Podcast38346
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this screen; while false, populateContextMenu
     * adds no download entries, and a remote episode is offered only stream, cancel and playback
     * entries.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared helper that isParentReachable asks, with the fixed key material, whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Resource id used as the last-resort share text; -1 means it has not been looked up yet, and
     * onCreate fills it from ResourceLookup.
     */
    int defaultRingtoneType = -1;
    /**
     * Context-menu group code (1 to 3) and track index of a sound request that is waiting on a
     * permission dialog or the system settings screen. Both return to -1 once the request is
     * carried out, refused or dismissed, and onActivityResult only resumes the request when both
     * still differ from -1.
     */
    private  int pendingRequestCode = -1;
    private  int pendingTrackIndex = -1;
    private  PlayerType playerType = PlayerType.STREAM;
    /**
     * One reusable Toast for repeat-mode announcements, created lazily by setRepeatMode so quick
     * taps replace the text instead of queueing several toasts.
     */
    private  Toast toast = null;
    /**
     * Last text passed to setStatusText; saved in onSaveInstanceState and replayed in onCreate so
     * the status line survives recreation.
     */
    private  String statusText;
    private  int lastNotificationId = -536870913;
    private  int lastToastId = -536870913;
    /**
     * Assigned first thing in onCreate; onStart and onStop use it to register and unregister the
     * four in-process receivers, so it must exist before onStart runs.
     */
    private  LocalBroadcastManager broadcastManager;
    private  AudioCacheServiceReceiver audioCacheServiceReceiver;
    private  AudioCacheService audioCacheService;
    /**
     * Bound turns true when the cache service connection reports in; binding is true from the bind
     * call until onStop. onStart binds only when both are false, so a second onStart before the
     * connection arrives does not bind twice.
     */
    private  boolean audioCacheBound;
    private  boolean audioCacheBinding;
    private  SetRingtoneReceiver setRingtoneReceiver;
    private  PlaylistManagerReceiver playlistManagerReceiver;
    private  boolean ringtoneAllowed = false;
    private  boolean notificationAllowed = false;
    private  boolean alarmAllowed = false;
    private  boolean shareEnabled = true;
    private  boolean shareActionEnabled = true;
    private  boolean timeLabelVisible = false;
    private  AudioServiceReceiver audioServiceReceiver;
    private  AudioService audioService;
    /**
     * Same bound and binding pair for the audio service; playTrack also binds, setting
     * audioBinding, whenever audioBound is still false.
     */
    private  boolean audioBound = false;
    private  boolean audioBinding = false;
    /**
     * Episode list shown by the adapter; replaced when the playlist manager broadcasts a loaded or
     * expanded list, or by the service's own instance when both describe the same playlist.
     */
    private  Playlist playlist;
    private  CacheSnapshot cacheSnapshot;
    private  SeekBar seekBar;
    private  TextView currentTimeView;
    private  TextView trackTitleView;
    /**
     * Created with the activity on the main thread, so runnables posted here from background
     * callbacks touch dialogs and fields on the main thread.
     */
    private final Handler handler = new Handler();
  /**
   * Contents of the track info dialog, kept in fields so onPrepareDialog can fill the view and
   * onSaveInstanceState can carry them across recreation; a null or empty value hides its row.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose details are being fetched and the task doing it; set when the fetch starts, cleared
   * when results arrive, and cancelled in onDestroy or when the progress dialog is cancelled.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  /**
   * Inflated by onCreateDialog for the track info dialog and reused by onPrepareDialog and
   * onSaveInstanceState; null until that dialog has been created.
   */
  private View trackInfoView;
    /**
     * Latest refresh task, cancelled in onStop; startCacheRefresh overwrites it without cancelling
     * an earlier one.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * When true, the next point where both playlist and audio service are ready starts track 0;
     * onCreate clears it and both consumers clear it after acting.
     */
    private boolean refreshPending;
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index to start on launch, taken from the launching intent's AutoPlayTrack extra; -1
     * means none, and it returns to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshActionVisible records a request to show the refresh spinner made while
     * refreshMenuItem did not yet exist; onCreateOptionsMenu replays it once the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshActionVisible;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item; set from Playlist.isExpandable on a fresh
     * start and restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    /**
     * URI of the last live stream whose details fetch failed; volatile because the downloader
     * callbacks write it, and isNewBadHtml compares against it so the same stream is not fetched
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be on screen; cleared by the dialog's OK and
     * cancel handlers, and read in onCreate to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes from the playlist manager rather than being built directly; it
     * decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * Request code for the system write-settings screen; 50 keeps it apart from the codes 1 to 3
     * that the storage permission requests use.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the two managed dialogs: the filled-in track info dialog and the progress dialog
     * shown while details are fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. populateContextMenu stores the action here and the track index in
     * the item id, and onContextItemSelected switches on the group; codes 1 to 3 also serve as
     * permission request codes.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 0x01;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 0x02;
    private static final int CONTEXT_MENU_SET_ALARM = 0x03;
    private static final int CONTEXT_MENU_SHARE = 0x04;

    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 0x0b;
    private static final int CONTEXT_MENU_DOWNLOAD = 0x0c;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 0x0d;
    private static final int CONTEXT_MENU_STREAM = 0x0e;
    private static final int CONTEXT_MENU_PLAY = 0x0f;
    private static final int CONTEXT_MENU_PAUSE = 0x10;
    private static final int CONTEXT_MENU_STOP = 0x11;
    private static final int CONTEXT_MENU_REWIND = 0x12;
    private static final int CONTEXT_MENU_DELETE = 0x13;
    private static final int CONTEXT_MENU_INFO = 0x6;

    // Toggles the current time label, making it blink.
    private BlinkTimer hideTimeLabelRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has found the time label; each run applies the
            // flag and then flips it, so successive runs alternate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Polls the audio service once a second while it plays and copies the position onto the seek
     * bar and time label. It stops re-posting itself as soon as isPlaying is false, so playback
     * resuming needs something else to post it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.formatTime(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // Re-posted on the seek bar's own message queue with a 1000 ms delay.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play command for later delivery by the cache service. PendingIntents that differ
     * only in extras count as the same one, and with flags 0 an existing match is returned
     * unchanged, so callers pass a fresh request code to keep each track's index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index,
                                                 String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the play command the audio service receives: track index, player type 2, the playlist
     * id when a playlist is given, the playlist manager's action prefix, and the title only when
     * non-empty. It also nests a PendingIntent for the playlist manager's load of the playlist
     * JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index,
                                           String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38346_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent loadIntent =
                Podcast38346_PlaylistManager.createLoadIntent(context, "Podcast38346_playlist.json");
        // A fresh request code keeps this load PendingIntent distinct from any earlier one.
        PendingIntent pendingIntent = PendingIntent.getService(context, IdGenerator.nextId(),
                loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the share sentence for one episode: title, then an optional parenthesised part of
     * album, artist and date joined by commas, then the URI, all wrapped in the listening_to
     * string. For title Ep 5, no album, artist Ann and a parsable year, the inner text is Ep 5
     * (Ann, short date) followed by a space and the URI; with no title it is just the URI, and a
     * null item gives the wrapper around an empty string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Each branch places a comma only between parts that are present, so no leading or
            // trailing comma appears for any combination.
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        // The year string is parsed by DateParser and shown as an abbreviated date
                        // in the device locale.
                        Date date = DateParser.parse(year);
                        text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else {
                    if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            text += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                }
                text += ")";
            }
            // Always true in this branch because the title is non-empty, so a space separates the
            // text from the URI.
            if (text.length() > 0) {
                text += " ";
            }
            text += item.uri;
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {

            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, and setRingtoneForTrack only passes the three listed types.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resourceId);
    }

    /**
     * Second step of setting a sound: records the pending request, then either acts at once when
     * storage write permission is already granted or asks for it, showing a rationale dialog first
     * when the platform says one is due. The request code doubles as the permission request code,
     * so onRequestPermissionsResult can tell ringtone, notification and alarm apart.
     */
    private void requestRingtonePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final int permissionResult = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE: {
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_SET_NOTIFICATION: {
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_SET_ALARM: {
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Cleared here only on the immediate path; on the asynchronous paths the dialog
            // handlers or onRequestPermissionsResult clear them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            final boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the field rather than the parameter; both hold the
                                        // same code while the dialog is open.
                                        ActivityCompat.requestPermissions(Podcast38346.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * First step when the app may not change system settings: explains why, then opens the system
     * screen for this package with REQUEST_WRITE_SETTINGS. onActivityResult re-checks the grant
     * and, if the pending code and index are still set, continues with requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.callara");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back presses
     * and outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome comes back to
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The age limit
     * is passed through unchanged: onCreate sends 0 or one day, onRestart one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent =
                new Intent("com.callara.Podcast38346.PlaylistManager.action.LOAD", null, this,
                        Podcast38346_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38346_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lower-cases the type name, giving podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URI that differs from the last one recorded as failing; a stream that
     * failed last time is then shown with no stream details instead of being fetched again.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Turns a live stream's fetched status into track info fields and shows the dialog. It can be
     * called from the downloader callback, so it clears the pending fields at once and does all
     * dialog work in a runnable on the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String streamInfoText;
                    // A null info, from a failed fetch, and the shared empty instance, from a
                    // stream skipped by isNewBadHtml, both show only the episode title.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        streamInfoText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title goes two line breaks under the episode title:
                            // episode name, blank line, current song.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; current and unique listeners, peak,
                        // maximum and bitrate each follow on their own line.
                        streamInfoText = (info.status != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        streamInfoText += newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        streamInfoText += newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        streamInfoText += newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners);
                        streamInfoText += newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = streamInfoText;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the running service, the in-memory playlist and
     * the REPEAT_MODE preference, stored as the enum name; commit writes synchronously before
     * returning. A null or empty announcement, as the options menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences =
                getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((announcement != null) && (announcement.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(announcement);
                toast.show();
            }
        }
    }

    /**
     * A cache entry's file counts as present only when the service exists, the name is non-empty
     * and the resolved path exists on storage; the refresh task treats anything else as missing.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String fileName) {
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    // Hands the playlist to the audio service, keeping the current track when it is the same playlist.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // Callers assign the new list to the playlist field just before calling, so this
                // compares the service's copy with the list being installed; equal copies skip
                // straight to copying the playback state.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is busy with another playlist: it keeps that one and never
                        // receives the new list.
                        return;
                    }
                    // The service's own index is trusted while it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first by
                    // identity and then by URI.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the player's state into the list so the context menu, which reads
                // playlist.playbackState, matches what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Finds the time label lazily and caches it; does nothing on a layout without that label.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a fresh refresh pass. AsyncTask.execute runs tasks one at a time on a shared
     * background thread, so calls from the two service connections and the LOADED broadcast queue
     * behind each other rather than run together.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * Starts one track through the audio service: makes it current in the playlist, hands the
     * service this playlist, and sends the play action with the index, plus SEEK_TO when the cache
     * service has a position of 0 or more for its URI. Without a bound service only the current
     * index moves; recyclerView must already be set, as it is from onCreate on.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A negative position means nothing is remembered, so no seek is requested; 0
                // still seeks explicitly to the start.
                int position = audioCacheService.getPosition(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Forgets the cached title view so setStatusText looks it up again.
            trackTitleView = null;
            // The service was already started above; binding here only provides the reference once
            // the connection reports in.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Third step of setting a sound, reached once permissions are in place: checks storage,
     * playlist, index and item, then hands the item, the playlist's audio folder and the sound
     * type to SetRingtoneService, whose result comes back as a broadcast to SetRingtoneReceiver.
     * Each failed check ends in a long toast instead.
     */
    private void setRingtoneForTrack(int index, int type) {
        final boolean externalStorageMounted =
                isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to install, so all three sound types are refused
                    // for it.
                    if (item.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG).show();
                    } else if ((isPhoneAvailable() || (type != RingtoneManager.TYPE_RINGTONE))) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. A fresh
     * playlist shell with this screen's id, manual source, repeat off and the episode item class
     * goes into the manager's static slot first, and the manager is told to save after expanding.
     * The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.callara.Podcast38346.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast38346_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly in onCreate.
        builder.id = "Podcast38346/podcast_playlist_48";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38346_Episode";
        Playlist currentPlaylist = builder.build();
        Podcast38346_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38346_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38346_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38346_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38346_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38346_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the manager's static slot before starting the save, so the slot
     * is filled when the service begins.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.callara.Podcast38346.PlaylistManager.action.SAVE", null, this,
                        Podcast38346_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38346_playlist.json");
        Podcast38346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A device reporting no phone type counts as having no phone; a missing TelephonyManager is
     * treated as having one.
     */
    private boolean isPhoneAvailable() {
        boolean availability;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            availability = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        else {
            availability = true;
        }
        return availability;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the service holds a list that isSamePlaylist matches with this screen's; prev,
     * next and the audio receiver use it to decide whether player events concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 apps could write system settings without asking, so the check passes there.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Attaches or refreshes the list adapter after the playlist changes, restores the saved scroll
     * position, then, if playlist and audio service are both ready, consumes a pending autoplay or
     * refresh request. Returns at once when the list view is missing.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, episode-click listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast38346));
        }
        else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps its last cache until
                // onStop or a disconnect clears it.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts: it runs only when the player is stopped, or paused on
                // a different playlist. Paused on this playlist, the pause is kept and the request
                // is simply dropped.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request fires at most once.
                autoPlayTrack = -1;
            }
            else if (!refreshPending) {
                return;
            }
            else {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Shuffle mode given to every playlist built or loaded here; as written it is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the text for instance-state saving and shows it in the track title label, looking
     * the label up lazily; playTrack and onStop drop the cached label so the next call finds the
     * current one.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Scrolls to the listIndex that saveListState stored in this activity's private preferences,
     * or to the top when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is completely visible, with the
     * playlist's playback state name and current index. Called from onPause and before a refresh;
     * does nothing before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * With the refresh item present, expands its action view and clears the flag; otherwise the
     * flag stays true so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        refreshActionVisible = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionVisible = false;
        }
    }

    /**
     * Collapses the action view when present and always clears the deferred request, so a later
     * menu build does not reopen the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionVisible = false;
    }

    /**
     * Opens the detail screen for a tapped row: the playlist travels through the manager's static
     * slot rather than the intent, CLEAR_TOP reuses an existing detail screen on the back stack,
     * and the launch goes through AdLoader so an interstitial may come first. Negative indices are
     * ignored.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index >= 0) {

            Intent intent = new Intent(this, Podcast38346_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast38346_PlaylistManager.setCurrentPlaylist(
                    playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row; every entry uses its action code as group id and the
     * row index as item id. Entries beyond share depend on the cache service being bound; without
     * it only the header and share appear.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // This branch covers a remote episode that is not stored locally, so streaming and
                // downloading are the options; the other branch covers local or downloaded
                // episodes.
                if ((item != null) && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri)) {

                    if (downloadMenuEnabled) {
                        CacheItem.CacheState cacheState;
                        // Download is offered only when the entry is not queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while streaming.
                        // State NONE gives both download entries plus stream, while STREAMING
                        // gives plain download only.
                        boolean canDownload = (audioCacheService != null)
                                && ((cacheState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED)
                                && (cacheState != CacheItem.CacheState.DOWNLOADING)
                                && (cacheState != CacheItem.CacheState.DOWNLOADED)
                                && (cacheState != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_PLAY,
                                        index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD,
                                    index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = (audioCacheService != null)
                            && (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
                                index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Stream is hidden when the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                            && ((streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(CONTEXT_MENU_STREAM,
                                index, 0, R.string.audio_context_menu_stream);
                    }

                    // Playback entries apply only to the row that is the current index of the
                    // playlist the service holds.
                    boolean enabled = ((audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index);
                    if (enabled && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (enabled
                            && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null)
                                && (audioService.getCurrentPosition() > 0)) {
                            menu.add(CONTEXT_MENU_REWIND,
                                    index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For any other row, rewind appears when the cache service remembers a
                        // resume position past 0.
                        if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, index,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isPlayingThisPlaylist =
                            (audioService != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                    // Reads the state that syncPlaylistWithService copied into the playlist rather
                    // than asking the service.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is the one currently playing; paused and
                    // preparing rows still get it.
                    if (!isPlayingThisPlaylist || (playbackState != AudioService.PlaybackState.Playing)) {
                        menu.add(CONTEXT_MENU_PLAY, index, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlayingThisPlaylist) {
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_MENU_PAUSE, index, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, index, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(CONTEXT_MENU_REWIND, index,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCacheService.getPosition(item.uri) > 0) {
                            menu.add(CONTEXT_MENU_REWIND, index,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete applies only to episodes the cache reports as downloaded.
                    if ((item != null)
                            && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_MENU_DELETE, index, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

@Override protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
}

/**
 * Only the write-settings screen is handled here: the grant is read again, and if a sound request
 * is still pending it continues to the storage permission step; without the grant the pending
 * request is dropped.
 */
@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                final boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the repeat and shuffle indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service;
                // otherwise only the list's cursor moves and the rows are redrawn to show the new
                // current item, with nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                String message;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step
                // in a toast; with no playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
    }

/**
 * Dispatches a context-menu choice: the group id carries the action code set in
 * populateContextMenu and the item id the row index. Handled groups return true; an unknown group,
 * or an item id of -1, goes to the superclass.
 */
@Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            AudioItem selectedItem;
            int group = item.getGroupId();
            Intent intent = null;

            switch (group) {

                case CONTEXT_MENU_SET_RINGTONE: {
                    // Sound actions need both the write-settings grant and storage permission; the
                    // settings grant is sought first and its result path then continues to the
                    // storage request. Each action also requires its allowed flag, which starts
                    // false.
                    if (ringtoneAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SET_NOTIFICATION: {
                    if (notificationAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(CONTEXT_MENU_SET_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SET_ALARM: {
                    if (alarmAllowed) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            requestRingtonePermission(CONTEXT_MENU_SET_ALARM, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, itemId);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String message = buildShareText(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ResourceLookup.getName(this, defaultRingtoneType));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD_PLAY: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        boolean canDownload = (selectedItem != null) && selectedItem.isRemote();
                        if (canDownload) {
                            if (!selectedItem.type.isLiveStream()) {
                                // A new request code per download keeps this PendingIntent from
                                // matching one made for another track, which would keep that
                                // track's index and title.
                                int requestCode = IdGenerator.nextId();
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist,
                                        itemId, selectedItem.title, requestCode);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent starts it with AUTOPLAY true and the play
                                    // PendingIntent for autoplay.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri,
                                                false, true, pendingIntent);
                                    }
                                    else {
                                        intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.callara.extra.FROM_URI",
                                                selectedItem.uri);
                                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }

                                    String eventName = getEventName();
                                    String activityTitle = getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DOWNLOAD: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        boolean canDownload = (selectedItem != null) && selectedItem.isRemote();
                        if (canDownload) {
                            // Live streams cannot be downloaded, so the choice is ignored for
                            // them.
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false);
                                }
                                else {
                                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI",
                                            selectedItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    // Cancelling needs a bound cache service; there is no intent path for it.
                    if ((playlist != null) && (audioCacheService != null)) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STREAM:
                // Stream and play share one path; playTrack resumes from the cache service's saved
                // position when it has one.
                case CONTEXT_MENU_PLAY: {
                    playTrack(itemId);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_MENU_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only on the row that is current in the playlist the
                        // service holds, and mark the service active before sending the command.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_REWIND: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        boolean isPlayingThisPlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the playing row, rewind seeks the player to 0 and clears the saved
                        // position; for any other row only the saved position is cleared. Rows are
                        // redrawn when either happened.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setLevel(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        boolean canDelete = selectedItem != null;
                        if (canDelete) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(
                                        selectedItem.uri);
                            }
                            else {
                                intent = new Intent("com.callara.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI",
                                        selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_INFO: {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Only records the item; the fetch itself starts in onPrepareDialog
                            // when the progress dialog is shown.
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Pins the share item as an always-visible action when sharing is enabled, or removes it, and
     * keeps the refresh item only when needRefreshAction is set; a spinner requested before the
     * menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionVisible) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38346_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader
                .loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch still in flight so it does not post dialog work for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled, the shuffle entries among them, go on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before the list is rebuilt, so setupRecyclerAdapter
                // can restore it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // With an active track, shares the service's now-playing text, unless it is the
            // no-track text, followed by the current item's URI; otherwise shares buildShareText
            // of this playlist's current item; as a last resort, the listening_to string around
            // the default ringtone name. Now-playing text Live Show and URI u give the
            // listening_to sentence for Live Show, a space, then u.
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasActiveTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0)
                            && !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem info =
                            audioService.getCurrentItem();
                    if (info != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += info.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            ResourceLookup.getName(this, defaultRingtoneType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // Opens the current episode's detail screen only when the service is on this playlist
            // and it has a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                boolean found = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlayingThisPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && (index != -1)) {
                        found = true;
                        Intent intent = new Intent(this, Podcast38346_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast38346_PlaylistManager.setCurrentPlaylist(
                                playlist);
                        startActivity(intent);
                    }
                }
                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills managed dialogs on every show: the info dialog gets its five sections from the
     * trackInfo fields, and the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped until onCreateDialog has inflated the view and while the dialog is not
                // meant to show.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackTitle =
                                (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);
                        textView.setText(trackTitle);
                    }

                    // Every section follows one rule: heading, divider and text are visible only
                    // when the value is non-empty, and GONE otherwise so empty rows take no space.
                    View headingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View lineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has been laid out;
                            // scrolling before the text is measured would be clamped to the top.
                            // It is restored only when there is a description.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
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
            }
            // Starts the details fetch. Live streams use the downloader for stream status; other
            // items read tags through an asset task or a stream task. Results arrive through
            // listeners and are shown via the handler.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream recorded as failing last time is shown at once with empty
                        // details and no network call.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener listener =
                                    new Downloader.DownloadListener() {
                                        @Override
                                        public void onStreamInfo(StreamInfo streamInfo) {
                                            // A null result records the URI as failing but still
                                            // shows the dialog with the title.
                                            if (streamInfo == null) {
                                                lastBadHtml = item.uri;
                                            }
                                            showTrackInfo(item, streamInfo);
                                        }
                                        @Override
                                        public void onError(String url, int errorCode) {
                                            lastBadHtml = item.uri;
                                        }
                                    };
                            Downloader downloader = new Downloader(listener);
                            pendingTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener listener =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo info) {
                                        pendingTask = null;
                                        pendingItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                                    trackInfoTitle = item.title;
                                                    trackInfoShoutcast = "";
                                                    trackInfoArtist = (info != null) ? info.artist : "";
                                                    trackInfoAlbum = (info != null) ? info.album : "";
                                                    trackInfoYear = (info != null) ? info.year : "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(DIALOG_TRACK_INFO);
                                                }
                                            });
                                        }
                                    }
                                };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingTask = assetInfoTask;
                            try {
                                String assetPath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Asset items live under the playlist's folder when one is set:
                                // folder audio and URI ep1.mp3 give audio/ep1.mp3.
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                assetInfoTask.execute(getAssets().openFd(assetPath));
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The go-to-current-track entry is visible only when the service is on this playlist and it
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId = R.id.goto_current_track;
        MenuItem menuItem = menu.findItem(menuItemId);
        if (menuItem != null) {
            boolean isPlayingThisPlaylist =
                    (playlist != null) && (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean hasCurrent = isPlayingThisPlaylist && (playlist.getCurrentIndex() != -1);
            menuItem.setVisible(hasCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request made by requestRingtonePermission; the request code
     * tells which sound type to set. The pending fields are cleared after every result, granted or
     * not, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE: {
                // An empty result, as from an interrupted request, counts as refused.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } 
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On coming back from stopped, an expandable playlist is brought up to date by the manager's
     * stored status: EXPANDED starts another expansion, SAVED a load with a one-day age limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast38346_PlaylistManager.readStatus(
                    this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range, so the int product
                // widens to long without overflow.
                final long oneDayMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(oneDayMillis);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and status text under the keys onCreate reads
     * back. The dialog's scroll offset is read fresh from its ScrollView while the dialog is meant
     * to show, and pendingItem is saved only while a fetch is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshActionVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The audio service is only bound,
     * while the cache service is started and bound with BIND_IMPORTANT; if the cache service is
     * already bound, its cache files are reloaded instead. Each receiver is created only when its
     * field is null, matching onStop, which unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds.
            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound) {
            if (audioCacheService != null) {
                // Same two cache files the connection callback loads: the shared one and this
                // screen's own.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadCache("Podcast38346_cache.dat");

            }
        }
        if (audioCacheServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver =
                    new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38346.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases in a fixed order: saves an expandable playlist unless a save is already running,
     * cancels the refresh task, unbinds the audio service, detaches the cache from the adapter,
     * saves the cache and unbinds, then unregisters every receiver and forgets cached views.
     * Detaching first means no row is drawn from a service that is being unbound.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast38346_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }
        AudioCacheService.saveCache(this,
                audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears the deferred request so a later menu build does not
        // reopen it.
        hideRefreshAction();
    }

@Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
    // -1 means no color was extracted, so the previous toolbar color is kept.
    if (bodyColor != -1) {
      toolbarColor = bodyColor;
    }
  }

@Override protected String getActivityTypeForAnalytics() {return "Podcast"; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * On connect, the service receives this playlist if it has none or an empty one, or the
     * activity adopts the service's own instance when both are the same playlist, so index and
     * state are shared; a service on another playlist is left alone. A cache refresh follows, then
     * any pending autoplay or refresh starts, and the menu is rebuilt so go-to-current-track is
     * evaluated again.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

       @Override
       public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service, read here to obtain the service itself.
            audioService = (AudioService) localBinder.serviceReference.get();
            audioBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                startCacheRefresh();

                // Autoplay takes precedence over a pending refresh and clears both requests; here
                // no check on the player's stopped or paused state is made, unlike
                // setupRecyclerAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the service field keeps its last value until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connect, loads the shared and the podcast-specific cache files, marks the player active
     * when it holds this playlist, gives the adapter the service and starts a refresh. On
     * disconnect the snapshot and the adapter's cache are cleared so rows stop reading cache
     * state.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder localBinder = (ServiceBinder) binder;
            audioCacheService =
                    (AudioCacheService) localBinder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast38346_cache.dat");
            if ((audioService != null) && (playlist != null)) {
                boolean isPlayingThisPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (isPlayingThisPlaylist) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;

            cacheSnapshot = null;
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    /**
     * Setup runs in a needed order: the broadcast manager before onStart uses it, the RecyclerView
     * and layout manager before any adapter work, then saved state, then the playlist. When
     * restoring, gettingTrackInfo is true if the info dialog was showing or a fetch was pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38346_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager =
                new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultRingtoneType == -1) {
            defaultRingtoneType = ResourceLookup.getId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshActionVisible =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay an autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable list is requested from it and
        // arrives later by broadcast, while a fixed list is built from the resource arrays and
        // shown at once. When a load is running, its result will arrive by broadcast, so only the
        // flags and the spinner are set up.
        if (!Podcast38346_PlaylistManager.isBusyLoading(
                this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38346_track_types, R.array.Podcast38346_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored info dialog or pending fetch gets an age limit of 0 instead of one
                // day, 86,400,000 ms.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38346/podcast_playlist_48";
                builder = builder.addTracks(
                        this,
                        R.array.Podcast38346_track_files,
                        R.array.Podcast38346_track_titles,
                        R.array.Podcast38346_track_descriptions,
                        R.array.Podcast38346_track_types
                );
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38346_Episode";
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        }
        else {
            // After recreation during a load, the flags restored from saved state are kept; on a
            // fresh start they are computed from the resource arrays.
            if ((savedInstanceState == null)) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast38346_track_types, R.array.Podcast38346_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast38346_PlaylistManager.isExpanding(
                    this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      Display display =
          ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        lastRotation = display.getRotation();
      }
    }

/**
 * Creates each managed dialog once per id; onPrepareDialog fills it on every show, and
 * removeDialog discards it so the next show builds it again.
 */
@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its rows
                // and ScrollView.
                trackInfoView =
                        LayoutInflater.from(this).
                                inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and forgets the
                                // item; removeDialog makes the next request create a fresh
                                // progress dialog.
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Receives playlist manager results: a loaded or expanded list replaces the field, is synced
     * with the service and shown; a missing saved list triggers expansion from resources; an
     * ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: true when the service holds no playlist
                // or the same one as the old field, and then the service is given the new list
                // after syncing.
                boolean isPlaying =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on every load rather than taken from the stored
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Podcast38346_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupRecyclerAdapter();
                    // A loaded list is written back at once; an expanded one is not, since
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();

                }
            }
            else if ("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();

            }
            else if ("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean isPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Podcast38346_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    setupRecyclerAdapter();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.callara.Podcast38346.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.callara.Podcast38346.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status =
                        intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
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
     * Turns cache service events into UI updates: status changes and a reload of this screen's
     * cache redraw the rows, while the deletion of a file in this playlist and any error message
     * show a toast.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from =
                        intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)
                        && (playlist != null)) {
                    playlist.indexOfUri(from);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (playlist != null)) {
                    int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast38346.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen loads trigger a refresh and redraw;
                    // other files are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast38346_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast38346.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

  public class SetRingtoneReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Ignores every player event unless the service is on this playlist; state changes redraw the
   * rows, position updates move the seek bar and time label when the bar exists, and an error
   * message replaces the status text.
   */
  public class AudioServiceReceiver
      extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

        if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
          intent.getStringExtra("com.callara.extra.STATE");
          intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
          final RecyclerView.Adapter adapter =
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition =
                intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
          }
        }
        else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        }
        else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

        }
        else if ("com.callara.broadcast.ERROR".equals(action)) {
          String message =
              intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
          if (message != null) {
            setStatusText(message);
          }
        }
    }
  }

    // Reconciles cache entries with the files on storage and the current playback state.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {}

        /**
         * Reconciles every item of one playlist snapshot on the background thread, stopping early
         * when cancelled, and reports whether anything changed. With a player present, stale
         * PLAYING or STREAMING marks are reset and the current track's state is copied from the
         * player; without one, only file presence is checked.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The field is read once into a local so this pass checks and walks one list, even if a
            // broadcast swaps the playlist while the task runs.
            Playlist currentPlaylist = playlist;
            AudioCacheService audioCacheService = Podcast38346.this.audioCacheService;
            AudioService audioService = Podcast38346.this.audioService;
            if ((currentPlaylist != null) && (audioCacheService != null)) {

                boolean isExternalStorageMounted =
                        StorageUtils.isExternalStorageAvailable();
                boolean allowDownload =
                        StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist =
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, comparisons use AudioItem.empty()
                    // instead of that playlist's current item.
                    AudioItem audioInfo =
                            isPlayingThisPlaylist ? audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int length = currentPlaylist.size();
                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentTrack = item.isSameAs(audioInfo);
                            if (audioCacheService.containsEntry(uriString)) {
                                CacheItem cacheItem =
                                        audioCacheService.getItem(uriString);
                                // A downloaded flag is dropped when storage is unmounted or the
                                // file is gone; an entry marked downloaded whose file was removed
                                // loses the flag and its row is redrawn.
                                if (cacheItem.downloaded) {
                                    boolean deleteEntry =
                                            !(isExternalStorageMounted
                                                    && isCachedFileAvailable(audioCacheService, cacheItem.fileName));
                                    if (deleteEntry) {
                                        audioCacheService.setFlag(uriString,
                                                false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean deleteEntry =
                                            !(isExternalStorageMounted
                                                    && isCachedFileAvailable(audioCacheService, cacheItem.fileName));
                                    if (deleteEntry) {
                                        audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        audioCacheService.setFlag(uriString,
                                                true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries restart their download when downloads are
                                // allowed, and only for remote items that are not live streams.
                                if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    boolean queueDownload =
                                            item.isRemote() && !item.type.isLiveStream();
                                    if (queueDownload) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the player: STREAMING while
                            // playing from the network, PLAYING otherwise, PAUSED when paused; any
                            // other player state leaves the entry unchanged.
                            if (isPlayingThisPlaylist
                                    && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                audioCacheService.setStatus(uriString, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int length = currentPlaylist.size();
                    for (int i = 0;(i < length) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (audioCacheService.containsEntry(uriString)) {
                                CacheItem cacheItem =
                                        audioCacheService.getItem(uriString);
                                if (cacheItem.downloaded) {
                                    boolean deleteEntry =
                                            !(isExternalStorageMounted
                                                    && isCachedFileAvailable(audioCacheService, cacheItem.fileName));
                                    if (deleteEntry) {
                                        audioCacheService.setFlag(uriString,
                                                false);
                                    }
                                    else {
                                    // Entries that need no change skip the changed flag, so an
                                    // untouched cache causes no redraw.
                                    continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean deleteEntry =
                                            !(isExternalStorageMounted
                                                    && isCachedFileAvailable(audioCacheService, cacheItem.fileName));
                                    if (deleteEntry) {
                                        audioCacheService.setStatus(uriString,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        audioCacheService.setFlag(uriString,
                                                true);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the rows only when a pass changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
