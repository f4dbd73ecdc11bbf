/*
 * Shows one podcast's episode list and lets the user play, stream, download, delete, share and
 * inspect episodes. The list comes from resource arrays, either built in place or loaded and
 * expanded by the playlist manager service, which answers through local broadcasts. While started,
 * the screen is bound to the playback service and the download cache service; onStart binds them
 * and registers four local receivers, and onStop reverses all of it. The `playlist`,
 * `audioService` and `audioCache` fields are shared by every handler and may be null between those
 * calls. A background task reconciles each entry's cache state with the files on disk and with the
 * service's playback before the rows are redrawn.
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
 * Acts as its own click listener for the player buttons and as the adapter's listener for row taps
 * and context menus. Every context menu item carries the row position as its item id and the
 * action as its group id.
 */
public class Podcast_1586779618_606b6c5dc9 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean cacheActionsEnabled;

    /**
     * Holds -1 until onCreate fills it from ResourceLookup.getId. The share actions then pass it
     * to ResourceLookup.getName when they have no track text.
     */
    int toolbarColor = -1;

    /**
     * The list the rows show. It can be replaced by a playlist manager broadcast, or swapped for
     * the service's own instance when both hold the same playlist.
     */
    private Playlist playlist;
    private CacheSnapshot playlistSource;
    /**
     * Set when the playback service connects and cleared in onDestroy, so every use first checks
     * for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop after unbinding. Code that runs
     * while unbound sends intents to the service instead.
     */
    private AudioCacheService audioCache;
    /**
     * The request code (1, 2 or 3) of the pending set-as-sound action, or -1. It survives the
     * rationale dialog, the system settings screen and the runtime prompt, and each of them clears
     * it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The row position that goes with pendingPermissionRequest, or -1 when nothing is pending.
     */
    private int pendingPermissionPosition = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playbackMode = PlayerType.STREAM;
    private CacheRefreshTask cacheTask;
    private Toast toast = null;
    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;

    /**
     * A bind is in flight but not yet connected. onStart checks this flag so it doesn't bind a
     * second time before onServiceConnected arrives.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareItem = true;
    private boolean timeBlinkVisible = false;
    /**
     * The same bound and in-flight pair as above, for the cache service.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    /**
     * True when the list goes through the playlist manager's load and expand path. Only then does
     * onStop save it and onRestart reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Keeps the refresh action in the options menu. When false, onCreateOptionsMenu removes that
     * action.
     */
    private boolean needsRefresh;
    /**
     * Records that progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * True while the track info dialog (id 2) is meant to be open. The OK button and cancelling
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * A track index taken from the launch intent. Whichever of onServiceConnected and refreshList
     * first sees the service consumes it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean retainingConfig;
    private View trackInfoView;
    /**
     * The dialog's scroll offset. onSaveInstanceState captures it from the live view and
     * onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The track info texts that onPrepareDialog puts into dialog 2. They are filled just before
     * showDialog(2) and kept in the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up; it is null
     * otherwise. It is saved so a recreated screen can tell a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The uri of the last live stream whose status lookup returned nothing. It is written from the
     * Downloader callback, and volatile makes that write visible to the thread that reads it
     * later.
     */
    volatile String lastBadHtml;

    private int toolbarSwatch;
    /**
     * Created along with the activity, so posted runnables run on the activity's thread. The fetch
     * callbacks use it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Holds the refresh item only while needsRefresh keeps it in the menu. The progress helpers
     * expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586779618_606b6c5dc9_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch id of -1 is ignored, so an earlier valid swatch stays in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchId, int toolbarTextColor) {
        if (swatchId != -1) {
            toolbarSwatch = swatchId;
        }
    }

    /**
     * When the service connects, it is reconciled with the local list. If the service has no list
     * or an empty one, it takes this one. If it holds the same playlist, this screen adopts the
     * service's instance, which carries the live index and state, and hands it to the adapter. A
     * service holding some other playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. The null check below covers
            // a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cache states can only be matched against playback once the service is known, so
                // the reconcile task runs again here.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // A track index from the launch intent takes priority over playing the first
                // track. Either way, the request is consumed after one use.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Whether goto_current_track is visible depends on the service, so the menu is
            // rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told which cache files to use and is attached to the
     * adapter. The reconcile task then runs so every row shows a state that matches the disk.
     * onStart repeats the two file calls when the service is already bound.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.preloadFile("Podcast_1586779618_606b6c5dc9_cache.dat");
            if (audioService != null && playlist != null) {
                // The cache can connect after the playback service, so the service is marked
                // active again if it is playing this list.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCache);
            }
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Detaches the cache from the adapter so rows stop reading a service that has gone
            // away.
            playlistSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }
            if (timeBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkVisible = !timeBlinkVisible;
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Wraps the play intent for later use, such as autoplay after a download. The caller passes a
     * fresh code from IdGenerator.nextId. The platform compares PendingIntents without their
     * extras, so with flags 0 a repeated code could return an earlier intent that still carries
     * old extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int position, String title, int code) {
        Intent intent = buildPlayIntent(context, playlist, position, title);
        return PendingIntent.getService(context, code, intent, 0);
    }

    /**
     * Builds a PLAY intent for the playback service with the track index, player type, playlist
     * id, the manager's package prefix and, when present, the title. It also embeds a
     * PendingIntent around the manager's load intent for the playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", (Uri) null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", position);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586779618_606b6c5dc9_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1586779618_606b6c5dc9_PlaylistManager.createLoadIntent(context, "Podcast_1586779618_606b6c5dc9_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "listening_to" from the item. For example, title "Intro", no album,
     * artist "Host" and a date give "Intro (Host, <short date>) <uri>". A blank title gives the
     * uri alone, and a null item or an empty uri leaves the argument empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String listenTo = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String dateStr = audioItem.date;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (dateStr != null && dateStr.length() > 0);

                // The parentheses appear only when at least one of album, artist or date is
                // present. Inside them the parts are joined by ", " in the order album, artist,
                // date.
                if (hasAlbum || hasArtist || hasDate) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasDate) {
                            // The date text is parsed by DateParser and formatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(dateStr);
                            track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasDate) {
                            Date date = DateParser.parse(dateStr);
                            track += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(dateStr);
                        track += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    track += ")";
                }
                if (track.length() > 0) {
                    track += " ";
                }
                track += audioItem.uri;
                listenTo = track;
            } else {
                track = audioItem.uri;
                if (track != null && track.length() > 0) {
                    listenTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listenTo);
    }

    /**
     * Runs a set-as-sound action once storage write access is held. Request codes 1, 2 and 3 map
     * to sound types 1, 2 and 4. Without the permission, it asks for it, first explaining why when
     * the platform says a rationale is due. The action then resumes in onRequestPermissionsResult
     * under the same request code.
     */
    private void saveWithStoragePermission(final int requestCode, final int position) {
        // Stored before any prompt so that the result callback, which gets only the request code,
        // can find the row.
        pendingPermissionRequest = requestCode;
        pendingPermissionPosition = position;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Every answer but the positive one drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is reused, so
                                        // onRequestPermissionsResult maps it back to the right
                                        // sound type.
                                        ActivityCompat.requestPermissions(Podcast_1586779618_606b6c5dc9.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            } else {
                // No explanation is due, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The permission is already held, so the action runs now. For example, code 3 at row 5
            // calls setAsRingtone(5, 4), the alarm type. The pending state is then cleared.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, 1);
                    break;
                case 2:
                    setAsRingtone(position, 2);
                    break;
                case 3:
                    setAsRingtone(position, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON. maxAge is passed through in
     * milliseconds, and onCreate passes 0 or one day. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.LOAD", (Uri) null, this, Podcast_1586779618_606b6c5dc9_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779618_606b6c5dc9_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields for a live stream and opens dialog 2 on the handler's thread.
     * The fetch state is cleared first so that a later cancel of the progress dialog has nothing
     * left to cancel.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed. The next showDialog(3)
                    // then builds it again and runs a new fetch in onPrepareDialog.
                    removeDialog(3);
                    String streamInfoString;
                    // The check is by reference against StreamInfo.empty(), the same instance the
                    // Downloader path passes when it has nothing.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String br = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds one line per fact, joined by the platform line separator: online
                        // or offline status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        streamInfoString = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + br +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        streamInfoString = "";
                    }
                    trackInfoShoutcast = streamInfoString;
                    // A live stream has no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. The cancel
     * listener covers back or an outside tap, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    /**
     * Sends the user to the system screen that grants this app permission to change system
     * settings. The answer comes back through onActivityResult with request code 50, which then
     * continues into saveWithStoragePermission.
     */
    private void requestWriteSettingsPermission(final int code, final int position) {
        pendingPermissionRequest = code;
        pendingPermissionPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The settings intent targets this package by its "package:" uri.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Applies the repeat mode to the service, the local list and the shared preferences file under
     * REPEAT_MODE. A non-empty message is shown in one reused toast, so rapid taps replace its
     * text instead of stacking new toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes to storage before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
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

    /**
     * True when the uri is non-null and differs from the last stream whose status lookup gave
     * nothing. For example, after a failed lookup of uri U, U returns false while any other uri
     * returns true.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // True when the cache service has the file on disk
    private boolean cachedFileExists(AudioCacheService audioCache, String fileName) {
        // The null and empty checks come first, so no File is built from a missing name and no
        // path is requested from a null service.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getFilePath(fileName)).exists();
    }

    /**
     * Caches the title view after the first lookup and remembers the text in statusText.
     * onSaveInstanceState stores that text, so it can be shown again after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time label once and keeps it; a missing view is skipped.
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
     * Moves the list's cursor and starts playback of that row through the service. It does nothing
     * if the adapter has no item there or if the service isn't connected yet.
     */
    private void playTrack(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(listPosition);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives the whole list, so it can move to the next and previous
                // tracks itself.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", listPosition);
                if (audioCache != null) {
                    // A non-negative position stored by the cache for this uri becomes the SEEK_TO
                    // extra, so playback resumes where it stopped.
                    int audioAudioId = audioCache.getPosition(audioItem.uri);
                    if (audioAudioId >= 0) {
                        intent.putExtra("com.callara.extra.SEEK_TO", audioAudioId);
                    }
                }
                startService(intent);
                // Dropping the cached view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service was connected earlier but has since been unbound, the same intent
                // is used to bind it again.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index is
     * valid, that the item isn't a live stream and, for type 1, that the device has telephony.
     * Each failed check shows its own toast. When all pass, SetRingtoneService receives the item,
     * the list's folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is the ringtone, which a device without a phone radio can't use.
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1 to the ringtone text, 2 to the notification sound text and 4 to the alarm
     * sound text. Any other value throws IllegalArgumentException, so the request codes 1 to 3
     * must be translated before they get here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeName;
        switch (ringtoneType) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(typeName);
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Brings each entry's cache record in line with the disk and with the playback service, off
     * the main thread. It returns true when any record changed, and onPostExecute then redraws the
     * rows once. It loops over every entry and stops early if cancelled, for example by onStop.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean modified = false;
            // The fields are copied once, so the loop works on the same list and cache even if a
            // callback replaces the fields while it runs.
            final Playlist playlist = Podcast_1586779618_606b6c5dc9.this.playlist;
            final AudioCacheService audioCache = Podcast_1586779618_606b6c5dc9.this.audioCache;
            if (playlist != null && audioCache != null) {
                // Storage availability and whether downloads are allowed are read once for the
                // whole pass.
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean isExternalStorageWritable = StorageUtils.isDownloadAllowed();
                boolean playlistMatches;
                AudioItem fromServiceOrAllStopped;
                // When the service is known, the loop also corrects playing states. The current
                // item is compared against AudioItem.empty() when the service holds another list,
                // so no row counts as current.
                if (audioService != null) {
                    playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches) {
                        fromServiceOrAllStopped = audioService.getCurrentItem();
                    } else {
                        fromServiceOrAllStopped = AudioItem.empty();
                    }
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceUrl = item.uri;
                            // Marks the row the service is currently on, when the service plays
                            // this list.
                            boolean matchesMainOrBackupTitle = item.isSameAs(fromServiceOrAllStopped);
                            if (audioCache.containsEntry(sourceUrl)) {
                                CacheItem cacheItem = audioCache.getItem(sourceUrl);
                                // A record flagged as downloaded whose file has gone, or whose
                                // storage is unavailable, loses the flag.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = hasExternalStorage && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setFlag(sourceUrl, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasExternalStorage && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCache.setFlag(sourceUrl, true);
                                    } else {
                                        audioCache.setStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is sent to download only when downloads are
                                // allowed, and only if it is remote and not a live stream.
                                if (isExternalStorageWritable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCache.download(item.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatches || !matchesMainOrBackupTitle) {
                                        audioCache.setStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current track is set to STREAMING or PLAYING while it plays, or
                            // to PAUSED while paused. A stopped current track keeps whatever state
                            // it had.
                            if (playlistMatches && matchesMainOrBackupTitle) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCache.setStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCache.setStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    audioCache.setStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, because nothing can say which
                    // track is playing.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileSourceName = item.uri;
                            if (audioCache.containsEntry(fileSourceName)) {
                                CacheItem cacheItem = audioCache.getItem(fileSourceName);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = hasExternalStorage && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCache.setFlag(fileSourceName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasExternalStorage && cachedFileExists(audioCache, cacheItem.fileName);
                                    if (fileExists) {
                                        audioCache.setFlag(fileSourceName, true);
                                    } else {
                                        audioCache.setStatus(fileSourceName, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCache;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean modified = (Boolean) result;
            // A cancelled pass redraws nothing, even if it changed records before stopping.
            if (!isCancelled() && modified && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the cache service's local broadcasts. Status changes redraw the rows, a deleted
     * file that belongs to this list shows a toast, a freshly loaded cache file reruns the
     * reconcile task, and errors carrying a message are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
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
                // Only deletions of uris found in this list are reported; other screens' files
                // stay silent.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1586779618_606b6c5dc9.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files this screen asked for trigger a new pass. Both the
                // shared "audio_cache.dat" and this podcast's own file count.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1586779618_606b6c5dc9_cache.dat"))) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1586779618_606b6c5dc9.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the local one,
     * is reconciled with the service and redrawn. A list that couldn't be loaded is rebuilt by
     * expanding it. An expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isMainPlaying = true;
                // Java gives && precedence over ||. So isMainPlaying is false with no service, or
                // when the service holds a list other than this one. It stays true when the
                // service holds no list at all.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isMainPlaying = false;
                }
                // Every loaded list starts with repeat OFF, whatever was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1586779618_606b6c5dc9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field already refers to the new list here, so syncPlaylist compares the
                    // service's list against it.
                    syncPlaylist(playlist);
                    refreshList();
                    // Only a freshly loaded list is saved back here. The EXPAND request already
                    // asks the manager to save after expanding.
                    savePlaylist();
                    if (isMainPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isMainPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isMainPlaying = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast_1586779618_606b6c5dc9_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (isMainPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops even if the manager produced no list.
                hideRefreshProgress();
            } else if ("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands the new list to the service while keeping its current track. If the service's list
         * has different contents but is the same playlist, the current index is carried over. The
         * service's own index is used when it still points at its current item; otherwise the item
         * is searched for in the new list, first as an item and then by uri. The service's
         * playback state is then copied into the new list.
         */
        private void syncPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        // The service is playing some other playlist, so it keeps that list and
                        // this one isn't pushed into it.
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                        // An index of -1, or one that points at another item, can't be trusted.
                        // For example, with index 3 but the service on the item now at row 5,
                        // indexOf finds 5.
                        if (serviceTrackIndex == -1
                                || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                            AudioItem serviceCurrentItem = audioService.getCurrentItem();
                            if (serviceCurrentItem != null) {
                                serviceTrackIndex = newPlaylist.indexOf(serviceCurrentItem);
                                if (serviceTrackIndex == -1) {
                                    serviceTrackIndex = newPlaylist.indexOfUri(serviceCurrentItem.uri);
                                }
                            } else {
                                serviceTrackIndex = -1;
                            }
                        }
                        // An index that can't be found stays -1 and is skipped here, leaving the
                        // new list's cursor as it was.
                        if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                            newPlaylist.setCurrentIndex(serviceTrackIndex);
                        }
                    }
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Mirrors playback broadcasts into the screen, but only while the service holds this list.
     * State changes redraw the rows, position changes move the seek bar and time label when the
     * bar exists, and errors replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen never shows that
            // list's position or errors.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is used both as the bar's progress and, formatted, as the
                    // time label.
                    int rawValue = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(rawValue);
                    setCurrentTimeText(TimeFormatter.formatTime(rawValue));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info and id 3 shows progress while the info
     * is fetched. The Activity calls onPrepareDialog before each showing, and that is where the
     * contents are filled and the fetch starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                dialog = alertDialog;
                break;
            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // builds it again.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * For dialog 2, fills each section from the trackInfo fields. For dialog 3, starts the info
     * fetch for pendingTrackInfoItem and returns at once; the result is shown later on the
     * handler's thread. Each section of dialog 2 hides its heading, divider and text together when
     * its string is null or empty, and shows all three otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        textView.setText(!(trackInfoTitle == null || trackInfoTitle.length() <= 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before that would have no height to move through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets its status through Downloader. An asset is read with
            // AssetInfoTask, and anything else goes to StreamInfoTask. With no item, the progress
            // dialog is removed and an error toast is shown.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream that gave nothing last time skips the network. It goes
                    // straight to showTrackInfo with the empty StreamInfo, which leaves only the
                    // title and description.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public final void onStreamInfo(StreamInfo result) {
                                // Remember the stream whose status page gave nothing
                                if (result == null || result == StreamInfo.empty()) {
                                    // A null or empty result records this uri, so the next request
                                    // for it takes the shortcut above.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public final void onError(String url, int errorCode) {
                            }
                        };
                        Downloader task = new Downloader(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                // Shared by the asset and stream paths. It clears the fetch state, removes the
                // progress dialog and opens dialog 2 with artist, album and year from the result,
                // or with empty strings when the result is null.
                TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo result) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = result != null ? result.artist : "";
                                    trackInfoAlbum = result != null ? result.album : "";
                                    trackInfoYear = result != null ? result.year : "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist.folder;
                        // Asset paths are taken relative to the list's folder. For example, folder
                        // "audio" and uri "ep1.mp3" open "audio/ep1.mp3", while an empty folder
                        // uses "ep1.mp3" as it is.
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                        assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    String unableToGetInfoMessage = getString(R.string.unable_to_get_info_for_track, audioItem.title);
                                    Toast.makeText(Podcast_1586779618_606b6c5dc9.this, unableToGetInfoMessage, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast_1586779618_606b6c5dc9.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Places the current list in the manager's shared slot before sending the SAVE request for the
     * playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.SAVE", null, this, Podcast_1586779618_606b6c5dc9_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779618_606b6c5dc9_playlist.json");
        Podcast_1586779618_606b6c5dc9_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for a row; a negative position does nothing. CLEAR_TOP reuses an
     * episode screen already in the stack. The list is published to the manager first, and the
     * launch goes through AdLoader.showInterstitial inside an ActivityLauncher rather than
     * starting the screen directly.
     */
    @Override
    public final void onEpisodeClick(int playlistPosition) {
        if (playlistPosition < 0) return;

        Intent intent = new Intent(this, Podcast_1586779618_606b6c5dc9_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", playlistPosition);
        Podcast_1586779618_606b6c5dc9_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * False without the cache service. Otherwise true unless the uri is already QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. A STREAMING entry may still be downloaded.
     */
    private boolean canDownloadTrack(String uri) {
        CacheItem.CacheState state;
        return audioCache != null && (state = audioCache.getStatus(uri)) != CacheItem.CacheState.QUEUED
                && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * False without the cache service. Otherwise true unless the uri is STREAMING, DOWNLOADING,
     * DOWNLOADED or PLAYING. Unlike canDownloadTrack, a QUEUED entry may still be streamed.
     */
    private boolean canStreamTrack(String uri) {
        CacheItem.CacheState state;
        return audioCache != null && (state = audioCache.getStatus(uri)) != CacheItem.CacheState.STREAMING
                && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED
                && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Fills a row's context menu. Each item's group id names the action and its item id is the row
     * position, which onContextItemSelected reads back. Remote episodes that aren't downloaded get
     * download and stream actions, judged by the live service. Local or downloaded episodes get
     * play controls, judged by the list's recorded playback state. Share is added last.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCache != null) {
            // The row is current only if the service holds this list and the list's cursor is on
            // this row.
            boolean isCurrentEpisode = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCache.isDownloaded(item.uri)) {
                if (cacheActionsEnabled) {
                    boolean canDownload = canDownloadTrack(item.uri);
                    if (canDownload) {
                        CacheItem.CacheState cacheItemState;
                        cacheItemState = audioCache.getStatus(item.uri);
                        // A track that is already streaming gets the plain download item but not
                        // download-and-play.
                        if (cacheItemState != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                boolean showCancelItem = false;
                // Cancel appears only while the cache reports DOWNLOADING.
                if (audioCache != null && audioCache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                    showCancelItem = true;
                }
                if (showCancelItem) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = canStreamTrack(item.uri);
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Pause needs actual playback, while stop also accepts a paused track.
                if (isCurrentEpisode && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentEpisode && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    // Rewind appears for the current track only once playback has moved past
                    // position 0.
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // A row that isn't current offers rewind when the cache holds a resume
                    // position above 0 for it.
                    int startPlaybackPosition = audioCache.getPosition(item.uri);
                    if (startPlaybackPosition > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // This branch reads the list's stored playback state rather than asking the
                // service. Play is hidden only for the current row while it is Playing.
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isCurrentEpisode || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentEpisode) {
                    // Pause is offered while Preparing too, so a start can be held before sound
                    // begins.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    int startPlaybackPosition = audioCache.getPosition(item.uri);
                    if (startPlaybackPosition > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for a file the cache reports as downloaded.
                if (item != null && audioCache.isDownloaded(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission was granted
     * and a request is still pending, the storage step continues. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1) {
                    if (pendingPermissionPosition != -1) {
                        saveWithStoragePermission(pendingPermissionRequest, pendingPermissionPosition);
                    }
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it holds this list; otherwise they move the local cursor
     * and redraw. The repeat indicator steps through the repeat modes.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), (Uri) null, this, audioService.getClass());
                    int currentTrackIndex;
                    // With no list the play request uses track 0.
                    if (playlist != null) {
                        currentTrackIndex = playlist.getCurrentIndex();
                    } else {
                        currentTrackIndex = 0;
                    }
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When another list is playing, only the local cursor moves, so the other list's
                // playback is left untouched.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), (Uri) null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), (Uri) null, this, audioService.getClass());
                    startService(nextIntent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The current mode is read from the list, so each tap moves to the next repeat
                // mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    /**
     * Runs the action a context menu item names. The group id picks the action, as set in
     * populateContextMenu, and the item id is the row position. An id of -1 and any unknown group
     * go to the superclass; every known group returns true, even when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String notTrackInfoMessage;
        int position = item.getItemId();
        boolean handled = false;
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 need the system write-settings permission first, then storage access.
            // Each passes its own request code so the right sound type is chosen later.
            case 1:
                // Set as ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (!canShare) break;
                String trackDescription;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackDescription = describeTrack(audioItem);
                        // An empty description falls back to the listening_to text with the name
                        // ResourceLookup.getName returns for toolbarColor.
                        if (trackDescription.length() == 0) {
                            trackDescription = getString(R.string.listening_to, ResourceLookup.getName(this, toolbarColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                    } else {
                        trackDescription = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, trackDescription, Toast.LENGTH_LONG).show();
                    }
                } else {
                    trackDescription = getString(R.string.error_no_playlist);
                    Toast.makeText(this, trackDescription, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6:
                // Show track info
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
                break;
            case 11:
                // Download and play
                if (playlist == null) break;
                AudioItem trackInfo = playlist.getItem(position);
                if (trackInfo == null
                        || !trackInfo.isRemote()
                        || trackInfo.type.isLiveStream()) {
                    break;
                }
                // A fresh request code keeps this PendingIntent from reusing one made for another
                // track, since extras don't tell them apart.
                int intentCode = IdGenerator.nextId();
                PendingIntent playIntent = getPlayPendingIntent(this, playlist, position, trackInfo.title, intentCode);
                if (playIntent != null) {
                    // With the cache service unbound, the download and its autoplay intent go to
                    // the service as a DOWNLOAD intent with the same data.
                    if (audioCache == null) {
                        Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.callara.extra.FROM_URI", trackInfo.uri);
                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    } else {
                        audioCache.startDownload(trackInfo.uri, false, true, playIntent);
                    }
                    String actionName = buildEventName();
                    String screenTitle = getActivityTitleForAnalytics();
                    handled = true;
                } else {
                    notTrackInfoMessage = getString(R.string.error_unable_to_start_audio_service);
                    Toast.makeText(this, notTrackInfoMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case 12:
                // Download only
                if (playlist == null) {
                    break;
                }
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem == null) {
                    break;
                }
                if (!selectedItem.isRemote()) {
                    break;
                }
                if (selectedItem.type.isLiveStream()) {
                    break;
                }
                // Download-only runs on the same remote, non-live items as download-and-play. An
                // unbound cache gets an intent with AUTOPLAY false.
                if (audioCache == null) {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCache.download(selectedItem.uri, false);
                    handled = true;
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null) {
                    if (audioCache != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCache.cancelDownload(cancelItem.uri);
                        }
                    }
                }
                break;
            // Stream has no code of its own and falls through to Play, so both start the row
            // through playTrack.
            case 14:
                // Stream
            case 15:
                // Play
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            handled = true;
                        }
                    }
                }
                // Pause and stop act only on the row the service is currently on in this list; any
                // other row is ignored.
                if (handled) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), (Uri) null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            handled = true;
                        }
                    }
                }
                if (handled) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            handled = true;
                        }
                    }
                    // Rewinding the current track seeks the service to 0 and calls setLevel with 0
                    // for its uri. For any other row only setLevel runs, and only if the cache is
                    // bound. Either way the rows are redrawn.
                    if (handled) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            String rewindToUri = playlist.getUri(position);
                            audioCache.setLevel(rewindToUri, 0);
                            handled = true;
                        }
                    } else if (audioCache != null) {
                        String rewindToUri = playlist.getUri(position);
                        audioCache.setLevel(rewindToUri, 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete downloaded file
                if (playlist == null) {
                    break;
                }
                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem == null) {
                    break;
                }
                // With the cache service unbound, the deletion goes to the service as a DELETE
                // intent.
                if (audioCache == null) {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                } else {
                    audioCache.deleteDownload(deleteItem.uri);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list view and restores the dialog, title and refresh state saved by
     * onSaveInstanceState. It then gets the list in one of three ways. It asks the manager to load
     * it, builds it from the resource arrays, or, if the manager is already busy, waits for its
     * broadcast. The playlist itself isn't saved in the instance state; it always comes back
     * through one of these paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586779618_606b6c5dc9_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean loadFromExpanding = false;
        // The lookup runs only once, while the field still holds its -1 start value.
        if (this.toolbarColor == -1) {
            this.toolbarColor = ResourceLookup.getId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch was still running when the screen was torn down, which makes the playlist
            // load below use a max age of 0.
            if (this.pendingTrackInfoItem != null) loadFromExpanding = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the screen, for example
        // after rotation, doesn't start the track again.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Podcast_1586779618_606b6c5dc9_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779618_606b6c5dc9_track_types,
                    R.array.Podcast_1586779618_606b6c5dc9_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, or 0 when the track
                // info dialog or a fetch needs the list back.
                loadPlaylist(showingTrackInfo || loadFromExpanding ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // A list that can't be expanded is built here, straight from the file, title,
                // description and type arrays, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1586779618_606b6c5dc9/podcast_playlist_49";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast_1586779618_606b6c5dc9_track_files,
                        R.array.Podcast_1586779618_606b6c5dc9_track_titles,
                        R.array.Podcast_1586779618_606b6c5dc9_track_descriptions,
                        R.array.Podcast_1586779618_606b6c5dc9_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast_1586779618_606b6c5dc9_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation these flags already came from the saved state. Only a fresh start
            // works them out from the arrays.
            if (savedInstanceState == null) {
                needsRefresh = Playlist.isExpandable(this, R.array.Podcast_1586779618_606b6c5dc9_track_types,
                        R.array.Podcast_1586779618_606b6c5dc9_track_files);
                playlistExpandable = needsRefresh;
            }
            if (Podcast_1586779618_606b6c5dc9_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any info fetch and drops the service reference before the Activity's own teardown.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Refresh saves the scroll state and expands the list again. Goto
     * opens the current episode, share sends a text, and the repeat items set the mode without a
     * toast. Unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        boolean usePlaylistService;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String actionName = buildEventName();
                String screenTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // The episode screen opens only when the service holds this list and the list has
                // a current index, the same test onPrepareOptionsMenu uses for visibility. In
                // every other case a no_current_track toast is shown.
                if (playlist != null) {
                    if (audioService != null) {
                        usePlaylistService = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            usePlaylistService = true;
                        }
                        int currentTrackIndex = playlist.getCurrentIndex();
                        if (usePlaylistService && currentTrackIndex != -1) {
                            Intent intent = new Intent(this, Podcast_1586779618_606b6c5dc9_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", currentTrackIndex);
                            Podcast_1586779618_606b6c5dc9_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(intent);
                            handled = true;
                        }
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.share:
                message = "";
                // The share text comes from the service's now-playing text, unless that equals the
                // no_track text, followed by the current item's uri. For example, "Show A" and uri
                // U give "listening_to(Show A) U".
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = describeTrack(audioItem);
                }
                // The fallback names the screen through ResourceLookup, so the share always has
                // some text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceLookup.getName(this, this.toolbarColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), (Uri) null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the list menu and pins share as a visible action. The refresh item is kept only
     * when needsRefresh is set, and a progress request that came before the menu existed is
     * replayed here.
     */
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
        // refreshMenuItem is captured so showRefreshProgress and hideRefreshProgress can reach it.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Stores the scroll index and the list's state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Shows goto_current_track only when the service holds this list and it has a current index.
     * This must stay in step with the same test in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean usePlaylistService = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    usePlaylistService = true;
                }
                int currentTrackIndex = playlist.getCurrentIndex();
                if (usePlaylistService && currentTrackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request. Codes 1, 2 and 3 run the ringtone, notification and
     * alarm actions (types 1, 2 and 4) for the stored row when access was granted. An empty result
     * array counts as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Set as ringtone
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPermissionPosition, 1);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPermissionPosition, 2);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingPermissionPosition, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including a denial or a code passed to
        // the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * After the screen returns from being stopped, an expandable list is refreshed according to
     * the manager's stored status. EXPANDED triggers a new expansion and SAVED reloads with a
     * one-day max age. Other states send nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586779618_606b6c5dc9_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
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

    /**
     * retainingConfig is raised here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and fetch state under the same keys onCreate reads, so both methods must
     * change together. The scroll offset is read from the open dialog's view at this moment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services unless a bind is already in place or in flight, and registers the four
     * local receivers that onStop removes. Each receiver field doubles as a registered-or-not
     * flag, so a second onStart doesn't register it twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // It is bound as important to this screen.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", (Uri) null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound) {
            if (audioCache != null) {
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.preloadFile("Podcast_1586779618_606b6c5dc9_cache.dat");
            }
        }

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
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then stops
     * the reconcile task, unbinds both services, stores the cache, unregisters every receiver and
     * stops the refresh progress. Cached views are dropped so onStart finds fresh ones.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Podcast_1586779618_606b6c5dc9_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.audioServiceBound) {
            unbindService(audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // The adapter lets go of the cache before it is unbound, so rows don't read a service that
        // has gone.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache is stored before it is unbound, while the reference is still set. After
        // unbinding the field is null.
        AudioCacheService.saveCache(this, audioCache);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Counts the device as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE.
     * With no TelephonyManager at all, it still counts as true.
     */
    private boolean hasTelephony() {
        boolean hasCellular = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasCellular;
    }

    /**
     * Read-only storage isn't MEDIA_MOUNTED, so it counts as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view, which shows the progress. Without the item yet, it
     * sets refreshAnimating so onCreateOptionsMenu starts the progress once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the progress and clears any deferred request, even when the menu item is absent.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Seeds the manager's shared slot with a list built without tracks, carrying this screen's id,
     * source, modes and item class. It then sends the resource array ids and the file name and
     * asks the manager to save after expanding. The result comes back as PLAYLIST_EXPANDED or an
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1586779618_606b6c5dc9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586779618_606b6c5dc9_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1586779618_606b6c5dc9/podcast_playlist_49";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1586779618_606b6c5dc9_Episode";
        Podcast_1586779618_606b6c5dc9_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586779618_606b6c5dc9_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586779618_606b6c5dc9_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586779618_606b6c5dc9_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586779618_606b6c5dc9_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779618_606b6c5dc9_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards passes it the current list and cache.
     * It then restores the scroll and, once the service is known, handles autoplay. A pending
     * track plays only if the service is stopped, or is paused on another list, so a track from
     * this list that is already playing or paused isn't restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast_1586779618_606b6c5dc9));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCache != null) {
                    adapter.setCacheService(audioCache);
                }
            }
        }
        // The saved scroll index is applied every time the rows are rebuilt.
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        if (pendingAutoPlayTrack >= 0) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(pendingAutoPlayTrack);
            }
            // The pending track is consumed even when playback is left as it was.
            pendingAutoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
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
     * Scrolls to the row index stored in this activity's private preferences, or to row 0 when
     * none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, the list's playback state and its current index. When no
     * row is fully visible, -1 is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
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
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    /**
     * Before API 23 the permission is granted at install, so this returns true. From API 23 on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permitted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        } else {
            permitted = true;
        }
        return permitted;
    }
}
