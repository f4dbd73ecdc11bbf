/*
 * Shows one podcast's episode list and lets the user play, download, share or set episodes as
 * phone sounds, by driving a bound AudioService for playback and a started, bound
 * AudioCacheService for downloads. The list comes either straight from string-array resources or
 * from a separate playlist manager service, which loads a saved JSON file or expands the resources
 * and replies through local broadcasts. The shared `playlist` field is read by both service
 * connections, the broadcast receivers, the click and menu handlers and the background
 * CacheSyncTask. It is handed to AudioService only when that service holds no list or the same
 * list. onStart binds services and registers receivers; onStop saves state, unbinds and
 * unregisters.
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
 * Activity to display the list of episodes.
 */
public class Podcast38358 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog. onCreateDialog and onPrepareDialog both switch on these values, so
     * the two must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Runtime-permission request codes. requestRingtoneAccess uses the sound type (1 ringtone, 2
     * notification, 3 alarm) directly as its request code, so these values must match those type
     * codes for onRequestPermissionsResult to pick the right sound type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. It differs from 1-3, so the switch in
     * onActivityResult only reacts to the write-settings flow.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Gates the download entries in populateContextMenu. As a static boolean it starts false and
     * is shared by every instance of this activity.
     */
    private static boolean downloadsEnabled;

    /**
     * Last text put in the track title view. It is saved in onSaveInstanceState and shown again in
     * onCreate, so an error message from the audio service survives recreation.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Service instances taken from the binders in the two connections. Both stay null until their
     * bind completes. onDestroy nulls audioService, and onStop nulls audioCacheService after
     * unbinding it, so every use below checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Only the most recently started sync task is held. It is replaced on each bind or cache load,
     * and it is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBindRequested stops onStart or playTrack from issuing a second bind while one is
     * pending. Both flags are cleared in onStop after unbindService.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * audioCacheStarted plays the same role for the cache service: once a start and bind have been
     * issued, onStart does not issue them again until onStop resets both flags.
     */
    private boolean audioCacheBound, audioCacheStarted;
    /**
     * Gate the ringtone, alarm and notification context-menu handlers. A false flag makes the
     * matching menu selection do nothing.
     */
    private boolean ringtonePermitted = false, alarmPermitted = false, notificationPermitted = false;

    /**
     * -1 means not looked up yet. onCreate fills it in, and the share handlers pass it to
     * ResourceLookup.getName as the fallback subject of the shared text.
     */
    int accentColor = -1;
    private int toolbarColor;

    // Reused for repeat mode messages
    private Toast toast = null;

    /**
     * State of the track info dialog, kept across recreation through the saved-instance bundle.
     * showingTrackInfo marks the dialog as open, and trackInfoScrollY is the scroll position of
     * its description. The strings fill its rows, and onPrepareDialog hides any row whose string
     * is empty.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog is up. It is saved as a
     * Parcelable, so onCreate can tell that a lookup was in flight.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup task that is running, if any. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * A live-stream URL that isDifferentFromLastBad compares against. When the URL matches,
     * onPrepareDialog skips the network lookup and shows empty stream info. Declaring the field
     * volatile lets a value written on one thread be seen by another.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's episode list. It is replaced by playlist manager broadcasts, by the resource
     * build in onCreate, or by the service's own instance when isSamePlaylist says the two match.
     */
    private Playlist playlist;
    private CacheSnapshot itemSource;

    private static AndromoActivity.NavigationHelper ActivityHelper = new AndromoActivity.NavigationHelper();

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It decides whether onCreate loads the saved file, whether onStop saves the
     * list and whether onRestart reloads it. It is also kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;
    
    private boolean autoPlayPending;
    /**
     * Filled from the launching intent's AutoPlayTrack extra. Whichever of onServiceConnected or
     * refreshList first finds both the list and the service consumes it and resets it to -1.
     * autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1; // Track to start playing when list is loaded
    
    private int fillFlags = -536870913;
    private int fillFlagsAlt = -536870913;
    /**
     * Display rotation captured in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * shareEnabled controls the share entry in the row context menu and its handler.
     * shareMenuShown decides whether the toolbar share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * showRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * consumes it once the item is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh item stays in the options menu. It is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Cached views. onStop clears trackTitleView and seekBar, and the title and time views are
     * looked up again with findViewById on next use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Next visibility for the blinking time label. It is flipped on every blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created by the no-argument constructor on the thread that builds the activity, so runnables
     * posted here run on the main thread's looper.
     */
    private final Handler handler = new Handler();

    //region Permission fields
    private int pendingPermissionGroup = -1;
    /**
     * Together with pendingPermissionGroup, this remembers which sound type and row are waiting
     * for a permission or settings result. -1 means none. Every outcome path resets both values so
     * a stale request cannot be replayed.
     */
    private int pendingPermissionItem = -1;
    //endregion Permission fields

    //region Connections
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. audioService can still be
            // null after this, which the check below guards against.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Nothing is synced until both the local list and the service exist. If the list
            // arrives later, PlaylistManagerReceiver performs the handoff instead.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes the local list. Player type 2 is
                // the value every call in this activity gives the service.
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    // Don't restore playlist from the service if it doesn't have one. Set it to the already-populated playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the service already holds the same list, its instance replaces the
                    // local one so both share the current index and playback state. A different
                    // list playing in the service is left alone.
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        // Adopt the service's copy only when it is the same list.
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                }

                // Once the playback service is known, cache flags are reconciled with the current
                // playback state.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);

                // A track from the launching intent takes priority over autoPlayPending. Both are
                // cleared so refreshList won't start playback a second time. For example,
                // AutoPlayTrack=3 plays index 3, then autoPlayTrack goes back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so goto_current_track visibility reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // Points the cache service at the shared cache file and preloads this podcast's own
            // file. A later LOADED broadcast for either of these two names triggers another sync
            // in AudioCacheServiceReceiver.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38358_cache.dat");

            // Marks the playback service active again only when it is already working on this
            // list.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Gives the adapter the cache service so the rows can show download state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(audioCacheService);
            }
            
            // The playlist may already be loaded before the cache service arrives, so a sync is
            // started here as well as on playback bind.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's cache source is cleared so rows stop querying a disconnected service.
            audioCacheBound = false;
            itemSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };
    //endregion Connections

    // Toggles the current time label on and off.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag, then flips it. Because blinkVisible starts
            // false, the first tick hides the label, the second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports that it is playing.
            // It stops on pause or stop and must be posted again to resume. A position of -1 is
            // still written to the seek bar, and the label then shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //region Receivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.callara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles replies from the playlist manager service that was started by
            // loadPlaylistFile, reloadPlaylist or savePlaylistFile.
            String action = intent.getAction();

            if ("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from a file; merge into current playlist.

                boolean replace = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // `replace`, computed above, compares the service's list against the old local
                // list before reassignment. The service is handed the new list only if it held no
                // list or held this podcast's list. The new list always gets repeat OFF and the
                // current play order.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = currentPlayOrder();
                // The manager service hands its result through a static holder, not through the
                // intent.
                Playlist loadedList = Podcast38358_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // syncServicePlaylist carries the service's current index and playback state
                    // into the new list before the adapter shows it. The list is then saved again,
                    // so the file matches the reset repeat and order settings.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded from a file; expand it from resources.
                reloadPlaylist();
            } else if ("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist was loaded from resources; merge into current playlist.

                boolean replace = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same merge as PLAYLIST_LOADED, without the save: reloadPlaylist already asked
                // the manager to save after expanding. The refresh spinner started by
                // reloadPlaylist is stopped here.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = currentPlayOrder();
                Playlist loadedList = Podcast38358_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (replace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved to a file.
            } else if ("com.callara.Podcast38358.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred loading or saving the playlist.
                String status = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws IllegalArgumentException for a string that names
                // no constant. Only ERROR_EXPANDING changes the screen, by stopping the refresh
                // spinner.
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver reports downloads and cache status when the cache service is started.

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any cache status change redraws every row, because the adapter reads download
                // state straight from the cache service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(url);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted URL is in this list. Deletions of other
                // URLs pass silently.
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if ((playlist != null) && (playlist.indexOfUri(url) != -1)) {
                        Toast.makeText(Podcast38358.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");

                // Only the two cache files named in cacheConnection and onStart trigger a resync
                // and redraw.
                if ((filename != null) && (filename.equals("audio_cache.dat") || filename.equals("Podcast38358_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute(new Void[0]);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Error text from the cache service is shown as-is, and empty messages are
                // dropped.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0)) {
                    Toast.makeText(Podcast38358.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Receiver reports playback status when the audio service is started.

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we are not playing our playlist, ignore changes
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                // Rows redraw so the play and pause indicators follow the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, so position updates are ignored until the bar is
                // set again. A missing extra reads as position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(position));
                    }
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The error replaces the track title and, through showTrackTitle, is also kept
                    // in statusText for recreation.
                    showTrackTitle(message);
                }
            }
        }
    }
    //endregion Receivers

    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Wraps the play intent as a service PendingIntent. PendingIntents that differ only in
        // extras are treated as the same one, so callers pass a fresh request code
        // (IdGenerator.nextId) to keep each download's autoplay intent separate.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only or absent external storage makes setAsSound refuse.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the AudioService PLAY intent used to autoplay after a download. It names the track by
     * index and playlist id, and also carries the manager's action prefix and a PendingIntent that
     * starts a load of the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38358_PlaylistManager.getActionPrefix());
        // The title extra is added only when the title is non-empty.
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        // nextId gives the load PendingIntent its own request code, for the same reason as
        // buildPendingPlayIntent.
        Intent loadIntent = Podcast38358_PlaylistManager.createLoadIntent(context, "Podcast38358_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds share text: the title, optional details in parentheses, then the URI, wrapped in the
     * listening_to string. Example: title "Ep 1", artist "A", no album, no date gives "Ep 1 (A) "
     * followed by the URI. With no title, only the URI is used, or an empty string if there is no
     * URI.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    // Details are joined as artist, album, date with ", " between them, and absent
                    // parts are skipped. Example: no artist, album "B" and a date gives "(B,
                    // <formatted date>)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            details = details + ", " + formatItemDate(date);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            details = details + formatItemDate(date);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            details = details + ", " + formatItemDate(date);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private String formatItemDate(String dateText) {
        // The date text is parsed by DateParser, then formatted with the device locale as an
        // abbreviated date with no time of day.
        Date date = DateParser.parse(dateText);
        return DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Asks the manager service to load the saved JSON file, allowing it to be at most maxAge
     * milliseconds old. The reply arrives in PlaylistManagerReceiver, and a PLAYLIST_NOT_LOADED
     * reply falls back to reloadPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.callara.Podcast38358.PlaylistManager.action.LOAD", null, this, Podcast38358_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38358_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the local list, either of which may be absent, then
     * stores the enum name under REPEAT_MODE. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            if ((message != null) && (message.length() > 0)) {
                // A single Toast is reused with its text replaced, so quick repeated taps update
                // one message instead of queueing several.
                if (toast == null)
                    toast = Toast.makeText(Podcast38358.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Clearing these first means onSaveInstanceState no longer records a lookup in progress.
        // The UI work is posted to the main-thread handler, so the method can be called from any
        // thread.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds a new one and runs onPrepareDialog's
                    // lookup again.
                    removeDialog(DIALOG_PROGRESS);

                    String trackInfoShoutcast;

                    // StreamInfo.empty() is compared by reference, and both it and null mean no
                    // stream data. In that case only the item title and description are shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");

                        // For a stream with a current song, the title becomes the item title, a
                        // blank line, then the song. Example: "Show" and "Song" give "Show", an
                        // empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();

                        // A non-zero status reads as online. The following lines fill the listener
                        // and bitrate strings from the stream info fields.
                        builder.append(getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)).append(lineBreak);

                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineBreak);

                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineBreak);

                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineBreak);

                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    Podcast38358.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    // Only title, stream info and description can appear.
                    Podcast38358.this.trackInfoArtist = "";
                    Podcast38358.this.trackInfoAlbum = "";
                    Podcast38358.this.trackInfoYear = "";
                    Podcast38358.this.trackInfoDescription = item.description;
                    // A new track starts its description scrolled to the top, unlike a restored
                    // dialog.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its `which` argument. Dismissing
     * with Back reaches only the cancel listener.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Whether the URL differs from the last one that gave no response.
    private boolean isDifferentFromLastBad(String html) {
        // Returns true only for a non-null value unequal to lastBadHtml. While lastBadHtml is
        // null, any non-null URL passes.
        return (html != null) && !html.equals(lastBadHtml);
    }

    private void showTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the text can still be restored
        // later.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Hands the new playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list. If the service's list equals the local
        // one, only the playback state is copied. If it holds another podcast's list, the method
        // returns and leaves that service untouched.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the playing item is searched for in the new list,
                    // first by equality, then by URI. Example: old index -1 while playing URI u,
                    // and u sits at 2 in the new list, so the new index becomes 2.
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A failed search (-1) or an out-of-range index leaves the new list's index as
                    // it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service held a list, including the
                // equal-list case that skips the index search.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 2;
        }
    }

    private void requestRingtoneAccess(int type, int item) {
        // The type and row are remembered first, so the asynchronous permission result can finish
        // the job. Type 1 is ringtone, 2 is notification and 3 is alarm. Without storage
        // permission, either a rationale is shown or the permission is requested with the type as
        // the request code; with it, setAsSound runs immediately.
        pendingPermissionGroup = type;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the remembered group, which equals `type`
                                // here and routes the result in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast38358.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Podcast38358.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1: {
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The direct path completes synchronously, so the pending values are cleared at once.
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    private void requestWriteSettingsAccess(int type, int item) {
        // A rationale is always shown first. OK opens the system write-settings screen for this
        // package. onActivityResult then re-enters requestRingtoneAccess with the remembered type
        // and row, which can still ask for storage permission next.
        pendingPermissionGroup = type;
        pendingPermissionItem = item;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    private void playTrack(int index) {
        // The local index moves even if no adapter item is found, so the list highlights the
        // chosen row. Without an item or a service, nothing is started or bound.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                // The PLAY intent targets the service's own class and play action. When the cache
                // service holds a saved position of 0 or more for the URI, it is sent as SEEK_TO.
                // Example: a stored 90000 is sent as SEEK_TO 90000.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", index);
                if (audioCacheService != null) {
                    int pos = audioCacheService.getPosition(item.uri);
                    if (pos >= 0) {
                        intent.putExtra("com.callara.extra.SEEK_TO", pos);
                    }
                }
                startService(intent);

                // Dropping the cached title view forces showTrackTitle to look it up again.
                trackTitleView = null;

                // If playback was started before a bind finished, the same intent is used to bind,
                // so onServiceConnected later syncs the list.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setAsSound(int index, int type) {
        // The checks run in order, each failure giving its own toast: mounted storage, a playlist,
        // a valid index, not a live stream, then telephony (needed only for TYPE_RINGTONE). On
        // success, SetRingtoneService receives the item, the playlist folder and the sound type.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Devices without telephony cannot use the sound as a ringtone.
                        if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other type throws
     * IllegalArgumentException; the calls in this class pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String soundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    //region Broadcast
    private static String analyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
    //endregion Broadcast

    //region Management
    private void reloadPlaylist() {
        // Seeds the manager's static holder with a list shell that carries the id, source, order,
        // repeat mode and item class, without the resource tracks. It then asks the manager to
        // expand the four resource arrays into that list and save it. The refresh spinner runs
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        Intent intent = new Intent("com.callara.Podcast38358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38358_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38358/podcast_playlist_3";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38358_Episode";
        Podcast38358_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38358_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38358_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38358_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38358_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38358_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once, and later calls swap the list and reattach the cache service.
     * Every call scrolls back to the saved position.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheService(audioCacheService);
            }
        }

        restoreListPosition();

        // Autoplay runs only when the service is stopped, or paused on a different list. A service
        // that is playing, or paused on this list, is not interrupted. For example, a service
        // paused on this list keeps its place and the AutoPlayTrack request is dropped.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // With nothing requested, the return skips the reset of autoPlayPending below.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode currentPlayOrder() {
        // The starting value SEQUENTIAL is non-null, so it is what this method returns.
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
        // Reads the row index that saveListPosition stored in this activity's private preferences.
        // It defaults to row 0.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example a single row
            // taller than the screen. That case is stored as 0. The playback state name and
            // current track are saved next to the row index.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
        // False whenever either side is missing. Otherwise the result comes from isSamePlaylist on
        // the service's current list.
        return (audioService == null || playlist == null)
                ? false
                : playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A device whose phone type is PHONE_TYPE_NONE has no telephony. A missing
        // TelephonyManager is treated as having telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if ((tm != null)) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows progress. Before the options menu exists,
        // the request is deferred through progressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void savePlaylistFile() {
        // The static holder is set before the service starts, so the manager saves this exact
        // list.
        Intent intent = new Intent("com.callara.Podcast38358.PlaylistManager.action.SAVE", null, this, Podcast38358_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38358_playlist.json");
        Podcast38358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion Management

    //region EpisodeClickListener interface
    @Override
    public final void onEpisodeClick(int index) {
        // Negative positions are ignored. CLEAR_TOP reuses an episode activity already on the task
        // stack. The list is shared through the manager's static holder, and the launch is handed
        // to AdLoader.showInterstitial wrapped in an ActivityLauncher.
        if (index < 0) return;

        Intent intent = new Intent(this, Podcast38358_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        Podcast38358_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }
    //endregion EpisodeClickListener interface

    //region ContextMenuListener interface
    @Override
    public final void populateContextMenu(ContextMenu menu, int itemPosition) {
        // Every item id is the row position and each group id names the action;
        // onContextItemSelected relies on this pairing. Without the cache service only the share
        // entry can appear.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // True only when the service holds this list and this row is its current index.
                final boolean isCurrentEpisode = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemPosition);

                // Remote episodes not yet downloaded get download, stream and transport entries.
                // Local or downloaded ones go to the else branch.
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri)) {
                    if (downloadsEnabled) {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        // No download is offered while the episode is queued, downloading,
                        // downloaded or playing. The download group's handler autoplays after the
                        // download, so that group carries the download-and-play label; the
                        // download_and_play group downloads only, so it carries the plain download
                        // label.
                        boolean allowDownload = (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                        if (allowDownload) {
                            // Download-and-play is left out while the episode is already
                            // streaming.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(R.id.context_menugroup_download, itemPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(R.id.context_menugroup_download_and_play, itemPosition, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(R.id.context_menugroup_download_cancel, itemPosition, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                    // Streaming is offered only while the episode is idle in the cache: not
                    // streaming, downloading, downloaded or playing.
                    boolean showStream = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
                    if (showStream) {
                        menu.add(R.id.context_menugroup_play_stream, itemPosition, 0, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentEpisode && audioService.isPlaying()) {
                        menu.add(R.id.context_menugroup_pause, itemPosition, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentEpisode && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(R.id.context_menugroup_stop, itemPosition, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(R.id.context_menugroup_rewind, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getPosition(item.uri) > 0) {
                        menu.add(R.id.context_menugroup_rewind, itemPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or downloaded episodes, the playback state comes from the list's
                    // own playbackState, which syncServicePlaylist copies from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    boolean showPlay = !isCurrentEpisode || (state != AudioService.PlaybackState.Playing);
                    if (showPlay) {
                        menu.add(R.id.context_menugroup_play, itemPosition, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentEpisode) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(R.id.context_menugroup_pause, itemPosition, 0, R.string.audio_context_menu_pause);
                        }
                        if ((state != AudioService.PlaybackState.Stopped)) {
                            menu.add(R.id.context_menugroup_stop, itemPosition, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
                            menu.add(R.id.context_menugroup_rewind, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int pos = audioCacheService.getPosition(item.uri);
                        if (pos > 0) {
                            menu.add(R.id.context_menugroup_rewind, itemPosition, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only for files the cache service reports as downloaded.
                    if ((item != null) && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(R.id.context_menugroup_delete, itemPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(R.id.context_menugroup_share, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion ContextMenuListener interface

    //region Tasks

    // A task to sync cache state to the playback state when playback changes.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. onPostExecute
         * redraws the rows only when the result is true and the task was not cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // A snapshot of the list is taken and the loop below reads only the snapshot, so a list
            // swapped during the sync does not change what is walked.
            Playlist playlist = Podcast38358.this.playlist;
            AudioCacheService audioCacheService = Podcast38358.this.audioCacheService;
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // Without external storage every downloaded file counts as missing. Queued
                // downloads start only when StorageUtils.isDownloadAllowed is true.
                boolean bEnableCache = StorageUtils.isExternalStorageAvailable();
                boolean bWifiOnly = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A placeholder item stands in when the service is on another list. The
                    // isAudioServicePlaylist checks below also block current-track updates in that
                    // case.
                    AudioItem currentTrack = isAudioServicePlaylist ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();

                    // Cancellation is checked on every row, so onStop's cancel(true) ends the walk
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Only URLs the cache already knows are reconciled here. URLs unknown
                            // to the cache can still receive a playback status further down.
                            if (audioCacheService.containsEntry(url)) {
                                // Get the state for this item
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // If the item is marked but its file is missing, clear the mark.
                                if (cacheItem.downloaded) {
                                    // A file counts as present only when storage is available, the
                                    // entry has a non-empty file name and the file exists at the
                                    // cache service's path. Example: an empty fileName clears the
                                    // downloaded flag.
                                    boolean isDownloaded = bEnableCache && (audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isDownloaded) {
                                        audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }

                                // If the item is listed as downloaded, mark it when its file
                                // exists, otherwise reset its status to NONE
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = bEnableCache && (audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isDownloaded) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    // changed is set even when the flag is set back to true, so
                                    // the rows always redraw after this repair.
                                    changed = true;
                                }

                                // Get the playback state for this item, and update its cache state.
                                CacheItem.CacheState state = cacheItem.state;

                                // Start queued downloads when allowed
                                if (bWifiOnly && (state == CacheItem.CacheState.QUEUED)) {
                                    // Live streams and non-remote items are never sent to
                                    // download, even if queued.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                }

                                // Items that are no longer the current track stop playing or streaming.
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A stale PLAYING or STREAMING state becomes STOPPED on any
                                    // row that is not the service's current track.
                                    if (!isAudioServicePlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Only the current track of the service's list gets a live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // current track keeps the state set above.
                            if (!(isAudioServicePlaylist && isCurrentTrack)) {
                                continue;
                            }
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                            
                        }
                    }
                } else {
                    // Without a playback service only the file checks run, and no playing or
                    // queued state is touched.
                    int count = playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.containsEntry(url)) {
                                // Get the state for this item
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // If the item is marked but its file is missing, clear the mark.
                                if (cacheItem.downloaded) {
                                    boolean isDownloaded = bEnableCache && (audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isDownloaded) {
                                        audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }

                                // If the item is listed as downloaded, mark it when its file
                                // exists, otherwise reset its status to NONE
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = bEnableCache && (audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isDownloaded) {
                                        audioCacheService.setFlag(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (Podcast38358.this.playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing cannot hit null.
            Boolean b = (Boolean) result;

            if (!isCancelled()) {
                if (b.booleanValue() && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion Tasks

    //region Property overrides
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared static helper for the "material" style.
        return ActivityHelper.isReachable(this, "material");
    }
    //endregion Property overrides

    //region Overrides
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns: if the grant is now present and a request is
        // pending, requestRingtoneAccess runs again and may ask for storage permission next.
        // Otherwise the pending request is dropped. Every request code still reaches super.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionItem != -1)) {
                        requestRingtoneAccess(pendingPermissionGroup, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionGroup = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no swatch color, so the previous toolbar color is kept.
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service the local list and plays its current index, or index 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Track click stats
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, prev and next go to the service.
                // Otherwise only the local index moves and the rows redraw, with no playback
                // started.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves on from the list's current mode: off, one track, all tracks.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // With no playlist the cycle starts from OFF, so a tap sets ONE_TRACK on the
                // service and in preferences only.
                switch (repeatMode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views found below are used by refreshList and showTrackTitle later in this method.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38358_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full relayout when item contents change, as the
        // broadcasts that call notifyDataSetChanged often do.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // ResourceLookup.getId is called only while the value is still -1.
        if (accentColor == -1)
            accentColor = ResourceLookup.getId(this);

        // Marks that the track info dialog was open, or that its lookup was pending, so the saved
        // list is reloaded with a max age of 0.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredTrackInfo = true;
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
                // A restored status message is put back into the title view at once.
                showTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent. Its broadcast
        // will deliver the list, and only the refresh state is restored here.
        if (!Podcast38358_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast38358_track_types, R.array.Podcast38358_track_files);

            // In the expandable case the list arrives later through PlaylistManagerReceiver, not
            // in this method. 86400000 ms is 24 hours.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist with a maximum age of 24 hours,
                // or of 0 while track info is being restored.
                loadPlaylistFile((showingTrackInfo || restoredTrackInfo)
                        ? 0L
                        : 86400000L);
            } else {
                // A non-expandable list is built directly from the four resource arrays and shown
                // immediately, without the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38358/podcast_playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38358_track_files, R.array.Podcast38358_track_titles, R.array.Podcast38358_track_descriptions, R.array.Podcast38358_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = currentPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38358_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction were already restored
            // from the bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38358_track_types, R.array.Podcast38358_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast38358_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so both refreshList and a reload can return
        // to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialogs opened with showDialog are created here once and cached. onPrepareDialog then
        // refills them each time they are shown.
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so the dialog is not reopened
                                // after recreation.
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
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // recreates it and runs onPrepareDialog's lookup again. With no task running,
                // cancel leaves the pending item alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shown, share is forced onto the toolbar with its own icon. Otherwise the item is
        // removed from the menu.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is captured so showRefreshAction can expand it later. A spinner
        // requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Only the lookup is cancelled here. The services were already unbound in onStop, and
        // audioService is just dropped.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu puts the row position in the item id, so the id is the row here and
        // the group picks the action. -1 goes straight to super.
        int itemPosition = item.getItemId();
        boolean localEpisode;

        if (itemPosition != -1) {
            switch (item.getGroupId()) {
                // Downloads and then autoplays: a fresh request code keeps this PendingIntent
                // distinct. Through the bound cache service, or when it is unbound, through a
                // started DOWNLOAD intent carrying the same autoplay data.
                case R.id.context_menugroup_download: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);

                        if ((cacheItem != null) && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPendingPlayIntent(this, playlist, itemPosition, cacheItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                // Track click stats
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without autoplay, using the bound service if there is one and a
                // started DOWNLOAD intent otherwise.
                case R.id.context_menugroup_download_and_play: {
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);

                        if ((cacheItem != null) && cacheItem.isRemote() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_download_cancel: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(itemPosition);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }
                // Streaming and local playback both go through playTrack. Whether to stream is
                // decided by the service and the cache state, not here.
                case R.id.context_menugroup_play_stream:
                case R.id.context_menugroup_play: {
                    playTrack(itemPosition);

                    // Track click stats
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case R.id.context_menugroup_pause: {
                    // Pause and stop act only on the current track of the service's list. Other
                    // rows are ignored without a message.
                    if ((audioService != null) && (playlist != null)) {
                        localEpisode = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (localEpisode) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_stop: {
                    if ((audioService != null) && (playlist != null)) {
                        localEpisode = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (localEpisode) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_rewind: {
                    // The current track seeks to 0 and its cache resume level is reset. Any other
                    // row only has its stored level reset, so a later play starts at 0 because
                    // playTrack sends no SEEK_TO. The rows redraw only when something was rewound.
                    if ((audioService != null) && (playlist != null)) {
                        localEpisode = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        boolean rewound = false;
                        if (localEpisode) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            rewound = true;
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(playlist.getUri(itemPosition), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setLevel(playlist.getUri(itemPosition), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or when it is unbound, through a
                // started DELETE intent. The DELETED broadcast then shows a toast.
                case R.id.context_menugroup_delete: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_show_tracking: {
                    // Records the item, then shows the progress dialog. onPrepareDialog starts the
                    // actual lookup.
                    if (playlist != null) {
                        AudioItem trackingItem = playlist.getItem(itemPosition);
                        if (trackingItem != null) {
                            pendingTrackItem = trackingItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_share: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // If describeItem returns empty text, the share text falls back to
                                // the name looked up for accentColor.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ResourceLookup.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                // Without write-settings access the system screen is requested first. Storage
                // permission is then checked in requestRingtoneAccess.
                case R.id.context_menugroup_ringtone: {
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(REQUEST_PERMISSION_SET_RINGTONE, itemPosition);
                        } else {
                            requestWriteSettingsAccess(REQUEST_PERMISSION_SET_RINGTONE, itemPosition);
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_alarm: {
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(REQUEST_PERMISSION_SET_ALARM, itemPosition);
                        } else {
                            requestWriteSettingsAccess(REQUEST_PERMISSION_SET_ALARM, itemPosition);
                        }
                    }
                    break;
                }
                case R.id.context_menugroup_notification: {
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            requestRingtoneAccess(REQUEST_PERMISSION_SET_NOTIFICATION, itemPosition);
                        } else {
                            requestWriteSettingsAccess(REQUEST_PERMISSION_SET_NOTIFICATION, itemPosition);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";

                // Share text priority: the service's now-playing text (unless it is the no_track
                // string) plus the playing URI, then the local current item through describeItem,
                // then the app name fallback. Example: now-playing "Ep 3" gives listening_to("Ep
                // 3") followed by a space and the URI.
                if ((audioService != null) && audioService.hasActiveTrack()) {
                    String description = audioService.getNowPlayingText();
                    if ((description != null) && (description.length() > 0) && !description.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, description);
                    }

                    AudioItem cacheItem = audioService.getCurrentItem();
                    if (cacheItem != null) {
                        if (title.length() > 0)
                            title += " ";
                        title += cacheItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = describeItem(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ResourceLookup.getName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            }
            // handled stays false, so these ids go on to the base class.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // Repeat options from the menu need a playlist and show no toast, because the message
            // is null.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Write out the current position
                saveListPosition();
                reloadPlaylist();

                // Track click stats
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Opens the episode screen only when the service plays this list and it has a
                // current index. Otherwise a toast explains there is no current track.
                if ((playlist != null) && (audioService != null)) {
                    boolean localEpisode = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentPosition = playlist.getCurrentIndex();
                    if (localEpisode && (currentPosition != -1)) {
                        intent = new Intent(this, Podcast38358_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentPosition);
                        Podcast38358_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items, and those left unhandled above, fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // DIALOG_PROGRESS starts one of three lookups for the pending item: a Downloader for live
        // streams whose URL is not lastBadHtml, an AssetInfoTask for bundled assets, or a
        // StreamInfoTask for other URLs. A live stream matching lastBadHtml gets empty info
        // straight away.
        switch (dialogId) {
            case DIALOG_PROGRESS: {
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            Downloader downloader = new Downloader(new Podcast38358$15(this, item));
                            metadataTask = downloader;
                            downloader.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Podcast38358$16 callback = new Podcast38358$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String path = item.uri;
                                // Asset paths are resolved against the playlist folder when one is
                                // set. Example: folder "podcast" and uri "ep1.mp3" open
                                // "podcast/ep1.mp3".
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    path = folderPath + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor [] { getAssets().openFd(path) });
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending lookup is cleared
                                // before the fallback runnable is posted.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast38358$17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String [] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Podcast38358$18(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                View view;
                TextView textView;

                // Each field row (heading, divider line, text) is shown only when its value is
                // non-empty and hidden with GONE otherwise, so empty rows take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            // An empty or missing title is replaced by the track_has_no_title
                            // string.
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineLabel = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.VISIBLE);
                        if (valueLabel != null) {
                            valueLabel.setText(trackInfoArtist);
                            valueLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.GONE);
                        if (valueLabel != null)
                            valueLabel.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineLabel = trackInfoView.findViewById(R.id.album_line);
                    valueLabel = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.VISIBLE);
                        if (valueLabel != null) {
                            valueLabel.setText(trackInfoAlbum);
                            valueLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.GONE);
                        if (valueLabel != null)
                            valueLabel.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    lineLabel = trackInfoView.findViewById(R.id.year_line);
                    valueLabel = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.VISIBLE);
                        if (valueLabel != null) {
                            valueLabel.setText(trackInfoYear);
                            valueLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.GONE);
                        if (valueLabel != null)
                            valueLabel.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineLabel = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.VISIBLE);
                        if (valueLabel != null) {
                            valueLabel.setText(trackInfoShoutcast);
                            valueLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.GONE);
                        if (valueLabel != null)
                            valueLabel.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineLabel = trackInfoView.findViewById(R.id.description_line);
                    valueLabel = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.VISIBLE);
                        if (valueLabel != null) {
                            valueLabel.setText(trackInfoDescription);
                            valueLabel.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, because
                            // scrolling before the text is laid out has no effect.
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
                    } else {
                        if (view != null)
                            view.setVisibility(View.GONE);
                        if (lineLabel != null)
                            lineLabel.setVisibility(View.GONE);
                        if (valueLabel != null)
                            valueLabel.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same condition as the goto_current_track handler, so the item is visible only
        // when that handler can act.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean enable = false;
            if ((playlist != null) && (audioService != null)) {
                boolean localEpisode = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                enable = localEpisode && (currentPosition != -1);
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE: {
                // A grant resumes the stored row for the matching sound type. Every result,
                // including those passed to super, clears the pending request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists the manager's last status decides what happens on return: EXPANDED
        // expands the resources again, and SAVED reloads the file if it is under 24 hours old.
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast38358_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown. onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingTrackItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog, because trackInfoScrollY is only updated
        // here.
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

    @Override
    public void onStart() {
        super.onStart();

        // Binding uses the START action, so the playback service lives while bound.
        // BIND_AUTO_CREATE creates it if needed.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
    
        // The cache service is started as well as bound, so a started service keeps running after
        // onStop unbinds it. BIND_IMPORTANT raises its priority while bound.
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound) {
            // On a later onStart with the binding kept, only the cache files are selected again.
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38358_cache.dat");
            }
        }

        // Register the broadcast receiver for status for the transfers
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
            IntentFilter filter = new IntentFilter("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38358.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are saved only when the manager is not already saving or expanding, so
        // requests don't overlap.
        if (playlistExpandable && !Podcast38358_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
    
        // Stops an in-flight sync before the cache service it reads is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache source before unbinding, so rows no longer read the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // The cache is saved while audioCacheService is still set, before it is nulled below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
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

        // Dropping these view references makes the next updates look the views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        // The list, transport controls and ad container all come from the audio_main layout.
        setContentView(R.layout.audio_main);
    }
    //endregion Overrides
}
