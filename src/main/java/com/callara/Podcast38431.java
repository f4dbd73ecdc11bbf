/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads and list loading
 * through three background services. onStart binds AudioService and starts and binds
 * AudioCacheService; onStop saves, unbinds and unregisters the receivers that onStart registered.
 * The shared playlist field is built from resource arrays when the list needs no expansion, is
 * otherwise delivered by Podcast38431_PlaylistManager broadcasts, and is swapped for the service's
 * own copy when the service already plays the same list. CacheSyncTask reconciles cache entries
 * with files on disk and with the player's state whenever a service connects or a cache file
 * loads. Context menu items carry the action as group id and the track index as item id, and
 * ringtone actions pass through a write-settings check and a storage permission check before
 * SetRingtoneService runs.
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
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter rows
 * call back into it for episode taps and for building each row's context menu.
 */
public class Podcast38431 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.EpisodeClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the pendingRequestCode
     * value that handleStoragePermission and onRequestPermissionsResult map to a RingtoneManager
     * type. Code 50 is the activity-result code of the write-settings screen, kept apart from them
     * so onActivityResult can recognise that return.
     */
    private static final int REQUEST_RINGTONE_FOR_TRACK = 1;
    private static final int REQUEST_NOTIFICATION_SOUND_FOR_TRACK = 2;
    private static final int REQUEST_ALARM_FOR_TRACK = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog pass between
     * them: the finished track info sheet and the indeterminate progress dialog shown while the
     * info is fetched.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids.
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids, while each item's id is the track index
     * it was added for, so one id set covers every row.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static so that every instance shares one helper; isParentReachable is the only caller shown.
     */
    private static AndromoActivity.NavigationHelper activityHelper =
            new AndromoActivity.NavigationHelper();

    private static boolean downloadEnabled;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so repeated onStart calls never register the same
     * receiver twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text of the track info dialog. applyTrackInfo or the
     * onTrackInfo callback writes them, onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means the progress dialog is up; it is
     * saved as the "GettingTrackInfo" parcelable so a recreated activity knows a fetch was in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null as soon as a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml against a stream URL and persisted under the "LastBad7Html" key;
     * volatile because the field is read on more than one thread.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable tells whether the resource arrays describe a list that must be expanded
     * through the playlist manager. needRefreshAction keeps the refresh menu item.
     * progressWhenReady defers the refresh animation until that item exists.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * Current list, shared by the adapter, the services and CacheSyncTask; it can be replaced by
     * onCreate, by the audio connection or by the playlist manager broadcasts.
     */
    private Playlist playlist;
    /**
     * At most one sync task is meant to run at a time: startCacheSync cancels the previous task
     * before it creates a new one.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSnapshot pendingCallback;

    /**
     * These views are looked up lazily and set to null in onStop (and trackTitleView also in
     * playTrack), so the next access finds them again in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * -1 means not looked up yet; onCreate fills it from ResourceLookup.getId, and the share
     * fallback text passes it to ResourceLookup.getName.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingRingtoneTrack hold the requested ringtone kind and track index
     * across permission dialogs and the settings screen. -1 means nothing is pending, and every
     * ending path (grant, denial, cancel) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneTrack = -1;

    private Toast toast = null;
    private int toolbarColor;
    private int savedPosition = -536870913;
    private int tempPosition = -536870913;

    /**
     * serviceStarted means a bind has already been requested, so onStart does not bind a second
     * time before the connection arrives; onStop resets both flags after it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, so a Runnable posted
     * from a background task callback runs the dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the default display's rotation in onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's "AutoPlayTrack" extra. It is consumed by whichever comes
     * first, onServiceConnected or refreshList, once the service and the list both exist, and is
     * then reset to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * When the audio service binds, the activity reconciles its list with the service's list,
     * starts a cache sync and then plays any pending track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established.
            ServiceBinder binder = (ServiceBinder)service;
            // The binder only gives a reference to the service, and that reference can yield null,
            // which the check below handles by skipping all list work.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // With no list yet nothing is handed to the service; when the list arrives later,
            // refreshList and the playlist manager receiver do the syncing instead.
            if (playlist != null) {
                if (audioService != null) {
                    // There are three outcomes. If the service holds a non-empty list that
                    // isSamePlaylist matches, the activity adopts the service's object so both
                    // share the current index and state. If it holds a different non-empty list,
                    // neither side changes. If it holds none, or an empty one, the activity's list
                    // is handed to it.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If the service plays the same list, use the service's copy.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // The value 2 is written to playerType and sent as the PLAYER_TYPE
                            // extra at every hand-off in this class, so the service always sees
                            // the same player type from this screen.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    // The sync runs after the list is settled, so the background task snapshots
                    // the final list and sees whether the service plays it.
                    startCacheSync();

                    if (pendingTrackIndex >= 0) {
                        // Pending track has priority, even if a playback start is already pending.
                        playTrack(pendingTrackIndex);
                        pendingTrackIndex = -1;
                        startPlaybackPending = false;
                    } else if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }

            // Rebuilding the menu makes onPrepareOptionsMenu show or hide goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly
            // disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service gets its cache files selected, may reactivate the audio
     * service, is handed to the adapter and triggers a sync. On disconnect the adapter stops
     * querying it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            // The same two calls are repeated in onStart when the service is still bound; a LOADED
            // broadcast for either filename later triggers a resync in AudioCacheServiceReceiver.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38431_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // recyclerView is set in onCreate, before onStart binds, so it exists here; only the
            // adapter can be missing, when no list has been shown yet.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // pendingCallback is set to null and the adapter is detached so rows stop querying a
            // service that has gone away.
            cacheServiceBound = false;
            pendingCallback = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(null);
            }
        }
    };

    // Toggles the visibility of the current time text.
    private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility and then the flag: with timeVisible false the view is
            // hidden and the flag becomes true, and the next run shows it again, which produces
            // the blink.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the position once per run. A -1 position means there is nothing to show, so
            // the bar gets -1 and the text shows "0:00".
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so pausing or stopping ends the loop and restarting it takes a
                    // fresh post.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent for the cache service to fire after a
     * download. With flags 0 a match on request code plus Intent.filterEquals, which ignores
     * extras, returns the existing PendingIntent with its old extras, so callers pass a unique
     * request code to keep each track's index and title apart.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index,
                                                String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY command for AudioService that carries the player type, track index, playlist
     * id and manager prefix, plus a nested PendingIntent that asks the playlist manager to load
     * the saved JSON list for the service.
     */
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        intent.putExtra("com.callara.extra.TRACK_INDEX", index);

        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast38431_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is present and non-empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent loadIntent =
                Podcast38431_PlaylistManager.createLoadIntent(context, "Podcast38431_playlist.json");
        // The nested load PendingIntent gets its own id from IdGenerator for the same reason as in
        // buildPlayPendingIntent, so separate calls do not share one PendingIntent.
        int requestCode = IdGenerator.nextId();
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Builds share text from an item: the title with a parenthesised detail list, then the item's
     * uri, all wrapped in the listening_to string. Without a title only the uri is used, and with
     * neither only the empty text goes into the string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // Details appear only if at least one of artist, album and date is present, and
                // the commas are placed by the branch taken. Title "Ep 1" with artist "A" and
                // album "B" gives "Ep 1 (A, B"; with only a date it gives "Ep 1 (" followed by the
                // date; then ")" closes either.
                if (hasArtist || hasAlbum || hasDate) {
                    // Adds "(artist, album, date)" after the title, leaving out missing parts.
                    String details = title + " (";
                    // Shows the date only, with month and weekday names abbreviated by DateUtils;
                    // no time of day is included.
                    int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(), dateFlags);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details
                                    + DateUtils.formatDateTime(this, date.getTime(), dateFlags);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details = details + ", "
                                    + DateUtils.formatDateTime(this, date.getTime(), dateFlags);
                        }
                    }
                    title = details + ")";
                }
                // The detailed title and the uri are joined by one space; this branch is reached
                // only with a non-empty title.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Entry point for setting a ringtone, notification or alarm sound once write-settings access
     * is known. It records the pending request, then runs it at once if storage permission is
     * granted, or asks for the permission and finishes in onRequestPermissionsResult.
     */
    private void handleStoragePermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneTrack = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the message dialog comes first; its
            // OK button makes the actual request with the saved pendingRequestCode, and Cancel or
            // dismissal clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast38431.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneTrack = -1;
                    }
                });
            } else {
                // Without a rationale the request goes straight out, and the result arrives in
                // onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[]{ permission }, requestCode);
            }
        } else {
            // The permission is already held, so the request code maps directly to a type: 1 to
            // ringtone, 2 to notification, 3 to alarm. Unknown codes do nothing, and the pending
            // pair is cleared either way.
            switch (requestCode) {
            case REQUEST_RINGTONE_FOR_TRACK:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND_FOR_TRACK:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_FOR_TRACK:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            pendingRequestCode = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is not older than the
     * given age. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * NOT_LOADED makes the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.callara.Podcast38431.PlaylistManager.action.LOAD",
                null, this, Podcast38431_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38431_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Pending state is cleared first, so cancelling the progress dialog no longer cancels a task
     * that has already finished; the dialog swap itself is posted through the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Inside the post, the progress dialog is removed, the fields are filled and the
            // scroll is reset to the top before showDialog, because onPrepareDialog reads those
            // fields while it prepares the info dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_AUDIO_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to both the service and the local list, so they stay consistent
     * whichever one plays next, then stores the mode's name under "REPEAT_MODE" in the named
     * preferences and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes the preference synchronously before the toast appears.
        SharedPreferences sharedPref =
            getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is reused, so quick repeated taps replace the visible text instead of
                // queueing one toast per tap.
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

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always cleared, so
     * onPrepareDialog hides those sections and shows only the title, the status block and the
     * description.
     */
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        // The check compares references with the StreamInfo.empty() result that callers pass on
        // failure, so that result keeps only the item title. With real info, a title "Radio" and
        // song "X" become "Radio", two line separators, then "X".
        if (info != null && info != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + crlf + crlf + info.getSongTitle() :
                    item.title;

            String status;
            // Any non-zero status shows the online text; only 0 shows the offline text. Listener
            // counts and bitrate follow, one per line.
            if (info.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            trackInfoShoutcast =
                    status + crlf +
                    getString(R.string.metadata_current_listeners,
                              info.currentListeners,
                              info.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument; back
     * or an outside touch goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Resolves the file name through the cache service's folder and checks that the file exists on
     * disk. A null service or a null or empty name gives false.
     */
    private boolean isFileCached(AudioCacheService service, String filename) {
        boolean fileOk = false;

        if (service != null && filename != null && filename.length() > 0) {
            File file = new File(service.getFilePath(filename));
            if (file.exists()) {
                fileOk = true;
            }
        }

        return fileOk;
    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Finds the view lazily and does nothing if the current layout has no time_current view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Shows an explanation before sending the user to the system screen that grants this package
     * write-settings access. The return lands in onActivityResult with REQUEST_WRITE_SETTINGS,
     * which resumes from the pending pair saved here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package uri opens that screen already focused on this app's
                            // entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.callara"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneTrack = -1;
                }
            });
    }

    /**
     * Merges a freshly loaded or expanded list with what the service plays, then hands the new
     * list to the service. If the service plays an unrelated list, nothing is changed and the
     * service keeps its own list.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            // Synchronize new list with the one the service is currently playing.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list equals the activity's current one, the index is already
                // right and only the playback state is copied; callers have just stored the new
                // list in the field, so this compares against it.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. Example: index 3 holds another
                    // episode, the current one sits at 5 in the new list, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that found nothing leaves -1, which isValidIndex rejects, so the
                    // new list keeps its own index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The state is copied even in the equal-list case, so the list's playbackState
                // tracks the service for the context menu.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in track_title, finding the view lazily.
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
     * Starts playback of one index. It moves the list's cursor, hands the list to the service and
     * sends it a play command. Nothing is sent when the adapter is missing or has no item at that
     * index, or when no service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", index);

                // The track resumes at the position the cache service saved for its uri; a
                // negative value means none, so playback starts from the beginning.
                if (cacheService != null) {
                    int position = cacheService.getPosition(item.uri);
                    if (position >= 0) {
                        intent.putExtra("com.callara.extra.SEEK_TO", position);
                    }
                }

                startService(intent);

                // Setting trackTitleView to null makes setStatusText look the view up again next
                // time.
                trackTitleView = null;

                // This runs only when a service reference is still held after
                // onServiceDisconnected set serviceBound to false, so it re-binds with the same
                // play intent.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and, for the
     * ringtone type only, a telephony device. The first failing check shows a long toast; if all
     * pass, SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                                       ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder);
                            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE",
                                            ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(
                            R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this,
                message,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for toast messages; every caller
     * here passes only those types, and any other value throws.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. An empty list shell
     * carrying the id and settings is stored as the manager's current list, the manager saves
     * after expanding, and its EXPANDED or ERROR broadcast stops the animation that starts here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38431.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38431_PlaylistManager.class);
        // The id, source, modes and item class match the list built directly in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38431/podcast_playlist_12";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38431_Episode";
        Podcast38431_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38431_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38431_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38431_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38431_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38431_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current list, creating the adapter the first time and later only swapping the list
     * and cache service in. It then restores the saved scroll position and consumes any pending
     * auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast38431));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        // The scroll restore comes before any playback, so a refreshed list reopens where the user
        // left it.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java binds && before ||, so playback starts when the service is stopped, or when
                // it is paused on a different list. Paused on this list, nothing starts and the
                // pending index is still dropped.
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else {
                // With no pending index and no start request there is nothing to consume, so the
                // method returns early.
                if (!startPlaybackPending) {
                    return;
                }
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrent) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Scrolls to the index saved under "listIndex" in this activity's preferences, or to 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can return to it, together with
     * the list's state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and it is stored
            // as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings grant does not exist at runtime, so the access counts as
     * given.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Cancels any running sync with interruption and starts a fresh one, which snapshots the list
     * and the services when it begins.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only a phone type of NONE blocks setting a
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view while a reload runs. If the menu has not been built
     * yet, the flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Start it once the menu item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a later
     * menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The list goes to the manager through its static current-playlist setter before SAVE is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38431.PlaylistManager.action.SAVE",
                null, this, Podcast38431_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38431_playlist.json");
        Podcast38431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when an "episode" that represents a playlist item is selected.
     * @param index is the position (from 0 through n - 1) of the track to show.
     */
    @Override
    public void onEpisodeClick(int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38431_Episode.class);
        // CLEAR_TOP reuses an Episode activity already on the task and closes the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // Make sure the next activity uses the same playlist.
        Podcast38431_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast38431.this,
                new ActivityLauncher(Podcast38431.this, intent));
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        // Menu items are added only for a valid index; each one stores the index as its item id so
        // onContextItemSelected knows the row.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a cache service only the share option can appear. With one, remote items
            // that are neither local files nor downloaded get the download and stream options;
            // every other item gets the play controls.
            if (cacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheState state;
                        // A download is offered only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is additionally withheld
                        // while it streams.
                        boolean canDownload = cacheService != null
                                && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.QUEUED
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null
                            && cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (state = cacheService.getStatus(item.uri)) != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // A row counts as current only if the service plays this very list and the row
                    // is the list's current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current row while playing or paused, and rewind appears
                    // once it has moved past 0. A row that is not current gets rewind when the
                    // cache has a saved position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded items the list's playbackState is used rather than
                    // the service's flags, and Play stays available unless the current row is
                    // playing.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose download exists in the cache.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added at the end of every menu built for a valid index.
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the list to the service and plays the list's current index, or index 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX",
                                 playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                       null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                       null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it. Otherwise
                // only the local cursor moves and the rows are redrawn to show the new current
                // row, and without a list a toast appears.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPrevAction(),
                                       null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(),
                                   null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat cycle steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                // It starts from the playlist's current mode, or from OFF without a playlist.
                Playlist.RepeatMode currentRepeatMode =
                        playlist != null && playlist.repeatMode != null
                                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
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
        // The item id is the track index set in populateContextMenu; -1 goes to the superclass
        // untouched.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            // Each sound action first needs write-settings access, then storage permission.
            // handleStoragePermission runs directly when write access exists, and otherwise the
            // settings screen comes first.
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_ALARM_FOR_TRACK, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_FOR_TRACK, index);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only remote, non-live items can be downloaded. The play PendingIntent
                        // gets a fresh request code and is given to the cache service, so playback
                        // starts automatically once the download finishes.
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent =
                                buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                        audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // With no bound cache service the same request goes out as a
                                    // DOWNLOAD intent that carries the autoplay flag and the
                                    // PendingIntent.
                                    Intent intent =
                                        new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(),
                                                   AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Plain download: same filters as above, but with no autoplay
                                // intent.
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent =
                                    new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                               null, getApplicationContext(),
                                               AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_NOTIFICATION_SOUND_FOR_TRACK, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_FOR_TRACK, index);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                // Stop and pause act only when the service plays this list and the selected row is
                // its current index; it is reactivated with player type 2 first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.callara.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stream and Play share playTrack; the service decides how the uri is played.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(index);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // For the current row the service seeks to 0 and the cache's saved position is
                    // set to 0, so playback restarts at the beginning.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        // For any other row only the saved position is cleared, so its next
                        // playTrack starts at 0 instead of resuming.
                        cacheService.setLevel(playlist.getUri(index), 0);
                        rewound = true;
                    }

                    // Rows are redrawn only when something was rewound, so any position indicators
                    // update.
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildListeningText(audioItem);
                            // Falls back to a generic listening text built from the accent
                            // colour's resource name.
                            if (shareText.length() == 0) {
                                shareText = getString(
                                    R.string.listening_to, ResourceLookup.getName(this, accentColor));
                            }
                            // Plain-text ACTION_SEND lets the user choose any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        // showDialog runs onPrepareDialog, which starts the actual fetch for
                        // pendingTrackItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_RINGTONE_FOR_TRACK, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_FOR_TRACK, index);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38431_activity_title);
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
        final String theme = "material";

        // The theme name is passed to the shared helper, which decides whether the parent screen
        // is reachable.
        return activityHelper.isReachable(this, theme);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if access was granted and a request is
        // pending, the flow continues with the storage permission; otherwise the pending pair is
        // cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneTrack != -1) {
                    handleStoragePermission(pendingRequestCode, pendingRingtoneTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list view, restores dialog and menu state from a saved bundle, reads the
        // auto-play extra, then either starts a playlist load or builds the list at once.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38431_activity_title);

        // Fixed size tells RecyclerView that content changes do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get theme colors for Activities.
        if (accentColor == -1) {
            // Looked up only once per instance, while the field still holds its -1 default.
            accentColor = ResourceLookup.getId(this);
        }

        boolean pendingTrackInfo = false;
        // pendingTrackInfo becomes true when the info dialog was showing or a fetch was in
        // progress; it then shortens the playlist max age to 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text is written back to the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // These flags keep the refresh item and its animation in step with a playlist manager
            // task that outlives the activity.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index -1 means no auto-play; refreshList or onServiceConnected plays a value of 0 or
            // more.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create, so only a later caller can ask for track 0.
        startPlaybackPending = false;

        // While the manager is still loading for an earlier instance, no new load is sent; the
        // broadcasts will deliver the list. Expandability is computed only on a fresh start, since
        // a restored bundle already holds it.
        if (Podcast38431_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38431_track_types, R.array.Podcast38431_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation resumes, deferred until the menu
            // exists.
            if (Podcast38431_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38431_track_types,
                R.array.Podcast38431_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long pastDaySeconds = 24L * 60L * 60L * 1000L;
                // The saved JSON list is accepted if younger than a day, but a restored dialog
                // passes 0 instead.
                loadPlaylist(showingTrackInfo || pendingTrackInfo ? 0 : pastDaySeconds);

            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38431/podcast_playlist_12";
                builder = builder.addTracks(this,
                    R.array.Podcast38431_track_files,
                    R.array.Podcast38431_track_titles,
                    R.array.Podcast38431_track_descriptions,
                    R.array.Podcast38431_track_types
                );
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38431_Episode";
                // Don't set the current playlist.
                playlist = builder.build();
                // Shows the list straight away; the audio connection later hands it to the
                // service.
                refreshList();
            }
        }

        // The volume controls should control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An ad is loaded into contentAdLayout now, and again in onDelayedAdLoad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Stores the current rotation of the default display.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Content is filled in later by onPrepareDialog, which runs
     * before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_AUDIO_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text views and scroll view.
            trackInfoView = LayoutInflater.
                    from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a saved bundle will
                            // not reopen a closed dialog.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and drops the dialog, so
                    // the next request creates a fresh one with a new listener. After a result has
                    // arrived pendingTask is null, and this does nothing.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is pinned as an always-visible action. The refresh item is kept only for
     * lists that can be expanded, and an animation deferred by startRefreshAnimation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without refresh support the reference is set to null, so startRefreshAnimation only
            // sets the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    /**
     * Cancels the info fetch and drops the service reference so no later callback acts on the
     * destroyed activity.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assumed handled; the branches that do nothing set false, so the superclass sees those
        // items.
        boolean handled = true;
        Intent intent;

        switch (item.getItemId()) {
        // Opens the current episode only when the service plays this list and the list has a
        // current index; otherwise a toast says there is no current track.
        case R.id.goto_current_track:
            boolean finished = true;

            if (playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingCurrent && currentIndex != -1) {
                    finished = false;
                    intent = new Intent(this, Podcast38431_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);
                    // Make sure the next activity uses the same playlist.
                    Podcast38431_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }

            if (finished) {
                Toast.makeText(this,
                 R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        case R.id.refresh:
            // The scroll position is saved first, because the list delivered after expansion goes
            // through refreshList, which restores it.
            saveListPosition();
            expandPlaylist();

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        // Repeat options act only with a list; otherwise they go to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            {
                String shareText = "";
                // Uses the service's now-playing text unless it is empty or the no_track text, and
                // appends the current item's uri after a space. Example: text "Song" and uri "U"
                // give the listening_to text with "Song", then " U".
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service has no active track, the list's current item is described
                    // instead.
                    shareText = buildListeningText(playlist.getCurrentItem());
                }
                // The same generic fallback as the context menu share, used when no text could be
                // built.
                if (shareText.length() == 0) {
                    shareText = getString(
                        R.string.listening_to, ResourceLookup.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
            }
            break;
        // Shuffle items report false so the superclass can handle them.
        case R.id.shuffle_mode_off:
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition return to the same row after recreation
        // or a reload.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Before the info dialog shows, each of the five sections is made visible only when its
        // text is non-empty and hidden with its heading and divider otherwise, and the
        // description's scroll offset is restored.
        if (id == DIALOG_AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleTextView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                         getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingTrackItem. Live streams
            // are queried by Downloader, asset files through AssetInfoTask and other uris through
            // StreamInfoTask, and each result is posted back through the handler.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {
                    // For a live stream URL not matching lastBadHtml the Downloader runs;
                    // otherwise the dialog skips fetching and shows only the item's own title and
                    // description.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        Downloader.DownloadListener callback =
                                new Downloader.DownloadListener() {
                            // The downloader sends back the parsed stream details. On failure,
                            // StreamInfo.empty() follows onError and shows the dialog with only
                            // the title and description.
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int errorCode) {
                            }
                        };
                        pendingTask = new Downloader(callback);
                        ((Downloader) pendingTask).execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener callback =
                            new TrackInfoListener() {
                        // A null TrackInfo counts as failure: the progress dialog closes and a
                        // short toast appears. Otherwise the fields are filled and the info dialog
                        // replaces the progress dialog.
                        public void onTrackInfo(final TrackInfo info) {
                            // Track info could be retrieved. Show it.
                            if (info != null) {
                                // Pending state is cleared before the post, so a cancel arriving
                                // in between finds no task to cancel.
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            trackInfoTitle = info.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = item.description;
                                            showDialog(DIALOG_AUDIO_TRACK_INFO);
                                        }
                                    });
                                }
                            } else {
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            Toast.makeText(
                                                    Podcast38431.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String fullAudioFilename = item.uri;
                            // Assets live under the list's folder when one is set: folder "audio"
                            // and uri "ep1.mp3" open "audio/ep1.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                fullAudioFilename = playlist.folder + "/" + fullAudioFilename;
                            }
                            AssetFileDescriptor descriptor =
                                    getAssets().openFd(fullAudioFilename);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task never starts, so the pending
                            // state is cleared here and the failure is reported the same way as an
                            // empty result.
                            e.printStackTrace();
                            // Show a toast for the failure.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(
                                            Podcast38431.this, R.string.unable_to_get_track_info,
                                            Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other uri is read by StreamInfoTask with the same callback.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, such as a dialog shown again without a request, it closes
                // at once with the failure toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(
                                     Podcast38431.this, R.string.unable_to_get_track_info,
                                     Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto_current_track only when the service plays this list and the list has a current
     * index, the same test that onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable goto current menu item if service is playing this playlist.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean available = false;
            if (playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingCurrent && currentIndex != -1) {
                    available = true;
                }
            }
            item.setVisible(available);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE_FOR_TRACK:
            // An empty result array, which occurs when the request is interrupted, is treated as a
            // denial; only a grant goes on to set the sound for the saved track.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_NOTIFICATION_SOUND_FOR_TRACK:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_ALARM_FOR_TRACK:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, granted or not, so a stale track index cannot leak into a
        // later request.
        pendingRequestCode = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * On return to a stopped activity, an expandable list is refreshed according to the manager's
     * saved status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38431_PlaylistManager.readStatus(this);
            // EXPANDED triggers a fresh expansion, and SAVED reloads the JSON if it is under a day
            // old; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long pastDaySeconds = 24L * 60L * 60L * 1000L;
                loadPlaylist(pastDaySeconds);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog fields, flags and status text so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read live from the open dialog, so a restored dialog
                // reopens at the same spot.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the broadcast receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; playTrack and the other controls
        // start it with startService when a command is sent.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                    "com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound; being started keeps it alive after onStop
        // unbinds.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheIntent = new Intent(
                    "com.callara.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // When the cache service is still bound, the cache files are selected again, as in
            // onServiceConnected.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38431_cache.dat");
        }

        // Cache broadcasts drive row redraws, resyncs and toasts in AudioCacheServiceReceiver;
        // LocalBroadcastManager delivers them only within this app.
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Player broadcasts update rows, the progress bar and the status text in
        // AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.callara.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.callara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager broadcasts deliver loaded or expanded lists and report errors.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.callara.Podcast38431.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves the list, stops the sync, unbinds both services, unregisters every receiver and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved here unless the manager is still saving or expanding, so a
        // save does not overlap that work.
        if (playlistExpandable && !Podcast38431_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService(null);
        }

        // The cache is saved before the unbind below sets cacheService to null.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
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

        // Views are dropped so the next access finds them again in the current layout.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and the previous toolbarColor is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called by the base class to set audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles notification from the playlist preparation service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives playlist manager results. LOADED and EXPANDED install the delivered list and
         * sync it with the service, NOT_LOADED starts an expansion, and an expansion error stops
         * the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old list; a service with no list also counts as the same list.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // A delivered list always starts with repeat off and with the mode getShuffleMode
                // returns.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast38431_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast38431.this.playlist = playlist;
                    Podcast38431.this.playlist.repeatMode = repeatMode;
                    Podcast38431.this.playlist.shuffleMode = shuffleMode;

                    // Syncing comes before refreshList, so a pending auto-play sees the service's
                    // index and state already merged into the new list.
                    syncPlaylistWithService(Podcast38431.this.playlist);

                    refreshList();
                    // A loaded list is saved back immediately; the expanded branch below omits
                    // this step because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    // If the service was on the old version of this list, or on none, it switches
                    // to the new object; syncPlaylistWithService has already handed it over when
                    // the ids matched.
                    if (samePlaylist) {
                        audioService.setPlaylist(Podcast38431.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expand one now.
                expandPlaylist();

            } else if ("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast38431_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast38431.this.playlist = playlist;
                    Podcast38431.this.playlist.repeatMode = repeatMode;
                    Podcast38431.this.playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(Podcast38431.this.playlist);

                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(Podcast38431.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh animation stops on expansion whether or not a list was delivered.
                stopRefreshAnimation();
            } else if ("com.callara.Podcast38431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38431.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING
                    // needs handling, to stop the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Both ringtone outcomes are received but change nothing on this screen.
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw rows, a deletion of a listed uri
     * shows a toast, reloaded cache files trigger a resync, and errors show their message.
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
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOfUri(fromUri);
                        if (position != -1) {
                            Toast.makeText(
                                    Podcast38431.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity selects in onStart and
                    // onServiceConnected trigger a resync.
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38431_cache.dat")) {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages are ignored, so no blank toast appears.
                String message =
                        intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38431.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles notifications from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so this screen shows only its own list's
            // playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // A state change redraws every row so the play and pause indicators follow the
            // service.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // The progress bar and the time text jump to the broadcast position; without a bar
                // nothing is updated.
                if (progressBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Player errors replace the status text, which onSaveInstanceState then keeps.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's entries into line with the files on disk and with what the player
     * is doing, and tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean inCache;
            // The fields are copied once so the loop works on one list and one service even if the
            // main thread replaces the fields meanwhile.
            final AudioCacheService cacheService = Podcast38431.this.cacheService;
            final Playlist playlist = Podcast38431.this.playlist;

            if (playlist != null && cacheService != null) {
                // Storage and download availability are read once per run; unavailable storage
                // makes every downloaded file count as missing.
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean networkAvailable = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The item the service is playing, if it plays this list.
                    AudioItem item = playingCurrent ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks for cancellation on each item so a newer sync can take over
                    // quickly.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            boolean playing = audioItem.isSameAs(item);

                            // Sync the cached item with local state (downloaded, etc.)
                            if (cacheService.containsEntry(fromUrl)) {
                                // There are two corrections. A downloaded flag whose file is
                                // missing is cleared. A DOWNLOADED state without the flag gets the
                                // flag if the file exists, or else goes back to NONE. Example:
                                // with storage unmounted, storageReady is false, so a downloaded
                                // entry loses its flag and changed becomes true.
                                CacheItem cacheItem = cacheService.getItem(fromUrl);
                                if (cacheItem.downloaded) {
                                    inCache =
                                            storageReady && isFileCached(cacheService, cacheItem.fileName);
                                    if (!inCache) {
                                        cacheService.setFlag(fromUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    inCache =
                                            storageReady && isFileCached(cacheService, cacheItem.fileName);
                                    if (inCache) {
                                        cacheService.setFlag(fromUrl, true);
                                    } else {
                                        cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued entries resume downloading when the network is allowed,
                                // for remote non-live items only. Otherwise an entry still marked
                                // PLAYING or STREAMING that is not the service's current item
                                // becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (networkAvailable &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !playing)) {
                                    // Not playing anymore.
                                    cacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Sync playing states with the cache.
                            if (playingCurrent && playing) {
                                // The service's current item gets STREAMING or PLAYING while it
                                // plays, depending on isStreaming, or PAUSED while paused; a
                                // stopped player leaves the entry as the code above set it.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(
                                                fromUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(
                                                fromUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(
                                            fromUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file-presence corrections run; playing states
                    // stay untouched until the service binds and a new sync starts.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;

                            // Sync the cached item with local state (downloaded, etc.)
                            if (cacheService.containsEntry(fromUrl)) {
                                CacheItem cacheItem = cacheService.getItem(fromUrl);
                                if (cacheItem.downloaded) {
                                    inCache =
                                            storageReady && isFileCached(cacheService, cacheItem.fileName);
                                    if (!inCache) {
                                        // The downloaded file is no longer available.
                                        cacheService.setFlag(fromUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    inCache =
                                            storageReady && isFileCached(cacheService, cacheItem.fileName);
                                    if (inCache) {
                                        cacheService.setFlag(fromUrl, true);
                                    } else {
                                        // The downloaded file is no longer available.
                                        cacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (cacheService != null) {
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns its boolean autoboxed, so the cast recovers it.
            boolean changed = (Boolean) result;

            // A cancelled task does not redraw, because the newer task will report its own
            // changes.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
