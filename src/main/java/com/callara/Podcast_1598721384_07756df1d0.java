/*
 * Shows a podcast's episode list in a RecyclerView, plays episodes through a bound AudioService
 * and manages downloads through a bound AudioCacheService. The playlist is either built straight
 * from four resource arrays or, when it is expandable, produced by a playlist manager service that
 * loads, expands and saves a JSON file and reports back by local broadcast. onStart binds both
 * services and registers four local receivers, and onStop saves, cancels the cache sync task,
 * unbinds and unregisters, so the service and receiver fields are only reliably set between those
 * two calls. CacheSyncTask reconciles cache entries with files on disk and with the player's
 * current track, while the row context menu, the options menu and onClick send play, pause, stop,
 * download, rewind and share commands. Track info is fetched by background tasks whose results are
 * posted to the main-thread handler and shown in managed dialogs.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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
 * Hosts the episode list and its controls; it is the click listener for the player buttons and
 * receives row taps and context-menu requests from PlaylistAdapter, which it creates with itself
 * as both listeners.
 */
public class Podcast_1598721384_07756df1d0 extends AndromoActivity
                              implements  View.OnClickListener,
                                          PlaylistAdapter.EpisodeClickListener,
                                          PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance because it is static; it is only consulted by isParentReachable
     * with the "material" key.
     */
    private static NavigationHelper activityHelper = new NavigationHelper();
    /**
     * -1 means not yet resolved; onCreate fills it once from ResourceLookup.getId, and the share
     * paths pass it to ResourceLookup.getName for the fallback text when no track description is
     * available.
     */
    int storageId = -1;

    /**
     * Last text written to the track title view, kept so onSaveInstanceState can persist it and
     * onCreate can put it back after recreation.
     */
    private String statusText;
    /**
     * Holds the request code of a ringtone, notification or alarm request while permission dialogs
     * or the system settings screen are open; -1 means nothing is pending, and every cancel,
     * denial or completion resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this receives the list position from onContextItemSelected and is later
     * passed to setAsRingtone as the track index; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart; the intents built
     * here pass player type 2 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick successive announcements replace the text of a
     * single toast instead of queueing several.
     */
    private Toast toast = null;
    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;
    /**
     * Filled from the binder in audioConnection and cleared in onDestroy; most commands check it
     * for null because clicks can arrive before the service connects.
     */
    private AudioService audioService;
    /**
     * True from the audio connection callback until onStop unbinds or the service disconnects;
     * onStart and playTrack use it to avoid binding twice.
     */
    private boolean audioBound = false;
    /**
     * Set when a bind is requested so onStart does not issue a second bind while the first
     * connection is still pending; onStop resets it.
     */
    private boolean audioBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm context actions; when a flag is
     * false the matching action does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Controls both the Share entry added to every row menu and whether the Share context action
     * runs.
     */
    private boolean shareEnabled = true;
    /**
     * Chooses in onCreateOptionsMenu between pinning the share item to the action bar and removing
     * it.
     */
    private boolean showShareItem = true;
    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    protected RecyclerView trackList;
    /**
     * The refresh menu item whose action view is expanded while a playlist expansion runs; null
     * before the menu is created, when refresh is not offered, or is simply unset.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh started before the menu existed, so onCreateOptionsMenu must expand the
     * action view once the item is available; also saved across recreation.
     */
    private boolean refreshActive;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needsRefresh;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * onStop saves only in that case and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Created during construction on the main thread, so runnables posted from background task
     * callbacks run on the UI thread where dialogs can be touched.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * cleared after its first use so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first track to be played once both the playlist and the audio service are
     * available; onCreate resets it to false.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;
    private CacheSnapshot cacheList;
    protected LinearLayoutManager layoutManager;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, marking a
     * configuration-driven recreation.
     */
    private boolean configChanging;
    /**
     * Keeps the last real swatch reported by onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {

        // With no playlist or a position outside it, the menu stays empty without even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            // A null item at a valid index falls back to the generic context menu title.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service (before cacheConnection connects or after onStop) no
        // playback or download entries are offered, only Share.
        if (audioCacheService != null) {
            // Remote, non-local items whose file is not in the cache take this branch; local files
            // and downloaded episodes go to the playback branch below.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                if (downloadOptionsEnabled) {
                    CacheItem.CacheState status = audioCacheService.getStatus(item.uri);
                    // Download is offered only when the cache is not already handling or holding
                    // the file; for example QUEUED, DOWNLOADING, DOWNLOADED or PLAYING hide it,
                    // while NONE or STOPPED show it.
                    boolean canDownload = status != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;

                    if (canDownload) {
                        // Download-and-play is left out while the item is streaming, but the plain
                        // Download entry is still added.
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(CONTEXT_MENU_DOWNLOAD,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while a download for this uri is in progress.
                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.uri);
                // Stream is hidden while the item already streams, downloads, is downloaded or
                // plays; for example a PAUSED or STOPPED item shows it.
                boolean canStream = streamStatus != CacheItem.CacheState.STREAMING
                        && streamStatus != CacheItem.CacheState.DOWNLOADING
                        && streamStatus != CacheItem.CacheState.DOWNLOADED
                        && streamStatus != CacheItem.CacheState.PLAYING;

                if (canStream) {
                    menu.add(CONTEXT_MENU_STREAM,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stream);
                }

                // same means the service's playlist is this activity's list; active further
                // requires that this row is that list's current index.
                boolean same = (audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()));

                boolean active = (same && playlist.isCurrentIndex(position));

                // In this branch the service's own state decides Pause, whereas the playback
                // branch below reads playlist.playbackState.
                if (active && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_PAUSE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause);
                }

                // Stop is offered for the active row when it is playing or paused, and Rewind only
                // when the service reports a position past zero.
                if (active && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // Playback branch for local or downloaded items; active again means this row is
                // the current track of the list the service is playing.
                boolean active = (audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));

                // playbackState is copied from the service by syncServicePlaylist, so it reflects
                // the service as of the last playlist sync.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this row is the current one and already playing; for a
                // paused current row Play and Stop are shown but Pause is not.
                if (!active || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_PLAY,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_play);
                }

                // Pause also covers Preparing, so a track that is still loading can be paused.
                if (active && (state == AudioService.PlaybackState.Playing
                        || state == AudioService.PlaybackState.Preparing)) {
                    menu.add(CONTEXT_MENU_PAUSE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause);
                }

                // Stop is offered for the active row in any state except Stopped.
                if (active && state != AudioService.PlaybackState.Stopped) {
                    menu.add(CONTEXT_MENU_STOP,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop);
                }

                // Same rewind rule as the download branch: the live service position for the
                // active row, the cache's stored position for any other row.
                if (active) {
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(CONTEXT_MENU_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getPosition(item.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for an episode whose file the cache reports as
                // downloaded.
                if (item != null && audioCacheService.isDownloaded(item.uri)) {
                    menu.add(CONTEXT_MENU_DELETE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added whenever sharing is enabled, independent of the cache service and item
        // state.
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The most recent cache sync task; each new sync replaces the reference, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics, taken from this activity's title string.
        return getString(R.string.Podcast_1598721384_07756df1d0_activity_title);
    }

    @Override
    protected  String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wraps playIntent in a service PendingIntent for download-and-play; callers pass a fresh
     * IdGenerator id as the request code, so each call produces its own PendingIntent rather than
     * reusing an earlier one.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        Intent intent = playIntent(context, playlist, trackIndex, title);
        PendingIntent pi = PendingIntent.getService(context, id, intent, 0);
        return pi;
    }

    /**
     * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
     * id when there is a playlist, the manager's action prefix, an optional title and a
     * PendingIntent that makes the manager load the playlist JSON, so the service can rebuild the
     * playlist from the file.
     */
    private static Intent playIntent(Context context,
                                Playlist playlist,
                                int trackIndex,
                                String title) {

        Intent intent = new Intent("com.callara.audio.action.PLAY",
                null, context, AudioService.class);

        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1598721384_07756df1d0_PlaylistManager.getActionPrefix());

        // The title extra is added only when it is non-null and non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent mgrIntent = Podcast_1598721384_07756df1d0_PlaylistManager.buildLoadIntent(context,
                "Podcast_1598721384_07756df1d0_playlist.json");

        // A new request code keeps this nested load PendingIntent distinct from those created by
        // earlier calls.
        int reqCode = IdGenerator.nextId();
        PendingIntent pi = PendingIntent.getService(context, reqCode, mgrIntent, 0);

        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pi);

        return intent;
    }

    /**
     * Builds the "listening to" text for sharing: title, then album, artist and formatted year in
     * parentheses, then the uri. For example title "Ep 1", artist "Ann", no album or year, uri
     * "ep1.mp3" gives listening_to("Ep 1 (Ann) ep1.mp3"); a null item gives listening_to("").
     */
    private String describeTrack(AudioItem item) {
        String info = "";

        if (item != null) {
            info = item.title;

            // An empty or null title falls back to the uri alone, and when the uri is also empty
            // the text becomes "" with no metadata.
            if (info == null || info.length() <= 0) {
                info = item.uri;
                if (info != null && info.length() > 0) {
                    info = item.uri;
                } else {
                    info = "";
                }
            } else {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // The parenthesised part is built only from the pieces that are present, album
                // first, separated by ", "; with none present no parentheses are added.
                if (hasAlbum || hasArtist || hasYear) {
                    info += " (";

                    if (hasAlbum) {
                        info += trackAlbum;
                        if (hasArtist) {
                            info += ", " + trackArtist;
                        }
                        if (hasYear) {
                            // Years are parsed through DateParser and rendered by DateUtils with
                            // LLINFO_YEAR_FLAGS, so the text follows the device locale.
                            Date date = DateParser.parse(trackYear);
                            info += ", " + DateUtils.formatDateTime(this, date.getTime(), LLINFO_YEAR_FLAGS);
                        }
                    } else if (hasArtist) {
                        info += trackArtist;
                        if (hasYear) {
                            Date date = DateParser.parse(trackYear);
                            info += ", " + DateUtils.formatDateTime(this, date.getTime(), LLINFO_YEAR_FLAGS);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(trackYear);
                        info += DateUtils.formatDateTime(this, date.getTime(), LLINFO_YEAR_FLAGS);
                    }

                    info += ")";
                }

                // The uri is separated from the title part by a single space.
                if (info.length() > 0) {
                    info += " ";
                }

                info += item.uri;
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Stores the request in the pending fields before anything else so the dialog listeners and
     * onRequestPermissionsResult can finish it later. With storage permission already granted it
     * sets the sound at once; otherwise it either shows the rationale dialog first or asks the
     * system directly, and the result arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String whyNeeded = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode, set at the top of this method,
                                        // because the listener runs later when the user taps OK.
                                        ActivityCompat.requestPermissions(Podcast_1598721384_07756df1d0.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    // Cancel and any other button drop the pending request so a
                                    // later permission result does nothing with it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing with back or outside the dialog clears the pending request in the
                // same way as Cancel.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };

                showConfirmDialog(whyNeeded, clickListener, cancelListener);
            } else {
                // When no rationale is needed the system prompt is shown directly; its answer is
                // handled in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {

            // Permission already granted: the request code selects the RingtoneManager type and
            // ringtoneType carries the track index; for example PERMISSION_REQUEST_FOR_ALARM with
            // index 3 sets track 3 as the alarm sound.
            switch (requestCode) {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM:
                    setAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request finished synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the manager service to load the saved playlist JSON, passing the caller's maximum age
     * in milliseconds (0 from onCreate while track info is involved, a day otherwise); the result
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent(
                "com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.action.LOAD",
                null, this, Podcast_1598721384_07756df1d0_PlaylistManager.class);

        loadIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast_1598721384_07756df1d0_playlist.json");

        loadIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(loadIntent);
    }

    /**
     * Delivers stream metadata to the track info dialog: task references are cleared at once, then
     * the dialog fields are filled and the dialog shown on the main thread through the handler,
     * because this can be called from a download listener.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed before the info dialog is shown so both are
                    // not on screen together.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String infoString = "";

                    // info is compared by identity with StreamInfo.empty(), which is passed when
                    // no fetch was made or possible; only real info fills the listener and bitrate
                    // lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String EOL = System.getProperty("line.separator");

                        // A non-empty song title from the stream is appended below the item title
                        // after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + EOL + EOL + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status counts as online, zero as offline.
                        infoString += getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        infoString += EOL;

                        infoString += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        infoString += EOL;

                        infoString += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        infoString += EOL;

                        infoString += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        infoString += EOL;

                        infoString += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    // Left as "" when there is no stream info, which makes onPrepareDialog hide
                    // that section.
                    trackShoutcast = infoString;

                    // Stream metadata carries no artist, album or year, so those fields are
                    // cleared to keep values from an earlier dialog out of this one.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Scroll resets to the top for a freshly fetched dialog, unlike a restored
                    // one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel dialog; one click listener serves both buttons and must switch on the
     * button id, and the cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when html is non-null and differs from the last uri whose stream fetch failed with -3
     * or -1; used to avoid fetching again from a stream that just failed.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The track info fields hold what TRACK_INFO_DIALOG displays; they are written before
     * showDialog and saved in onSaveInstanceState so the dialog can be refilled after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog works, and when
     * restored in onCreate it makes the playlist load with a maximum age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, cancelled by cancelling the progress dialog and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's views.
     */
    private View trackInfoView;
    /**
     * Uri of the last stream that failed with -3 or -1; volatile so a value written by the
     * download listener is visible to other threads that read it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Same pattern as the audio service flags: bound after the cache connection arrives, binding
     * while a bind is pending, both reset in onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * Each receiver field is null whenever that receiver is unregistered; onStart registers only
     * null ones and onStop nulls them again.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Records the text in statusText so it survives recreation, then writes it to the title view,
     * looking the view up lazily because playTrack and onStop drop the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Android M+ path when the app may not yet write system settings: after a confirm dialog it
     * opens the system write-settings screen for this package, and onActivityResult continues with
     * the storage step using the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String whyNeeded = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, PERMISSION_REQUEST_FOR_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

        showConfirmDialog(whyNeeded, clickListener, cancelListener);
    }

    /**
     * Marks the index as current in the playlist first, so the list shows the choice even when no
     * service is bound, then returns early if the adapter has no item there or the service is
     * missing. Otherwise it hands the playlist to the service and sends PLAY with the index plus
     * any resume position stored by the cache.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        // Without an audio service nothing plays; only the playlist's current index changed.
        if (trackItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

        intent.putExtra("com.callara.extra.TRACK_INDEX", index);

        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(trackItem.uri);
            // A stored position of 0 or more is sent as SEEK_TO; for example 42000 resumes there
            // and 0 after a rewind starts from the top, while a negative value sends no seek.
            if (position >= 0) {
                intent.putExtra("com.callara.extra.SEEK_TO", position);
            }
        }

        startService(intent);

        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // Binds with the same intent when not yet bound, so the activity can talk to the service
        // it just started.
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks in order external storage, playlist, a valid index, not a live stream and, for
     * ringtones only, telephony support; each failed check shows a long toast and stops. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem trackItem = null;

            if (playlist.isValidIndex(trackIndex)) {
                trackItem = playlist.getItem(trackIndex);
            }

            if (trackItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (trackItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            boolean hasPhoneService = hasPhoneService();
            // Only TYPE_RINGTONE needs a phone; notification and alarm sounds can still be set on
            // devices without telephony.
            if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);

            // The result of setting the sound is reported by the service's RINGTONE_SET or ERROR
            // broadcast.
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static String eventName() {
        // Evaluates to "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int variety) {
        // -1 means no swatch was extracted, so the previous toolbar colour is kept.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }


    /**
     * Audio service connection. On connect it takes the service from the binder, then reconciles
     * playlists: an empty or missing service playlist receives this one, an identical one is
     * adopted so the current index and state match what is playing, and a different list is left
     * alone. It then starts a cache sync and plays any pending auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; the result is checked for
            // null below before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // Adopting the service's instance keeps this activity and the service sharing
                    // one playlist object, and the adapter gets it so rows show the live current
                    // track.
                    playlist = newPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // A new sync runs on every connect to refresh row states against what the service
                // now reports.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit auto-play index wins over pendingAutoPlay, which plays the first
                // track; both are consumed here so refreshTrackList does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track item can become visible now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Cache service connection: selects the cache files, reactivates the audio service when it
     * plays this list, gives the adapter the cache so rows show download state, and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The LOADED broadcast for either of these file names triggers another sync in
            // AudioCacheServiceReceiver once the data is in.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1598721384_07756df1d0_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            cacheList = null;

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1598721384_07756df1d0_Episode.class);
        // CLEAR_TOP brings back an existing Episode screen above this one instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EPISODE_DETAIL_TRACK_INDEX, position);
        Podcast_1598721384_07756df1d0_PlaylistManager.setCurrentPlaylist(playlist);

        ActivityLauncher launcher = new ActivityLauncher(this, intent);
        AdLoader.showInterstitial(this, launcher);
    }

    // toggles the current time label on each tick
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the current-time label; it posts
     * itself again only while the service is playing, so it stops on pause, stop or when the seek
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the bar gets -1 and the label shows
                // "0:00" instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        String value = TimeFormatter.formatTime(position);
                        currentTimeView.setText(value);
                    }
                } else {
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // PROGRESSBAR_POLL_INTERVAL_MS is 1000, so the label updates once per second
                    // during playback.
                    seekBar.postDelayed(progressUpdater, PROGRESSBAR_POLL_INTERVAL_MS);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1598721384_07756df1d0_activity_title);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when row content changes.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (storageId == -1) {
            storageId = ResourceLookup.getId(this);
        }

        // On recreation the track info fields and refresh flags come back from the bundle.
        boolean restoringInstance = (state != null);
        boolean gettingInfo = false;
        if (restoringInstance) {
            showingTrackInfo = state.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastBadHtml = state.getString(KEY_LAST_BAD_HTML);

            gettingTrackItem = (AudioItem) state.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved in-flight item marks that track info was being fetched, which later forces a
            // load with maximum age 0.
            if (gettingTrackItem != null) {
                gettingInfo = true;
            }

            trackTitle = state.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = state.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = state.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = state.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = state.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = state.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);


            statusText = state.getString(KEY_STATUS_TEXT);
            // Only a saved non-null status is reapplied, so a fresh launch keeps the layout's
            // text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshActive = state.getBoolean(KEY_REFRESH_ACTIVE);
            needsRefresh = state.getBoolean(KEY_NEEDS_REFRESH);
            playlistExpandable = state.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, never on recreation, so rotating the screen does not start
        // the auto-play track again.
        if (intent != null && state == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is off at creation; only the intent's explicit index can
        // trigger playback.
        pendingAutoPlay = false;

        // When the manager is idle a new load or build starts; when it is already loading or
        // expanding, its broadcast will deliver the playlist once onStart registers the receiver.
        if (!Podcast_1598721384_07756df1d0_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1598721384_07756df1d0_track_types,
                    R.array.Podcast_1598721384_07756df1d0_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Maximum age 0 while track info is shown or being fetched, otherwise a day
                // (DateUtils.DAY_IN_MILLIS, 86400000 ms).
                long age = (showingTrackInfo || gettingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The same id is built in expandPlaylist, so both paths produce playlists with one
                // id.
                builder.id = "Podcast_1598721384_07756df1d0" + "/" + "podcast_playlist" + "_" + 10;

                builder = builder.addTracks(this,
                        R.array.Podcast_1598721384_07756df1d0_track_files,
                        R.array.Podcast_1598721384_07756df1d0_track_titles,
                        R.array.Podcast_1598721384_07756df1d0_track_descriptions,
                        R.array.Podcast_1598721384_07756df1d0_track_types);


                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = Podcast_1598721384_07756df1d0_Episode.class.getName();

                playlist = builder.build();
                // A directly built playlist is shown at once; expandable ones appear when the
                // manager's broadcast arrives.
                refreshTrackList();
            }
        } else {
            // On a fresh launch with the manager busy, expandability is still recorded so onStop,
            // onRestart and the refresh item behave correctly.
            if (!restoringInstance) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast_1598721384_07756df1d0_track_types,
                                R.array.Podcast_1598721384_07756df1d0_track_files);
                needsRefresh = playlistExpandable;
            }

            // While the manager expands, the refresh action shows progress, or remembers to once
            // the menu exists.
            if (Podcast_1598721384_07756df1d0_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout audioAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, audioAdContainer);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * True only when the service is known and its playlist is this activity's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Collapses the refresh item's action view, ending its progress display, and clears the
     * deferred flag.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActive = false;
    }


    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshActive so
     * onCreateOptionsMenu expands it later.
     */
    private void updateRefreshAction() {
        boolean needsUpdate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsUpdate = false;
        }
        refreshActive = needsUpdate;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M no runtime write-settings grant exists, so this is true there.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    private static final String EPISODE_DETAIL_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Bundle keys for onSaveInstanceState; the string values are what identify the saved entries.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_REFRESH_ACTIVE = "StartProgressWhenActionReady";
    private static final String KEY_NEEDS_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context menu group ids read back in onContextItemSelected; each must be distinct from the
     * others in this set.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Runtime permission request codes 1 to 3 share values with the context menu groups but are
     * only compared in the permission callbacks; 50 marks the write-settings screen in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    private static final int PERMISSION_REQUEST_FOR_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Named preferences holding the repeat mode; the list position keys below go to
     * getPreferences, which is private to this activity.
     */
    private static final String SHARED_PREFS = "com.callara.SoundBoardActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SAVED_LIST_POSITION = "listIndex";
    private static final String KEY_SAVED_PLAYER_STATE = "playerState";
    private static final String KEY_SAVED_CURRENT_TRACK = "currentTrack";

    private static final long PROGRESSBAR_POLL_INTERVAL_MS = 1000L;
    /**
     * Year text uses the abbreviated date form.
     */
    private static final int LLINFO_YEAR_FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

    /**
     * Gates the Download and Download-and-play entries in populateContextMenu.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Background reconciliation of the cache with reality for every playlist item: clears or sets
     * the downloaded flag by checking the file on disk, restarts queued downloads, marks stale
     * PLAYING or STREAMING entries as STOPPED and mirrors the service's state onto the current
     * item. It returns true when anything changed so onPostExecute refreshes the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // Read once, as the UI thread replaces or (onStop) nulls these fields while this runs.
            final Playlist playlist = Podcast_1598721384_07756df1d0.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1598721384_07756df1d0.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // allowDownload requires external storage; without it every downloaded flag is
                // cleared below. allowStream comes from StorageUtils.isDownloadAllowed and gates
                // restarting queued downloads.
                boolean allowDownload = StorageUtils.isExternalStorageAvailable();
                boolean allowStream = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another list, current is the empty item and the same
                    // flag keeps every row from being treated as current.
                    AudioItem current = same ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Checked every item because onStop cancels the task and the fields it
                        // read may be gone.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        if (audioCacheService.containsEntry(itemUrl)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemUrl);
                            // The downloaded flag is cleared when storage is unavailable or the
                            // file no longer exists, for example after the file was removed
                            // outside the app.
                            if (cacheItem.downloaded) {
                                if (!(allowDownload && isCachedFile(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setFlag(itemUrl, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowDownload && isCachedFile(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlag(itemUrl, true);
                                } else {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }

                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote downloads that are not live streams are restarted when
                            // downloads are allowed.
                            if (allowStream && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!same || !isCurrent) {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; in any other state its entry is left as it
                        // is.
                        if (same && isCurrent) {
                            CacheItem.CacheState newState;

                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                            } else if (audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            audioCacheService.setStatus(itemUrl, newState);
                            result = true;

                        }
                    }

                } else {
                    // No audio service: only the downloaded-flag reconciliation runs, and continue
                    // skips setting result for entries that did not change.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;

                        if (audioCacheService.containsEntry(itemUrl)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemUrl);

                            if (cacheItem.downloaded) {

                                if (allowDownload && isCachedFile(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }

                                audioCacheService.setFlag(itemUrl, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (allowDownload && isCachedFile(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlag(itemUrl, true);
                                } else {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            result = true;
                        }
                    }
                }

            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The rows are redrawn only for a task that was not cancelled and actually changed
            // something.
            if (!isCancelled() && result.booleanValue()) {
                if (trackList != null) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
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

    /**
     * Resolves a cache-relative file name through the service and checks that the file exists; a
     * null service or empty name counts as not cached.
     */
    private boolean isCachedFile(AudioCacheService audioCacheService, String path) {
        boolean result = false;

        if (audioCacheService != null && !TextUtils.isEmpty(path)) {
            File file = new File(audioCacheService.getFilePath(path));
            result = file.exists();
        }

        return result;
    }

    // hands the given playlist to the audio service, keeping its current track if it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A missing service or null playlist makes this do nothing.
        if (audioService != null && newPlaylist != null) {
            Playlist t = audioService.getPlaylist();
            if (t != null) {
                // When the service's list equals this activity's current playlist no index
                // remapping is done; only the playback state is copied.
                if (!t.isEqualTo((Object) playlist)) {
                    if (!t.isSamePlaylist(newPlaylist)) {
                        // The service plays a different playlist, so nothing is handed over.
                        return;
                    }

                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first by equality and
                    // then by uri. For example a stale index with the current episode now at
                    // position 4 gives index 4.
                    int trackIndex = t.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(t.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 is not valid, so the new list keeps its own current index
                    // when the track is not found.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The copied state lets populateContextMenu read Playing, Paused or Stopped from
                // the playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Runs also when the service had no playlist, which then receives this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist carrying the id and
     * modes, then sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING so
     * the manager builds, saves and announces PLAYLIST_EXPANDED; the refresh action shows progress
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1598721384_07756df1d0_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast_1598721384_07756df1d0" + "/" + "podcast_playlist" + "_" + 10;

        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = Podcast_1598721384_07756df1d0_Episode.class.getName();

        // The manager reads this seed through getCurrentPlaylist; PLAYLIST_EXPANDED later reads
        // the result through the same static slot.
        Podcast_1598721384_07756df1d0_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1598721384_07756df1d0_track_files);

        expandIntent.putExtra(
                "com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1598721384_07756df1d0_track_titles);

        expandIntent.putExtra(
                "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1598721384_07756df1d0_track_descriptions);

        expandIntent.putExtra(
                "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1598721384_07756df1d0_track_types);

        expandIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast_1598721384_07756df1d0_playlist.json");

        expandIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call with this activity as both listeners, later calls just
     * swap in the playlist and cache service. It then restores the scroll position and consumes
     * auto-play only when the service is stopped or paused on another list, so it never interrupts
     * current playback.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1598721384_07756df1d0);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                // A null cache service is not pushed, so the adapter keeps whatever source it had.
                if (audioCacheService != null) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example with autoPlayTrack 2 and the service paused on this same list,
                // nothing plays, but autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (currentShuffleMode == null) {
            if (playlist != null) {
                currentShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffleMode = audioService.getShuffleMode();
            } else {
                currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentShuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the position saved by saveListPosition, defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_SAVED_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_SAVED_LIST_POSITION, index);

                    if (playlist != null) {
                        editor.putString(KEY_SAVED_PLAYER_STATE,
                                playlist.playbackState.name());

                        editor.putInt(KEY_SAVED_CURRENT_TRACK, playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists its name under KEY_REPEAT_MODE,
     * and shows announce in the reused toast unless it is null or empty, as it is for the options
     * menu path.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announce) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (announce != null && announce.length() > 0) {
            if (announce != null && announce.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(announce);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Layout for this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareItem) {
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

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to the base class through its three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = (playlist != null && audioService != null);

            if (visible) {
                boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                visible = (playingThisList && index != -1);
            }

            gotoItem.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Like an episode tap, but for the playing track, and only when this list is the one
            // playing; otherwise a toast explains there is no current track.
            case R.id.goto_current_track:
                int trackIndex = -1;
                boolean playingThisList = false;

                if (playlist != null && audioService != null) {
                    playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }

                if (!playingThisList || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                    break;
                }

                intent = new Intent(this, Podcast_1598721384_07756df1d0_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EPISODE_DETAIL_TRACK_INDEX, trackIndex);
                Podcast_1598721384_07756df1d0_PlaylistManager.setCurrentPlaylist(playlist);
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Without a playlist the repeat items return false here and fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The list position is saved first so the list can be scrolled back after the
                // expanded playlist replaces it.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Share text prefers the service's now-playing text plus the current uri, for example
            // listening_to("Ep 1") + " ep1.mp3"; without an active track it describes the
            // playlist's current item, and with neither it names the app resource.
            case R.id.share:
                String listeningPosition = "";

                if (audioService != null && audioService.hasActiveTrack()) {
                    AudioItem currentItem;

                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0
                                && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningPosition = getString(R.string.listening_to, trackTitle);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningPosition.length() > 0) {
                            listeningPosition += " ";
                        }
                        listeningPosition += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        listeningPosition = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (listeningPosition.length() == 0) {
                    listeningPosition = getString(R.string.listening_to,
                                    ResourceLookup.getName(this, storageId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, listeningPosition);
                startActivity(share);

                result = true;
                break;
        }

        if (intent != null) {
            startActivity(intent);
            result = true;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The manager saves whatever is in its static current playlist, so this list is placed there
     * before the SAVE command.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.action.SAVE",
                null, this, Podcast_1598721384_07756df1d0_PlaylistManager.class);

        saveIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast_1598721384_07756df1d0_playlist.json");
        Podcast_1598721384_07756df1d0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            // Starting the cache service as well as binding keeps it running after onStop unbinds,
            // so downloads continue in the background.
            startService(intent);
            bindService(intent, cacheConnection,
                                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1598721384_07756df1d0_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, which prevents
        // double registration across repeated onStart calls.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, a deleted file of this
     * playlist shows a toast, a LOADED cache file starts a new sync, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                                || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    // The toast appears only when the deleted uri belongs to this playlist.
                    boolean found = (playlist.indexOfUri(fromUri) != -1);
                    if (found) {
                        Toast.makeText(Podcast_1598721384_07756df1d0.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files this screen selects trigger a sync; other files are
                    // ignored.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast_1598721384_07756df1d0_cache.dat")) {

                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1598721384_07756df1d0.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the current one, is synced
     * into the service and shown; NOT_LOADED falls back to expanding, and an ERROR_EXPANDING
     * status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced, comparing the service's list with the old
                // one; a service with no playlist counts as same, so it receives the new list.
                boolean samePlaylist;

                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loaded = Podcast_1598721384_07756df1d0_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Repeat is reset to OFF and shuffle taken from currentShuffleMode on every
                    // load.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (samePlaylist) {
                        // Hands this new instance to the service when it was playing this list or
                        // nothing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt by expanding resources.
                expandPlaylist();
            } else if ("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                boolean samePlaylist;

                if (audioService == null) {
                    samePlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = servicePlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // No save follows here because expandPlaylist already asked the manager to save
                // after expanding.
                Playlist expanded = Podcast_1598721384_07756df1d0_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress stops even when no expanded playlist was returned.
                stopRefreshAction();
            } else if ("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.PLAYLIST_SAVED"
                        .equals(action)) {
            } else if ("com.callara.Podcast_1598721384_07756df1d0.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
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
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies audio service broadcasts only while the service plays this list: state changes
     * redraw rows, position changes move the seek bar and time label, and errors replace the title
     * text.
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
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        String value = TimeFormatter.formatTime(position);
                        currentTimeView.setText(value);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (error != null) {
                    // The error text goes into statusText too, so it survives recreation.
                    setTrackTitle(error);
                }
            }
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1598721384_07756df1d0_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        boolean handledManually = true;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isRemote() && !track.type.isLiveStream()) {

                            // A fresh request code gives each download-and-play its own
                            // PendingIntent.
                            int reqCode = IdGenerator.nextId();
                            PendingIntent downloadAndPlay = pendingPlayIntent(this, playlist, position,
                                    track.title, reqCode);

                            if (downloadAndPlay != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise the same request goes as a DOWNLOAD intent with
                                    // AUTOPLAY set and the play PendingIntent under
                                    // AUTOPLAY_INTENT.
                                    audioCacheService.startDownload(track.uri, false, true, downloadAndPlay);
                                } else {
                                    Intent downloadService = new Intent(
                                            "com.callara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadService.putExtra("com.callara.extra.FROM_URI", track.uri);
                                    downloadService.putExtra("com.callara.extra.AUTOPLAY", true);
                                    downloadService.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                                                            downloadAndPlay);
                                    startService(downloadService);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (track.isRemote() && !track.type.isLiveStream()) {
                            // Plain download: a direct call when bound, else a DOWNLOAD intent
                            // with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false);
                            } else {
                                Intent downloadService = new Intent(
                                        "com.callara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadService.putExtra("com.callara.extra.FROM_URI", track.uri);
                                downloadService.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(downloadService);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; with none the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Stream and Play both go through playTrack, which streams remote items and resumes
            // from any cached position.
            case CONTEXT_MENU_STREAM:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PLAY:
                playTrack(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and Stop act only when the row is the current track of the list the
                // service is playing; the service is marked active first.
                if (audioService != null && playlist != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Rewinding the current track seeks the service to 0 and clears the stored resume
            // position; for any other row only the stored position is cleared, so the next
            // playTrack sends SEEK_TO 0.
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingThisList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setLevel(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setLevel(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        gettingTrackItem = track;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Deletion is direct when the cache service is bound, otherwise sent as a DELETE
            // intent.
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(track.uri);
                        } else {
                            Intent deleteService = new Intent(
                                    "com.callara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteService.putExtra("com.callara.extra.FROM_URI", track.uri);
                            startService(deleteService);
                        }
                    }
                }
                break;
            // With write-settings access the storage permission step runs next, otherwise the
            // settings screen comes first; the row position rides along as the pending track
            // index.
            case CONTEXT_MENU_RINGTONE:
                if (!canSetRingtone) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_FOR_RINGTONE,
                                                    position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE,
                                                    position);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION:
                if (!canSetNotification) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_FOR_NOTIFICATION,
                                                position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION,
                                                position);
                }

                break;
            case CONTEXT_MENU_ALARM:
                if (!canSetAlarm) {
                    break;
                }

                if (canWriteSettings()) {
                    requestStoragePermission(PERMISSION_REQUEST_FOR_ALARM,
                                                position);
                } else {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM,
                                                position);
                }

                break;
            case CONTEXT_MENU_SHARE:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The description of the tapped row is shared, not of the playing track.
                        String listeningPosition = describeTrack(audioItem);

                        if (listeningPosition.length() == 0) {
                            listeningPosition = getString(R.string.listening_to,
                                                        ResourceLookup.getName(this, storageId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningPosition);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            default:
                handledManually = false;
                break;
        }

        return handledManually || super.onContextItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager saves or expands, since that run already writes the file.
            if (!Podcast_1598721384_07756df1d0_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancelled so the background loop stops between items and onPostExecute skips the
            // redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // Runs before audioCacheService is nulled below so the current cache state can still be
        // written.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

        // Views are looked up again on next use, after the activity is visible again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight info fetch whose callbacks would otherwise touch this destroyed
        // activity's dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container used in onCreate.
        LinearLayout audioAdContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, audioAdContainer);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_FOR_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        // A granted permission sets the sound for the stored track index; a denied one does
        // nothing, and the pending request is cleared in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent = null;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's playlist to the service and plays its current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.callara.extra.TRACK_INDEX", index);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            boolean playingThisList = isPlayingThisPlaylist();
            if (playingThisList) {
                intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean playingThisList = isPlayingThisPlaylist();
            if (playingThisList) {
                intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {

                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle;
            String announce;

            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                announce = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                announce = getString(R.string.audio_shuffle_is_off);
            }

        } else if (id == R.id.indicator_repeat) {
            // With no playlist the cycle starts from OFF, for example OFF to ONE_TRACK, then
            // ALL_TRACKS, then back to OFF, each with its announcement.
            Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String announce;

            // The switch starts from the playlist's mode, so each tap picks the next one.
            switch(newRepeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    announce = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, announce);
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    announce = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, announce);
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    announce = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, announce);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (gettingTrackItem != null) {
            // Saved only while a fetch is running; its presence on restore signals the interrupted
            // fetch to onCreate.
            state.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }

        state.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        state.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        state.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        state.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        state.putString(KEY_TRACK_INFO_YEAR, trackYear);
        state.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        state.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);

        state.putBoolean(KEY_REFRESH_ACTIVE, refreshActive);
        state.putBoolean(KEY_NEEDS_REFRESH, needsRefresh);
        state.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;

        switch (dialogId) {
            case TRACK_INFO_DIALOG:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog so
                // the next showDialog builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch(dialogId) {
            case TRACK_INFO_PROGRESS_DIALOG:
                if (gettingTrackItem != null) {
                    final AudioItem item = this.gettingTrackItem;

                    // Stream info results go to showTrackInfo, which hops to the main thread
                    // itself.
                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                        @Override
                        public void onStreamInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String url, int errorCode) {
                            // Only error codes -3 and -1 record the url as the last bad one.
                            if (errorCode == -3 || errorCode == -1) {
                                lastBadHtml = url;
                            }
                        }
                    };
                    // Tags read from a file fill artist, album and year; when none could be read
                    // (null), those are left empty, as for a stream without metadata.
                    TrackInfoListener tagListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Task references are cleared at once, and the dialog work is posted
                            // to the main thread.
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        trackArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackYear = trackInfo != null ? trackInfo.year : "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };

                    // A live stream whose uri last failed is not fetched again; the dialog then
                    // shows only the title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.gettingTrackItem = item;
                            Downloader task = new Downloader(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.gettingTrackItem = item;

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(tagListener);
                            trackInfoTask = task;

                            AssetFileDescriptor assetFileDescriptor = null;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // A non-empty playlist folder prefixes the asset path; for example
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetFileDescriptor = getAssets().openFd(url);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(tagListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch the progress dialog is removed again, posted so
                    // removal happens after the current dialog call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
            case TRACK_INFO_DIALOG:
                // Filled only while the dialog is meant to show and its view exists; each
                // section's heading, separator and text are hidden together when its text is null
                // or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string.
                        titleText.setText((trackTitle != null && trackTitle.length() > 0) ?
                                            trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackArtist);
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
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackYear);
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

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutCastText != null) {
                            shoutCastText.setText(trackShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post so it runs after the
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final Runnable scrollIt = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };

                                scrollView.post(scrollIt);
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
                break;
        }
    }
}
