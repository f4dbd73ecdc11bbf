/*
 * Lists the podcast episodes in a RecyclerView and connects that list to two bound services: an
 * audio playback service and an audio cache service. List taps, context-menu entries, toolbar
 * buttons and options-menu items go to those services through direct calls when bound, or through
 * service intents otherwise. The playlist is built straight from string-array resources, or, when
 * expandable, by a playlist manager service that loads, expands and saves a JSON file and reports
 * back through local broadcasts caught by the inner receivers. onStart binds both services and
 * registers the four local receivers, and onStop undoes each of those steps, so the two must stay
 * paired. Whenever the audio service connects, the cache service connects or a cache file finishes
 * loading, a background CacheSyncTask reconciles each episode's cache state with files on disk and
 * with current playback.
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
 * The activity listens for clicks on the player buttons, for episode taps from PlaylistAdapter,
 * and for context-menu requests from the same adapter. Context-menu choices come back in
 * onContextItemSelected, where the group id selects the action and the item id is the row
 * position.
 */
public class Podcast38372 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares it. When false, populateContextMenu leaves
     * out both download entries (groups 11 and 12) for remote items.
     */
    private static boolean downloadsEnabled;
    /**
     * Static helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Both are created in onCreate. The layout manager is also what saveScrollPosition and
     * restoreScrollPosition use to read and set the first visible row.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set by audioConnection when the bind completes and cleared in onDestroy. It is null before
     * the first bind completes, so code that reaches the service checks it first.
     */
    private AudioService audioService;
    /**
     * Replaced when the playlist manager broadcasts a loaded or expanded list, and swapped for the
     * service's own instance when that service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int markerA = -536870913;
    private int markerB = -536870913;
    /**
     * Carry one ringtone request across the storage-permission prompt and the system
     * write-settings screen. -1 means nothing is pending, and each path that finishes or abandons
     * the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Holds the refresh item only while the options menu keeps it. While it is null, a spinner
     * request is deferred through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created once and reused, so a repeated repeat-mode change replaces the visible text instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound is set in onServiceConnected. serviceBindRequested stops onStart or playTrack
     * from binding a second time while a bind is still outstanding. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter or the audio connection plays track 0 once the playlist and the
     * service are both available. onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh launch. It is
     * consumed once by refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * These views are looked up lazily with findViewById on first use. onStop nulls the title view
     * and the progress bar so they are looked up again after a restart.
     */
    private SeekBar progressBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * cacheStarted marks that onStart has already issued start and bind for the cache service.
     * cacheBound turns true only when the connection callback arrives. onStop clears all three.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Each flag gates one context-menu group (1 ringtone, 2 notification, 3 alarm) in
     * onContextItemSelected. While a flag is false, selecting that group does nothing.
     */
    private boolean ringtonePermissionPending = false;
    private boolean notificationPermissionPending = false;
    private boolean alarmPermissionPending = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot serviceListener;
    /**
     * Obtained in onCreate. onStart registers receivers on it, so onCreate must run first.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only null ones
     * and onStop unregisters and nulls them, so no receiver is registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Last text shown in the track-title view. It is saved with the instance state and reapplied
     * in onCreate.
     */
    private String statusText;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel clears it. It is saved
     * so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * pendingItem is the episode whose info is being fetched for dialog 3, and pendingTask is the
     * running fetch. Both are cleared when results arrive, when the user cancels, or in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml: a live-stream info download starts only when the item's uri
     * differs from this value. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Records that the spinner was asked for before the menu existed. onCreateOptionsMenu then
     * starts it, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied when the dialog is prepared.
     */
    int infoScrollY;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View infoDialogView;
    /**
     * shareEnabled gates the share entry in the row context menu. shareMenuVisible decides whether
     * the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Toggled on every blink tick, so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Latest reconciliation pass. onStop cancels it. Each new service connection or cache load
     * assigns a fresh task here.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the thread that builds the activity, so posted runnables run on the UI thread.
     * showTrackInfo and the asset error path use it to touch dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * -1 until onCreate resolves it through ResourceLookup.getId. The share fallback text uses it
     * to look up a name.
     */
    int themeIndex = -1;
    /**
     * Text sections of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows only
     * the non-empty ones, and they survive recreation through the saved state.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Each tick flips the current-time label between visible and invisible, which gives a blinking
     * elapsed-time display. Nothing happens until that label has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second: it sets the seek bar and the elapsed-time label from
     * getCurrentPosition, then reposts itself 1000 ms later only while the service reports
     * playing. Once playback stops, the loop ends until something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still receives -1, but the
                    // label is forced to 0:00 instead of being formatted.
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    } else {
                        progressBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // The repost is tied to the bar, so the loop runs only while a bar exists and
                    // the service is playing.
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };


    /**
     * Wraps the play intent in a service PendingIntent. The system matches PendingIntents without
     * comparing extras, so callers pass a fresh request code (IdGenerator.nextId in group 11).
     * Otherwise an earlier PendingIntent carrying another track index could be returned. Flags 0
     * means a match is returned as it is.
     */
    static PendingIntent buildPendingPlayIntent(Context context,
                                                Playlist playlist, int trackIndex, String debugDescription,
                                                int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, debugDescription);
        int flags = 0;
        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Builds the PLAY intent for AudioService: track index, player type 2, the playlist id when
     * there is a playlist, the manager's action prefix, and the title only when it is non-empty. A
     * nested PendingIntent that starts the manager's load of the playlist JSON file is attached
     * under PLAYLIST_LOAD_INTENT.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String debugDescription) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38372_PlaylistManager.getActionPrefix());
        if (debugDescription != null && !debugDescription.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", debugDescription);
        }
        // Each call gets its own request code from IdGenerator, so load PendingIntents built for
        // different play intents are not matched to one another.
        Intent loadIntent = Podcast38372_PlaylistManager.newLoadIntent(context,
                "Podcast38372_playlist.json");
        PendingIntent pi = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds the share text for one episode. With a title, the result is the title, optional
     * details in parentheses, a space, then the uri. Without a title, it is the uri alone. For a
     * null item it is empty. The result is passed through the listening_to string resource.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Title, then album, artist and date in parentheses, then the file name.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of album, artist or year is set.
                // Example: title Ep 1 with only artist B gives Ep 1 (B), and with album A and year
                // also set it gives Ep 1 (A, B, <date>).
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale. The same format is used in
                            // all three branches.
                            Date d = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                Date d = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasYear) {
                            Date d = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                // The title is non-empty on this path, so a space always separates it from the uri
                // that follows.
                if (title.length() > 0) {
                    description = title + " ";
                }
                description += item.uri;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // description is an empty string when the item is null or has neither a title nor a uri,
        // and the resource string is still applied to it.
        return getString(R.string.listening_to, description);
    }

    /**
     * Entry point for setting a track as a sound. code 1, 2 or 3 becomes ringtone type 1, 2 or 4
     * (ringtone, notification, alarm). It checks storage permission, may explain with a rationale
     * dialog, requests the permission, or calls setAsRingtone at once if already granted. The
     * pending fields let onRequestPermissionsResult finish the job.
     */
    private void setRingtoneWithPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK requests the permission using pendingRequestCode as
                // the request code, so onRequestPermissionsResult's switch maps the answer back to
                // the same sound type. Cancel, back or dismissal forgets the request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast38372.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly. The result arrives in
                // onRequestPermissionsResult under this same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Already granted. setAsRingtone takes the track index as its first argument even
            // though that parameter is named requestCode.
            switch (code) {
                case 1:
                    setAsRingtone(pendingTrackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(pendingTrackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(pendingTrackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, forwarding the allowed age in
     * milliseconds (86400000 is 24 hours). The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED and is handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent intent = new Intent("com.callara.Podcast38372.PlaylistManager.action.LOAD", null, Podcast38372.this,
                Podcast38372_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38372_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called with a fetch result for an episode. The dialog work is posted to the handler so it
     * runs on the UI thread. The pending fields are cleared first, so a later cancel of the
     * progress dialog finds no task to stop.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The runnable dismisses progress dialog 3, fills the text fields, and opens info
            // dialog 2, whose onPrepareDialog reads those fields.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty StreamInfo is compared by identity, so getting it back is handled
                    // the same as a null result: title only, with no stream statistics.
                    if (result != null && result != StreamInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        // When the stream reports a current song, it is appended to the episode
                        // title after a blank line.
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + endl + endl + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Stream statistics text: an online or offline line from the status field,
                        // then current and unique listeners, peak listeners, max listeners and
                        // bitrate, each on its own line.
                        trackShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + endl
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + endl
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + endl
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + endl
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // These three stay empty on this path, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A separate
     * cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false for a null cache or a null or empty file name. Otherwise it checks on disk
     * that the path the cache service gives for that name exists.
     */
    private boolean isCachedFileAvailable(AudioCacheService cache, String fileName) {
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String itemUri) {
        boolean isNew = itemUri != null && !itemUri.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Stores the text so it survives recreation. The title view is looked up only when not yet
     * cached.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Used when the app cannot write system settings. It saves the pending request, then opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there.
     */
    private void requestWriteSettingsPermission(int code, int trackIndex) {
        pendingRequestCode = code;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives newPlaylist to the bound service without losing the track it is playing. If the
     * service has no playlist, the new one is set directly. If it holds a different playlist, the
     * method returns and the service keeps its own. If it holds the same playlist in another
     * state, the current track index is carried over before the playback state is copied.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Only an instance that differs from the activity's current playlist needs the
                // index carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist is left untouched, so tapping through this list does
                    // not replace what the service is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item still matches the
                    // service's current item. Otherwise the current item is searched in
                    // newPlaylist, first by item and then by uri. Example: index 3 pointing at
                    // another item, with the current uri found at 5, gives 5.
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
                    // -1 or an out-of-range index leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows drawn from newPlaylist show the service's
                // real state. populateContextMenu reads it as well.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Player type 2 is set on every intent and assignment in this activity that targets
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to both the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the shared preferences file named below, using a synchronous commit. A toast
     * appears only for non-empty text, so options-menu callers pass null to change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                // The toast is created lazily on first use and then reused.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Plays the track at pos in this playlist. It moves the playlist cursor, takes the item from
     * the adapter, hands the playlist to the service, and starts the service's play action with
     * the track index. It does nothing while the service is not yet bound or the adapter has no
     * item at that position.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        // The item comes from the adapter rather than the playlist, so trackList must already have
        // its adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pos);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", pos);
                if (cacheService != null) {
                    // Resumes from the position the cache has saved for this uri. Any value of
                    // zero or more is sent, so after a rewind set it to 0 playback starts at 0,
                    // while a negative value means none is saved.
                    int pp = cacheService.getPosition(item.uri);
                    if (pp >= 0) {
                        intent.putExtra("com.callara.extra.SEEK_TO", pp);
                    }
                }
                startService(intent);
                // Cleared so the next setStatusText looks the title view up again.
                trackTitleView = null;
                // The play intent doubles as the bind intent when no bind is active or
                // outstanding.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The first parameter is a track index, and type is 1, 2 or 4. The request is refused with a
     * toast when external storage is not mounted, there is no playlist or item, the item is a live
     * stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int requestCode, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(requestCode)) {
                    item = playlist.getItem(requestCode);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

    /**
     * Gives podcast_event.
     */
    private static String getAnalyticsEvent() {
        // Use the format <activity_type>_event.
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for the tapped row, passing its position as TRACK_INDEX. The
     * playlist is published through the manager's shared slot first. The launch is handed to
     * AdLoader.showInterstitial wrapped in an ActivityLauncher. Negative positions are ignored.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        // CLEAR_TOP reuses an existing episode screen in the task instead of stacking another one.
        Intent intent = new Intent(this, Podcast38372_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38372_PlaylistManager.setSharedPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the long-press menu for one row. The group id picks the action (4 share, 11 download
     * and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete) and the item id carries the row position, which onContextItemSelected uses as the
     * track index. Invalid positions get no entries.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Populate the context menu.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service, only the share entry can be added.
            if (cacheService != null) {
                // Remote, non-local, not-yet-downloaded episodes get download and stream choices.
                // Local or downloaded ones take the else branch with play and delete.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        String uriString = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(uriString);
                            // Downloading is offered unless the cache reports QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING for the uri. For example, NONE or STOPPED
                            // allow it.
                            canDownload = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            // Download-and-play is hidden while the uri is streaming, but plain
                            // download stays available.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                contextMenu.add(11, position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String uriString = item.uri;
                    boolean isDownloading = false;
                    if (cacheService != null) {
                        isDownloading = cacheService.getStatus(uriString) == CacheItem.CacheState.DOWNLOADING;
                    }
                    if (isDownloading) {
                        contextMenu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = item.uri;
                    boolean canPlay = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(streamUri);
                        // Streaming is offered unless the uri is already streaming, downloading,
                        // downloaded or playing.
                        canPlay = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canPlay) {
                        contextMenu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // The row counts as playing audio only when the service holds this playlist
                    // and the row is its current index.
                    boolean isPlayingAudio = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isPlayingAudio && audioService.isPlaying()) {
                        contextMenu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop is offered while playing or paused. Rewind is offered only when the
                    // service is past position 0.
                    if (isPlayingAudio && (audioService.isPlaying() || audioService.isPaused())) {
                        contextMenu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        // Only offer Rewind when there is a position to rewind from.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        // Not the current row: rewind is offered when the cache holds a saved
                        // position above zero.
                        contextMenu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local or downloaded episode: the state comes from the playlist's
                    // playbackState, which syncServicePlaylist copies from the service, rather
                    // than from the cache.
                    boolean isPlayingAudio = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState audioState = playlist.playbackState;
                    // Play is hidden only when this row is the service's current track and the
                    // state is Playing.
                    if (!isPlayingAudio || audioState != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlayingAudio) {
                        if (audioState == AudioService.PlaybackState.Playing
                                || audioState == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for any state other than Stopped, which includes
                        // Preparing and Paused.
                        if (audioState != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        // Only offer Rewind when there is a position to rewind from.
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            contextMenu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        contextMenu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for episodes the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        contextMenu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whether or not the cache service is bound.
            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the bound service holds this same playlist. The audio receiver and the prev and
     * next buttons use it to decide whether to drive the service or only the local cursor.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings grant, so the check passes. From 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * reports no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so read-only or absent storage
     * fails.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * it sets progressWhenReady so onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears any deferred request, so a later
     * menu build does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Shuffle mode given to playlists built in onCreate and expandPlaylist and reapplied by
     * PlaylistManagerReceiver. The shuffle button and refresh flow read it too.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Creates the adapter on first use, or otherwise swaps in the current playlist and cache, then
     * restores the saved scroll position. After that it handles a pending auto-play: autoPlayTrack
     * takes priority over playFirstPending. Playback starts only when the service is stopped, or
     * is paused on another playlist, so current playback is not interrupted.
     */
    private void refreshAdapter() {
        if (trackList == null) {
            return;
        }
        RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
        // The new adapter takes this activity as both listeners plus the row layout. Later calls
        // only update its data.
        if (trackListAdapter == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast38372));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared after one attempt whether or not it played. Example:
            // AutoPlayTrack 2 while the service is already playing this list clears it to -1
            // without playing.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                // If the playlist or the service is still null, both pending values stay set for
                // onServiceConnected to handle.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returns without touching playFirstPending.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Scrolls to the row index stored under listIndex in this activity's preferences, defaulting
     * to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index, using a synchronous commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) // no completely visible item
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Asks the playlist manager to save the playlist to the JSON file. The playlist is handed over
     * through the manager's shared slot, not inside the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38372.PlaylistManager.action.SAVE", null, this,
                Podcast38372_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38372_playlist.json");
        Podcast38372_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Use the format <activity_name>.
        return getString(R.string.Podcast38372_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Stores the track-info dialog state and menu flags that onCreate reads back. A fetch in
     * progress is recorded by saving its item under GettingTrackInfo. The dialog's scroll offset
     * is read live from its scroll view when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is put with putParcelable, so AudioItem must be Parcelable for this save to
        // work.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key LastBad7Html must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View view = infoDialogView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring happens in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track-info dialog, whose OK or cancel clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog shown while track info is
     * fetched. Both are filled or started later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoDialogView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setView(infoDialogView)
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
                return dialog;
            }
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and clears the pending
                // item. removeDialog drops the instance so the next showDialog(3) builds a fresh
                // one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call. For id 2 it writes the saved texts into the dialog. For id 3
     * it starts the fetch for pendingItem, so showing dialog 3 is what triggers the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section's heading, divider line and text are shown together only when its
                // text is non-empty. After showTrackInfo, artist, album and year are empty, so
                // those three sections are hidden.
                if (showingTrackInfo && infoDialogView != null) {
                    TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                    View artistLine = infoDialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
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
                    View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                    View albumLine = infoDialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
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
                    View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                    View yearLine = infoDialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                    View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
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
                            // The scroll restore is posted to the scroll view so it runs after the
                            // dialog is laid out. infoScrollY is 0 for a new dialog and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                break;
            }
            // Chooses how to fetch info for pendingItem. A live stream uses Downloader when its
            // uri differs from lastBadHtml and otherwise shows only title and description. An
            // asset uses AssetInfoTask on a file descriptor. Anything else uses StreamInfoTask on
            // the uri. The running task is kept in pendingTask so cancel and onDestroy can stop
            // it.
            case 3: {
                if (pendingItem != null) {
                    boolean isLiveStream = pendingItem.type.isLiveStream();
                    final AudioItem item = pendingItem;
                    if (isLiveStream) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            pendingItem = item;
                            DownloadResultListener listener = new DownloadResultListener(this,
                                    item);
                            Downloader task = new Downloader(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // The empty StreamInfo makes showTrackInfo show only the title and
                            // description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    } else {
                        pendingItem = item;
                        AssetInfoResultListener listener = new AssetInfoResultListener(this, item);
                        // The listener receives the activity and the item, so the task's result
                        // can reach showTrackInfo.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String path = item.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder audio and uri ep1.mp3 give audio/ep1.mp3, and an empty or
                                // null folder leaves the uri unchanged.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast38372.this,
                                                    Podcast38372.this.getString(R.string.unable_to_open_asset,
                                                            item.uri),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so only a toast is posted
                    // and dialog 3 stays as it is.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast38372.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stops any running info fetch and drops the service reference. Unbinding has already happened
     * in onStop.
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
     * For expandable playlists, resets AdLoader and reads the manager's status. EXPANDED triggers
     * a fresh expansion and SAVED reloads the file with a 24-hour age limit, while other statuses
     * start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38372_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Publishes a skeleton playlist (id, source, modes, episode class) through the manager's
     * shared slot, then asks the manager to expand it from the four track resource arrays and save
     * the result to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38372.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38372_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38372/podcast_playlist_23";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38372_Episode";
        Podcast38372_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38372_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38372_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38372_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38372_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38372_playlist.json");
        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist, unlike the PLAYLIST_LOADED branch.
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Saves the list position on every pause, so onCreate and refreshAdapter can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service with a START intent unless a bind is active or outstanding. Starts
     * and binds the cache service the first time, or re-selects its cache files when it is still
     * bound. Registers the four local receivers that are not registered yet. onStop reverses each
     * of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running as a started service
        // after onStop unbinds. BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.callara.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // The service is still bound, so the cache files are selected again directly instead
            // of waiting for onServiceConnected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38372_cache.dat");
        }

        // Registration depends on localBroadcast, which is set in onCreate. Each block runs only
        // while its receiver field is null.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38372.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Mirrors onStart. It saves an expandable playlist when the manager is idle, cancels the sync
     * task, unbinds the audio service, persists and unbinds the cache, unregisters every receiver,
     * and drops cached views. Clearing the bound and requested flags lets the next onStart bind
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is busy, so a save is not queued on top of a load or expansion
        // still running.
        if (playlistExpandable && !Podcast38372_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The adapter is detached from the cache before unbinding, so rows drawn afterwards do not
        // query a service that is going away.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }
        // The cache is saved before the unbind below nulls cacheService.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use, and the spinner is stopped so a restarted
        // activity does not show a stale one.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request codes 1, 2 and 3 match setRingtoneWithPermission and map to sound types 1, 2 and 4.
     * The sound is set only when the first result is granted. Any other code goes to the base
     * class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the player buttons. Play, pause and stop send the matching service action while the
     * service is bound. Prev and next drive the service when it holds this playlist, and otherwise
     * only move the local cursor and redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // The playlist is handed to the service first, so the track index sent next refers to
            // this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Defaults to track 0 when there is no playlist, and otherwise uses the
                    // playlist's current index.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    String name = getAnalyticsEvent();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another playlist, only this list's cursor moves and the
                // adapter redraws, and the other playlist keeps playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String shuffleStatus;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleStatus = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleStatus = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist the mode is read as OFF, so the first tap selects ONE_TRACK and
                // shows its toast.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The reachability check uses the material argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A color of -1 is ignored and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int colorDark) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list and then the playlist in one of three ways. While the manager is already
     * loading, no new load is requested and the spinner shows if it is expanding. An expandable
     * playlist is loaded from its saved file. Otherwise the playlist is built from resources right
     * away. localBroadcast and trackList are set here before onStart and refreshAdapter rely on
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must be assigned before onStart, which registers receivers on it.
        localBroadcast =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38372_activity_title);
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // The theme id is resolved once, and the share fallback text uses it.
        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this);
        }
        // True while the track info dialog is shown or being prepared.
        boolean trackInfoActive;
        // On recreation this restores the dialog texts, the pending fetch item, the status text
        // and the menu flags written by onSaveInstanceState. A restored pending item marks the
        // info dialog as active.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        // AutoPlayTrack is read only on a fresh launch, so recreation does not replay the track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // A load already in progress delivers its result to the playlist receiver registered in
        // onStart. Expandability is computed only on a fresh launch and otherwise comes from the
        // saved state.
        if (Podcast38372_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38372_track_types,
                        R.array.Podcast38372_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast38372_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Expandability is decided from the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38372_track_types,
                    R.array.Podcast38372_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A 24-hour age limit (86400000 ms) is used normally, and 0 is used when the
                // track-info dialog is showing or being prepared.
                long maxAge = (!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable: the playlist is built at once from the four resource arrays and
                // shown without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38372/podcast_playlist_23";
                Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Podcast38372_track_files,
                        R.array.Podcast38372_track_titles,
                        R.array.Podcast38372_track_descriptions,
                        R.array.Podcast38372_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.callara.Podcast38372_Episode";
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Reconciles cache entries for every episode off the UI thread. Downloaded flags are checked
     * against files on disk. When the audio service is bound, it also starts queued downloads,
     * resets stale PLAYING or STREAMING states to STOPPED, and marks the current track's state. It
     * returns whether anything changed, and onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // onStop clears the field on the main thread, so this pass keeps its own reference.
            final Playlist playlist = Podcast38372.this.playlist;
            final AudioCacheService cacheService = Podcast38372.this.cacheService;
            if (playlist == null || cacheService == null) {
                return changed;
            }
            // Both checks are made once per pass. When storage cannot be checked, every downloaded
            // flag is treated as missing its file.
            boolean canCheckFiles = StorageUtils.isExternalStorageAvailable();
            boolean canDownload = StorageUtils.isDownloadAllowed();

            int n = playlist.size();
            // Without the audio service only the download flags and DOWNLOADED states are
            // reconciled.
            if (audioService == null) {
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uriString = item.uri;
                        if (cacheService.containsEntry(uriString)) {
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            // Flag set and file present: the entry is left as it is and does not
                            // count as a change. Flag set but file missing: the flag is cleared.
                            if (cacheItem.downloaded) {
                                if (canCheckFiles && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setFlag(uriString, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // State says DOWNLOADED but the flag is not set: the flag is set
                                // when the file exists, and otherwise the state is reset to NONE.
                                if (canCheckFiles && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    cacheService.setFlag(uriString, true);
                                } else {
                                    cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Entries with neither the flag nor the DOWNLOADED state are left
                                // unchanged and not counted.
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                // For another playlist, the comparison item is AudioItem.empty(), and the
                // current-track block further down does not run.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                for (int i = 0; i < n; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String uriString = item.uri;
                        boolean isCurrentUri = item.isSameAs(currentItem);
                        if (cacheService.containsEntry(uriString)) {
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            if (cacheItem.downloaded) {
                                // Unlike the branch without the service, a flagged entry counts as
                                // changed only when its file is missing.
                                if (!(canCheckFiles && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                    cacheService.setFlag(uriString, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canCheckFiles && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                    cacheService.setFlag(uriString, true);
                                } else {
                                    cacheService.setStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // State is read from the cache item fetched above. QUEUED remote,
                            // non-live items start downloading when downloads are allowed. PLAYING
                            // or STREAMING on any row other than the service's current track
                            // becomes STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentUri)) {
                                // Not the track being played right now.
                                cacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's state is set from the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED when paused. Other
                        // service states leave it untouched.
                        if (isCurrentPlaylist && isCurrentUri) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns its boolean on every path, so the cast to Boolean holds.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Inflates the options menu. The share item is kept as an always-visible action with its icon,
     * or removed. The refresh item is kept and stored in the field only when needRefreshAction is
     * set, and a spinner deferred by progressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem refreshMenuItem = null;
        // The local variable first holds the share item and later the refresh item, and only the
        // refresh item is copied to the field.
        if (shareMenuVisible) {
            refreshMenuItem = menu.findItem(R.id.share);
            if (refreshMenuItem != null) {
                refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (refreshMenuItem != null) {
                    refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    refreshMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Removing the refresh item also nulls the field, so startRefreshSpinner falls back to
        // deferring.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            this.refreshMenuItem = refreshMenuItem;
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * result true marks the item as handled. false passes it to the base class. The shuffle items
     * and unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Refresh saves the list position, then asks the manager to expand the playlist again,
            // and the spinner runs until the receiver stops it.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Share text comes from the service's now-playing text plus the current uri. The
            // no_track text is skipped, but the uri is still added. Failing that it describes the
            // playlist's current item, and failing that it uses the listening_to string with the
            // theme's name.
            case R.id.share: {
                String musicString = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String shareString = audioService.getNowPlayingText();
                    if (shareString != null && shareString.length() > 0 && !shareString.equals(getString(R.string.no_track))) {
                        musicString = getString(R.string.listening_to, shareString);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        String newString = currentItem.uri;
                        if (musicString.length() > 0) {
                            musicString += " ";
                        }
                        musicString += newString;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no active track but the playlist has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    musicString = describeItem(currentItem);
                }
                if (musicString.length() == 0) {
                    musicString = getString(R.string.listening_to, ResourceLookup.getName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicString);
                startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            // Opens the episode screen for the service's current track, but only when the service
            // holds this playlist and it has a current index. Otherwise a toast reports that there
            // is no current track.
            case R.id.goto_current_track: {
                int trackIndex = -1;
                boolean samePlaylist = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                if (samePlaylist) {
                    trackIndex = playlist.getCurrentIndex();
                }
                if (!samePlaylist || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast38372_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast38372_PlaylistManager.setSharedPlaylist(playlist);
                    startActivity(intent);
                }
                break;
            }
            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The go-to-current item is visible only under the same condition the handler checks: the
     * service holds this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean samePlaylist = playlist != null && audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            int currentTrack = -1;
            if (samePlaylist) {
                currentTrack = playlist.getCurrentIndex();
            }
            item.setVisible(samePlaylist && currentTrack != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position set by populateContextMenu, and the group id selects the
     * action. An id of -1 or an unknown group goes to the base class, and every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 act only when their pending flag is set. The write-settings grant is
            // needed first, and setRingtoneWithPermission then checks storage permission.
            case 1:
                if (ringtonePermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2:
                if (notificationPermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3:
                if (alarmPermissionPending) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            // Shares the selected episode's description as plain text. A missing playlist or item
            // shows a toast instead.
            case 4:
                Intent shareIntent = null;
                if (shareEnabled) {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String musicString = describeItem(audioItem);
                            if (musicString.length() == 0) {
                                musicString = getString(R.string.listening_to,
                                        ResourceLookup.getName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, musicString);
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
                }
                break;
            // Records the episode and shows progress dialog 3, whose onPrepareDialog starts the
            // info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a remote, non-live episode and plays it when the download finishes. The
            // play intent is wrapped in a PendingIntent with a fresh request code. It goes to the
            // bound cache service directly, or otherwise inside a DOWNLOAD intent with the
            // autoplay extras.
            case 11: {
                Intent intent = null;
                PendingIntent pi = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote()) {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        if (!isStreaming) {
                            int requestCode = IdGenerator.nextId();
                            pi = buildPendingPlayIntent(this,
                                    playlist, id, audioItem.title, requestCode);
                            if (pi != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pi);

                                } else {
                                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                String name = getAnalyticsEvent();
                                String label = getActivityTitleForAnalytics();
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
            }
            // Download only: like group 11 without the autoplay intent. Live streams and
            // non-remote items are skipped.
            case 12: {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isRemote()) {
                        boolean isStreaming = audioItem.type.isLiveStream();
                        if (!isStreaming) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service, and nothing happens without it.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play take the same path, and playTrack decides whether to resume from a
            // saved position.
            case 14:
            case 15:
                playTrack(id);
                String name = getAnalyticsEvent();
                String label = getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the service's current track in this
            // playlist, and other rows are ignored.
            case 16: {
                boolean isPlaying = false;
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                boolean isPlaying = false;
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Rewind seeks the playing track to 0 and resets the cache's saved position for the
            // uri to 0. For other rows only the saved position is reset, so a later playTrack
            // sends SEEK_TO 0.
            case 18: {
                boolean isPlaying = false;
                boolean updateView = false;
                int startPosition = 0;
                if (audioService != null && playlist != null) {
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(startPosition);
                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(id), startPosition);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        // The saved position is reset only when the cache is bound, and updateView
                        // redraws the list only when something changed.
                        cacheService.setLevel(playlist.getUri(id), startPosition);
                        updateView = true;
                    }
                    if (updateView) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the downloaded file through the bound cache, or through a DELETE intent when
            // it is not bound. The DELETED broadcast then shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The grant is re-checked through
     * canWriteSettings rather than resultCode. When granted, the pending request is replayed, and
     * setRingtoneWithPermission then checks storage permission. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the ad into the content layout when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither broadcast needs any handling here.
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the shared playlist with repeat
     * OFF and the current shuffle mode, sync it into the service, and redraw. Only LOADED saves
     * afterwards. NOT_LOADED falls back to expanding. EXPANDED and ERROR_EXPANDING stop the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided against the old playlist before it is replaced: true when the
                // service has no playlist or holds this same one.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's shared slot, not from the broadcast, and a
                // null slot leaves the current playlist in place.
                Playlist newPlaylist = Podcast38372_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back through the manager with the mode
                    // changes made above.
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist has not been saved, so try to expand it.
                expandPlaylist();
            } else if ("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that saving is left to the
                // manager, which was asked to save after expanding.
                boolean isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast38372_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the shared slot was empty.
                stopRefreshSpinner();
            } else if ("com.callara.Podcast38372.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38372.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.callara.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist. State changes
     * redraw the rows, position changes move the seek bar and the time label, and errors replace
     * the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts that belong to another playlist.
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int type = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once a seek bar exists, and the label is looked up
                // lazily like in progressUpdater.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // The error text goes to the track-title view through setStatusText, so it is
                // saved across recreation.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }


    /**
     * Handles cache service broadcasts. Status changes redraw the list. A deletion shows a toast
     * if the uri is in this playlist. Loading either cache file starts a fresh sync pass and
     * redraws. Errors with non-empty text show a toast.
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
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null &&
                            playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast38372.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity selects trigger a sync, and LOADED
                // broadcasts for other files are ignored.
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast38372_cache.dat"))) {
                    // The field is pointed at the new task, so onStop cancels this latest one.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38372.this,
                            errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Bind callbacks for the audio service. On connect it takes the service from the binder's
     * reference and settles which playlist instance both sides use. Then it starts a cache sync
     * pass and performs any pending auto-play. The playlist steps run only when the activity
     * already has a playlist, and otherwise the playlist receiver syncs later.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service, and get() yields the instance itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the activity's
                // copy, so the rows show the service's current track and state. A different
                // non-empty playlist is left alone.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        // The service already holds this playlist; use its copy.
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // autoPlayTrack takes priority over playFirstPending, and both are cleared after
                // playing, unlike refreshAdapter, which checks the service state first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset, and audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };


    /**
     * Bind callbacks for the cache service. On connect it selects the shared cache file and
     * preloads this playlist's file, reactivates the audio service if it holds this playlist,
     * gives the adapter the cache, and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The file names match the ones the LOADED broadcast check accepts in
            // AudioCacheServiceReceiver.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38372_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceListener = null;

            // The adapter drops the cache so rows stop querying a service that is gone.
            // cacheService itself is not cleared here.
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

}
