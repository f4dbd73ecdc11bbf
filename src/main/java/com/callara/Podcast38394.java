/*
 * Runs a podcast episode list screen that builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by binding to AudioService and sending it intents.
 * onStart binds AudioService and AudioCacheService and registers four local broadcast receivers,
 * and onStop undoes all of it, so every service and receiver callback happens between those two
 * calls. An expandable playlist is loaded, expanded and saved asynchronously by
 * Podcast38394_PlaylistManager, and its broadcasts replace the playlist field and refresh the
 * list. CacheRefreshTask reconciles each item's cache state with the files on storage and with
 * what the audio service is playing. Track-info lookups, pending ringtone requests and dialog
 * contents are kept in fields and carried across recreation in the saved-instance Bundle.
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;
import com.callara.Playlist.PlaylistSource;
import com.callara.Playlist.RepeatMode;
import com.callara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Implements the click listener for the transport buttons and both PlaylistAdapter callbacks, so
 * refreshList can pass this same instance to the adapter for all three roles. Row taps then arrive
 * in onEpisodeClick, and long presses arrive in populateContextMenu.
 */
public class Podcast38394 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Gates the Download and Play and the Download entries in populateContextMenu. Because the
     * field is static, one value is shared by every instance of this activity.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared by all instances and used only by isParentReachable to decide whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.NavigationHelper dialogHelper = new AndromoActivity.NavigationHelper();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches it to resume a pending ringtone request.
     */
    private static final int RESPOND_TO_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Context-menu group (ringtone, notification or alarm) and list position of a ringtone request
     * that is waiting for a permission answer; -1 means nothing is pending. Both values must
     * outlive the asynchronous dialogs and system prompts, and are reset to -1 on denial, cancel,
     * or once the request has been carried out.
     */
    private int pendingWriteGroup = -1;
    private int pendingItemPosition = -1;

    /**
     * Context-menu group ids: onContextItemSelected picks the action from the group id and reads
     * the list position from the item id. The first three also serve as request codes for the
     * storage permission, so onRequestPermissionsResult can map a grant back to a ringtone type.
     */
    private static final int CONTEXT_MENU_ITEM_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ITEM_SET_ALARM = 3;
    private static final int CONTEXT_MENU_ITEM_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;

    /**
     * populateContextMenu writes these values as bare literals with the constant name beside them,
     * so changing a constant here means changing the matching literal there too.
     */
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_STREAM = 14;
    private static final int CONTEXT_MENU_ITEM_PLAY = 15;
    private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_DELETE = 19;

    /**
     * Ids for the activity's managed dialogs. Each is created once in onCreateDialog and refreshed
     * in onPrepareDialog on every showDialog; removeDialog discards the cached instance so the
     * next show builds it again.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_METADATA_INFO_DIALOG = 3;

    /**
     * Replaced in every onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created on first use by setRepeatMode and then reused, so repeated taps on the repeat
     * control swap the text of one toast instead of queuing several.
     */
    private Toast toast = null;
    private int lastPosition = -536870913;
    private int lastDuration = -536870913;
    /**
     * The playlist shown in the list. It is built from resource arrays in onCreate, or replaced by
     * the service's own instance when the service holds the same playlist, or by the manager's
     * loaded playlist on LOADED and EXPANDED broadcasts.
     */
    private Playlist playlist;
    private CacheSnapshot adapterCallback;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Both are set up in onCreate before any other method runs. Several methods cast the adapter
     * to PlaylistAdapter, so any adapter set on this view must be of that type.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set when the audio binding connects and cleared in onDestroy. Almost every caller checks it
     * for null, because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;
    /**
     * Together these keep onStart from issuing a second bind. serviceBinding is raised just before
     * bindService and, like serviceBound, is only cleared in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Inflated once when TRACK_INFO_DIALOG is first created. onPrepareDialog fills its sections,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Views for the seek bar, track title and current time. The title and time views are looked up
     * lazily on first use; onStop drops the seek bar and title references so later lookups return
     * to findViewById.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    // Blinks the current time label.
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current blinkVisible value and then flips it. Nothing happens
            // until timeCurrentView has been looked up.
            if (null != timeCurrentView) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first tick hides the label and sets the flag to true, and the second
     * tick shows it again.
     */
    private boolean blinkVisible = false;
    /**
     * Same pattern as the audio service fields. audioCacheService is also nulled in onStop after
     * unbinding, which makes the context menu and playTrack fall back to their no-cache paths.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Holds the most recently started refresh. A new task replaces this reference whenever either
     * service connects or the cache broadcasts LOADED, and onStop cancels only the task held here.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * These three gate the set-ringtone, set-notification and set-alarm context actions in
     * onContextItemSelected. While a flag is false, its action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both adding the Share entry in populateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * True when the playlist comes from the playlist manager (asynchronous load, expand and save).
     * False when onCreate builds it directly from the track resource arrays. It is saved across
     * recreation and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean shareMenuItemVisible = true;
    private int toolbarColor;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. While it is null, start and stop
     * of the refresh animation just record progressVisible.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh should show progress when no menu item exists yet.
     * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Whether the refresh menu item is kept. It is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Request to start track 0 once both a playlist and the audio service exist.
     * onServiceConnected and refreshList each check it, and whichever runs with both present
     * clears it.
     */
    private boolean pendingAutoPlay;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * pendingAutoPlay and is reset to -1 once consumed, so playback starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last error message shown in the track title area. It is saved and restored so the message
     * survives recreation.
     */
    private String statusText;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Task
     * callbacks use it to move dialog and field updates onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Binding callback for AudioService. On connect it reconciles this screen's playlist with the
     * one the service holds, starts a cache refresh, and performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service object is taken from its
            // serviceReference.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Check if the loaded playlist belongs in the audio service
            if (null != playlist && null != audioService) {
                // If the service has no playlist or an empty one, ours is handed over. If the
                // service holds the same playlist, its instance is adopted so the current index
                // and playback state match what is playing. A different playlist in the service is
                // left alone.
                Playlist svcplaylist = audioService.getPlaylist();
                if (null == svcplaylist || svcplaylist.size() == 0) {
                    // Tell the audio service about the playlist
                    audioService.setPlaylist(playlist);
                    // The literal 2 is used for playerType here and for the PLAYER_TYPE extra in
                    // every intent this class builds, so all of these must stay identical.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    // Synchronize with the audio service playlist state
                    if (playlist.isSamePlaylist(svcplaylist)) {
                        // Update from the service playlist
                        playlist = svcplaylist;
                        // The adapter must be pointed at the adopted instance too, or the rows
                        // would keep showing the old object's current index.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(svcplaylist);
                        }
                    }
                }

                // Get cache state of each item in the playlist
                cacheRefreshTask = new CacheRefreshTask();
                // The refresh starts after the playlist sync above, so it reads whichever playlist
                // instance won.
                if (null != cacheRefreshTask) {
                    cacheRefreshTask.execute();
                }

                // An explicit track from the launching intent wins over the generic autoplay. For
                // example, AutoPlayTrack=3 calls playTrack(3) and then resets both flags, so
                // refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    // Start playback of the playlist
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilding the menu lets onPrepareOptionsMenu re-evaluate goto_current_track, which
            // needs audioService.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is lowered; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. It selects the cache files, re-activates the audio
     * service for our playlist, gives the adapter the cache, and starts a refresh.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The two file names here must match the ones accepted by the LOADED branch of
            // AudioCacheServiceReceiver, otherwise the refresh triggered by that broadcast never
            // starts.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38394_cache.dat");
            // The audio service is marked active again only when it is playing this screen's
            // playlist.
            if (null != audioService && null != playlist) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // The adapter needs the cache service to draw each row's download and play state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheService(audioCacheService);
            }
            // A second refresh may start here while the one from the audio connection is still
            // running; the field keeps only the newest task.
            cacheRefreshTask = new CacheRefreshTask();
            if (null != cacheRefreshTask) {
                cacheRefreshTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache reference is cleared so rows stop querying a disconnected
            // service. The audioCacheService field itself stays set until onStop.
            cacheServiceBound = false;
            adapterCallback = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    // Updates the seek bar and the current time label while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position directly. A value of -1 is treated as no position, so the
            // label shows 0:00.
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself every 1000 ms only while the service is playing. Once
                    // playback stops, the loop ends until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent. Intents with the same action and class
     * compare equal apart from their extras, and with flags 0 an existing PendingIntent is
     * returned unchanged. Each call therefore needs its own requestCode, which is why the download
     * path passes IdGenerator.nextId(), so the track index and title extras are not lost.
     */
    static PendingIntent buildPlayPendingIntent(Context ctx,
            Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent svcIntent = buildPlayIntent(ctx, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(ctx, requestCode, svcIntent, 0);
    }

    /**
     * Builds an AudioService PLAY intent that carries the playlist only by id. A PendingIntent to
     * the playlist manager's load action is attached so the service can load the playlist file
     * itself if it needs the full list.
     */
    private static Intent buildPlayIntent(Context ctx, 
            Playlist playlist, int trackIndex, String trackTitle) {
        Intent svcIntent = new Intent("com.callara.audio.action.PLAY", null, ctx, AudioService.class);
        // The track index refers to the playlist identified by PLAYLIST_ID, not to any list the
        // service already holds.
        svcIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        svcIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        // Add the playlist info in the form of the playlist ID, not the Playlist itself.
        if (null != playlist) {
            svcIntent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        // PlaylistManager prefix
        svcIntent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38394_PlaylistManager.getActionPrefix());

        // Minimum title information
        if (null != trackTitle && !trackTitle.isEmpty()) {
            svcIntent.putExtra("com.callara.extra.TITLE", trackTitle);
        }

        // Non-serializable playlist load info in the form of a PendingIntent to a service to 
        // load the playlist.
        Intent plmgrIntent = Podcast38394_PlaylistManager.createLoadIntent(
                ctx, "Podcast38394_playlist.json");
        // A fresh request code keeps each load PendingIntent distinct, for the same reason as in
        // buildPlayPendingIntent.
        PendingIntent plmgrPending = PendingIntent.getService(ctx, IdGenerator.nextId(),
                plmgrIntent, 0);
        svcIntent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", plmgrPending);

        return svcIntent;
    }

    /**
     * Returns a sensible string describing the item
     * 
     * @param item
     * @return Describes the item
     */
    private String describeTrack(AudioItem item) {
        // When the title is empty the text is only the uri. Otherwise artist, album and date are
        // appended in parentheses in that order, joined by commas. For example, title Ep 1 with
        // artist Ann and album Live gives "Ep 1 (Ann, Live) " followed by the uri.
        String s = "";
        if (null != item) {
            String title = item.title;
            if (null == title || !(title.length() > 0)) {
                if (null != item.uri && item.uri.length() > 0) {
                    s = item.uri;
                }
            }
            else {
                // Date formatting repeats in three branches so the first present part gets no
                // leading comma: with only a date, the text becomes "Ep 1 (" plus the formatted
                // date plus ")".
                boolean hasArtist = null != item.artist && item.artist.length() > 0;
                boolean hasAlbum = null != item.album && item.album.length() > 0;
                boolean hasDate = null != item.date && item.date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String new_title = title + " (";
                    if (hasArtist) {
                        new_title = new_title + item.artist;
                        if (hasAlbum) {
                            new_title = new_title + ", " + item.album;
                        }
                        if (hasDate) {
                            // Formats with FORMAT_SHOW_DATE plus FORMAT_ABBREV_ALL, so only the
                            // abbreviated date is shown, without a time.
                            Date theDate = DateParser.parse(item.date);
                            new_title = new_title + ", " + 
                                    DateUtils.formatDateTime(this, 
                                        theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum) {
                        new_title = new_title + item.album;
                        if (hasDate) {
                            Date theDate = DateParser.parse(item.date);
                            new_title = new_title + ", " + 
                                    DateUtils.formatDateTime(this, 
                                        theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate) {
                        Date theDate = DateParser.parse(item.date);
                        new_title = new_title + 
                                DateUtils.formatDateTime(this, 
                                    theDate.getTime(), DateUtils.FORMAT_ABBREV_ALL|
                                                DateUtils.FORMAT_SHOW_DATE);
                    }
                    new_title = new_title + ")";
                    title = new_title;
                }
                if (title.length() > 0) { s = title + " "; }
                s = s + item.uri;
            }
        }
        // Even when s is empty, the result goes through the listening_to format, so it is that
        // resource's text with an empty argument, not an empty string.
        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Stores the group and position first, because both the rationale dialog and the system
     * permission prompt finish asynchronously and the follow-up code reads these fields. The group
     * doubles as the permission request code, which lets onRequestPermissionsResult pick the
     * ringtone type.
     */
    private void setRingtoneWithPermission(int group, int position) {
        // Store for use later.
        pendingWriteGroup = group;
        pendingItemPosition = position;

        // Writing the ringtone file needs external storage write permission. Without it, the
        // request goes either through a rationale dialog or straight to the system prompt.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener ok_listener = 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            // Uses pendingWriteGroup as the request code, which holds the same
                            // value as group at this point.
                            ActivityCompat.requestPermissions(Podcast38394.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingWriteGroup);
                            // Keep pendingWriteGroup and pendingItemPosition for the callback.
                            break;

                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingWriteGroup = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    }
                };
                // Dismissing the rationale with back or a tap outside drops the pending request,
                // like the Cancel button does.
                DialogInterface.OnCancelListener cancel_listener = 
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingWriteGroup = -1;
                        pendingItemPosition = -1;
                    }
                };
                // showConfirmationDialog attaches ok_listener to both buttons, so the which switch
                // above is what tells OK from Cancel.
                showConfirmationDialog(getString(R.string.file_save_permission_request),
                        ok_listener, cancel_listener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
                // Keep pendingWriteGroup and pendingItemPosition for the callback.
            }
        }
        else {
            // With permission already granted, the group maps directly to a RingtoneManager type,
            // and the pending fields are reset because no callback will follow.
            switch (group) {
            case CONTEXT_MENU_ITEM_SET_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_ITEM_SET_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ITEM_SET_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingWriteGroup = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxage_ms is forwarded as
     * the maximum-age extra; onCreate passes one day (86400000 ms) or 0 when track info must be
     * restored. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxage_ms) {
        Intent svcIntent = new Intent(
                "com.callara.Podcast38394.PlaylistManager.action.LOAD", 
                null, this, Podcast38394_PlaylistManager.class);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38394_playlist.json");
        svcIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage_ms);
        startService(svcIntent);
    }

    /**
     * infoTask is the running metadata fetch, cancelled when its progress dialog is cancelled and
     * in onDestroy. pendingInfoItem is the item being looked up. It is set before
     * GETTING_METADATA_INFO_DIALOG is shown and saved as a parcelable, so a recreated activity
     * restarts the fetch when the dialog is prepared again.
     */
    TrackInfoTask infoTask;
    AudioItem pendingInfoItem;
    boolean showingTrackInfo;
    /**
     * Contents of the track info dialog. Callbacks fill them before showing TRACK_INFO_DIALOG, and
     * they are saved with the instance state so the dialog can be rebuilt after recreation; an
     * empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Posted through the handler when the progress dialog is prepared with nothing to fetch, so
     * the dialog is removed after the current show finishes.
     */
    private class ClearInfoRunnable implements Runnable {
        private Podcast38394 parent;

        public ClearInfoRunnable(Podcast38394 parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            parent.removeDialog(GETTING_METADATA_INFO_DIALOG);
        }
    }

    /**
     * Posted when an asset cannot be opened. It closes the progress dialog and still shows the
     * info dialog, using empty stream info, so the title and description appear anyway.
     */
    private class AssetFailureRunnable implements Runnable {
        private Podcast38394 parent;
        private AudioItem item;

        public AssetFailureRunnable(Podcast38394 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        @Override
        public void run() {
            parent.removeDialog(GETTING_METADATA_INFO_DIALOG);
            parent.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Receives metadata for non-stream items. It clears the task state right away, then posts the
     * dialog update to the UI thread through the handler.
     */
    private class InfoCallback implements TrackInfoListener {
        private Podcast38394 parent;
        private AudioItem item;

        public InfoCallback(Podcast38394 parent, AudioItem item) {
            this.parent = parent;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo results) {
            if (null == parent) {
                return;
            }
            // Clearing these before posting means a cancel arriving in the meantime finds no task
            // to cancel.
            parent.infoTask = null;
            parent.pendingInfoItem = null;
            if (null != parent.handler) {
                parent.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeDialog(GETTING_METADATA_INFO_DIALOG);
                        parent.trackInfoTitle = item.title;
                        // An empty stream-status string hides that section. A null result gives
                        // empty artist, album and year, which hides those sections too.
                        parent.trackInfoShoutcast = "";
                        parent.trackInfoArtist = null != results ? results.artist : "";
                        parent.trackInfoAlbum = null != results ? results.album : "";
                        parent.trackInfoYear = null != results ? results.year : "";
                        parent.trackInfoDescription = item.description;
                        parent.trackInfoScrollY = 0;
                        parent.showingTrackInfo = true;
                        parent.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Receives stream information for live streams; failures reported through onError are ignored
     * here.
     */
    private class DownloadCallback implements Downloader.DownloadListener {
        private Podcast38394 parent;
        private AudioItem item;

        public DownloadCallback(Podcast38394 activity, AudioItem item) {
            parent = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(StreamInfo result) {
            if (null == parent) {
                return;
            }
            // The uri that produced no information is remembered, so the next info request for the
            // same uri skips the download and goes straight to the empty result (see
            // onPrepareDialog).
            if (null == result || result == StreamInfo.empty()) {
                // Remember the address that gave no stream information.
                parent.lastBadHtml = item.uri;
            }
            parent.showTrackInfo(item, result);
        }

        @Override
        public void onError(String url, int errorCode) {
        }
    }

    /**
     * Clears the task state, then on the UI thread fills the dialog fields from the stream info
     * and shows TRACK_INFO_DIALOG. Artist, album and year are always empty on this path.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the "getting info" dialog if it hasn't already been removed 
                    // somehow.
                    removeDialog(GETTING_METADATA_INFO_DIALOG);

                    StreamInfo strminfo = info;
                    // Missing info leaves only the item title and clears the status text, so the
                    // dialog shows just the title and description.
                    if (strminfo == null || strminfo == StreamInfo.empty()) {
                        // No information could be found.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // These were found.
                        String newline = System.getProperty("line.separator");
                        // With a song title, it goes below the item title after a blank line; for
                        // example "Radio" and "Song A" become "Radio", a blank line, then "Song
                        // A".
                        trackInfoTitle = strminfo.getSongTitle().length() > 0 ? 
                                item.title + newline + newline + strminfo.getSongTitle() : item.title;
                        // Each status line ends with the platform line separator: online or
                        // offline (a nonzero status means online), current and unique listeners,
                        // peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = (
                            (strminfo.status != 0 ? 
                                getString(R.string.metadata_status_online) : 
                                getString(R.string.metadata_status_offline)) + newline +
                            getString(R.string.metadata_current_listeners, strminfo.currentListeners,
                                    strminfo.uniqueListeners) + newline + 
                            getString(R.string.metadata_peak_listeners, 
                                    strminfo.peakListeners) + newline + 
                            getString(R.string.metadata_max_listeners, 
                                    strminfo.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, 
                                    strminfo.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }
    
    /**
     * Address of the last stream that returned no information, saved under LastBad7Html. It is
     * volatile so a write made from callback code is visible to the thread that reads it.
     */
    volatile String lastBadHtml; 

    /**
     * Applies the repeat mode to the service and the local playlist, and stores its enum name
     * under REPEAT_MODE in a private preferences file. commit() writes synchronously. A null or
     * empty message skips the toast, which is how the options-menu paths call it.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        // The preferences file name must stay the same for the stored REPEAT_MODE to be found by
        // whatever reads it.
        SharedPreferences prefs = getSharedPreferences(
                "com.callara.SoundBoardActivity",
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // The toast is created once and then only has its text replaced, so successive messages
        // reuse one toast.
        if (null != message && message.length() > 0) {
            String newmsg = message;
            if (null != newmsg && newmsg.length() > 0) {
                if (null == toast) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != toast) {
                    toast.setText(newmsg);
                    toast.show();
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal by back or an outside tap, where neither button fires.
     */
    private void showConfirmationDialog(String message, 
            DialogInterface.OnClickListener ok_listener,
            DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, ok_listener)
            .setNegativeButton(android.R.string.cancel, ok_listener)
            .setOnCancelListener(cancel_listener)
            .create()
            .show();
    }

    /**
     * Delegates to the shared static helper, passing the string "material" as it stands.
     */
    @Override
    protected boolean isParentReachable() {
        return dialogHelper.isReachable(this, "material");
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38394_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Produces "podcast_event": the type name lower-cased with a suffix.
     */
    private static String getAnalyticsEventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns false for a null uri and for the uri recorded in lastBadHtml. For example, after
     * stream A gave nothing, A returns false while stream B returns true.
     */
    private boolean isDifferentFromLastBad(String html) {
        return null != html && !html.equals(lastBadHtml);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings result is handled here. If settings are now writable, the stored
     * request re-enters setRingtoneWithPermission, which then checks the storage permission. super
     * is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RESPOND_TO_WRITE_SETTINGS_REQUEST:
            if (canWriteSettings()) {
                // Both stored values must be present; a cleared request (-1) is not resumed.
                if (-1 != pendingWriteGroup && -1 != pendingItemPosition) {
                    setRingtoneWithPermission(pendingWriteGroup, pendingItemPosition);
                }
            }
            else {
                pendingWriteGroup = -1;
                pendingItemPosition = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop are sent to the service only when it is
     * bound. Previous and next go to the service only while it plays this playlist; otherwise they
     * just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            // Play hands over this playlist first, so the service plays the current index of this
            // list, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null, 
                            this, audioService.getClass());
                    svcIntent.putExtra("com.callara.extra.TRACK_INDEX", 
                            null != playlist ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(svcIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another playlist, only the local index moves, so the
                // highlighted row changes without affecting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode. A missing playlist counts as OFF, so the first tap selects
                // ONE_TRACK.
                RepeatMode mode = null != playlist ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets up the list, restores dialog and refresh state from the Bundle, reads the autoplay
     * track on a fresh start, and then either starts an asynchronous playlist load or builds the
     * playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title resource.
        setToolbarTitle(R.string.Podcast38394_activity_title);

        // Set the layout for the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1 and is looked up once. The share paths pass it to
        // ResourceLookup.getName to build their fallback text.
        if (defaultColor == -1) {
            defaultColor = ResourceLookup.getId(this);
        }

        // Retain or get state.
        boolean trackInfoPending = false;
        // A showing dialog or a pending lookup marks track info as pending, which makes the
        // playlist load below use a maximum age of 0.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState, including the unusual
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingInfoItem) {
                trackInfoPending = true;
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
                setStatusText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent for a track to play.
        Intent launcher = getIntent();
        // Launch extras are read only without a saved Bundle, so recreation after rotation does
        // not start the autoplay track again.
        if (null != launcher && null == savedInstanceState) {
            autoPlayTrack = launcher.getIntExtra("AutoPlayTrack", -1);
            launcher.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading (for example, the activity was recreated mid-load), no
        // new load starts and the screen waits for the broadcast. Otherwise an expandable playlist
        // loads asynchronously and a fixed one is built right here.
        if (!Podcast38394_PlaylistManager.isLoading(this)) {
            // First determine whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Podcast38394_track_types, 
                    R.array.Podcast38394_track_files);

            // Load the playlist (async or immediate)
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load immediately when track info is showing or pending, otherwise accept a 
                // playlist up to a day old.
                long maxage = 86400000;
                // Example: with no pending track info a saved playlist up to one day old is
                // accepted; with track info pending the maximum age is 0.
                if (trackInfoPending) {
                    maxage = 0;
                }
                loadPlaylist(maxage);
            }
            else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays; the index of each array entry is the track index.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id and settings are used by expandPlaylist, so both paths describe the
                // same playlist.
                builder.id = "Podcast38394/podcast_playlist_57";
                builder = builder.addTracks(
                                this, 
                                R.array.Podcast38394_track_files,
                                R.array.Podcast38394_track_titles, 
                                R.array.Podcast38394_track_descriptions, 
                                R.array.Podcast38394_track_types);
                builder.source = PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38394_Episode";
                playlist = builder.build();

                // Initialize the list.  This is where the adapter comes into existence.
                refreshList();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; after recreation the saved
            // value restored above is kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Podcast38394_track_types, 
                        R.array.Podcast38394_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast38394_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
       }

        // Tell the system which stream we want to control with the volume keys. 
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The metadata progress dialog cancels its task on back. The
     * info dialog clears showingTrackInfo on OK or cancel, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        // Indeterminate, because the fetch reports no progress.
        case GETTING_METADATA_INFO_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling only acts while a task exists. The dialog is removed rather than
            // dismissed, so the next request builds a fresh one.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (null != infoTask) {
                        // Cancel the task.
                        infoTask.cancel(true);
                        infoTask = null;

                        // Clear the pending item.
                        pendingInfoItem = null;

                        // Clear the dialog.
                        removeDialog(GETTING_METADATA_INFO_DIALOG);
                    }
                }
            });                
            break;

        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time the
        // dialog is shown.
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each of the five sections (artist, album, year, stream status,
     * description) shows its heading, divider and text only when its string is non-empty. For the
     * progress dialog, this is where the metadata fetch actually starts. A progress dialog
     * restored with pendingInfoItem therefore restarts its lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Filling happens only while showingTrackInfo is set, so a stale cached dialog keeps
            // its contents untouched.
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (null != titleView) { 
                    titleView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : 
                            getString(R.string.track_has_no_title)); 
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) { artistHeading.setVisibility(View.VISIBLE); }
                    if (null != artistLine) { artistLine.setVisibility(View.VISIBLE); }
                    if (null != artistView) { 
                        artistView.setText(trackInfoArtist); 
                        artistView.setVisibility(View.VISIBLE); 
                    }
                }
                else {
                    if (null != artistHeading) { artistHeading.setVisibility(View.GONE); }
                    if (null != artistLine) { artistLine.setVisibility(View.GONE); }
                    if (null != artistView) { artistView.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) { albumHeading.setVisibility(View.VISIBLE); }
                    if (null != albumLine) { albumLine.setVisibility(View.VISIBLE); }
                    if (null != albumView) { 
                        albumView.setText(trackInfoAlbum); 
                        albumView.setVisibility(View.VISIBLE); 
                    }
                }
                else {
                    if (null != albumHeading) { albumHeading.setVisibility(View.GONE); }
                    if (null != albumLine) { albumLine.setVisibility(View.GONE); }
                    if (null != albumView) { albumView.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) { yearHeading.setVisibility(View.VISIBLE); }
                    if (null != yearLine) { yearLine.setVisibility(View.VISIBLE); }
                    if (null != yearView) { 
                        yearView.setText(trackInfoYear); 
                        yearView.setVisibility(View.VISIBLE); 
                    }
                }
                else {
                    if (null != yearHeading) { yearHeading.setVisibility(View.GONE); }
                    if (null != yearLine) { yearLine.setVisibility(View.GONE); }
                    if (null != yearView) { yearView.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (null != shoutcastLine) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (null != shoutcastView) { 
                        shoutcastView.setText(trackInfoShoutcast); 
                        shoutcastView.setVisibility(View.VISIBLE); 
                    }
                }
                else {
                    if (null != shoutcastHeading) { shoutcastHeading.setVisibility(View.GONE); }
                    if (null != shoutcastLine) { shoutcastLine.setVisibility(View.GONE); }
                    if (null != shoutcastView) { shoutcastView.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (null != descriptionLine) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (null != descriptionView) { 
                        descriptionView.setText(trackInfoDescription); 
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollview) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no content height to scroll
                            // through.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (null != descriptionHeading) { descriptionHeading.setVisibility(View.GONE); }
                    if (null != descriptionLine) { descriptionLine.setVisibility(View.GONE); }
                    if (null != descriptionView) { descriptionView.setVisibility(View.GONE); }
                }
            }
            break;
        case GETTING_METADATA_INFO_DIALOG:
            // Three paths: a live stream is queried with Downloader unless it is the last bad
            // address; an asset is read by AssetInfoTask from its file descriptor; anything else
            // goes to StreamInfoTask by uri.
            final AudioItem item = pendingInfoItem;
            if (null != item) {
                if (item.type.isLiveStream()) {
                    // Streams are queried for their metadata unless this address already gave 
                    // nothing last time.
                    if (isDifferentFromLastBad(item.uri)) {
                        // Remember the requesting item so demand for audio service doesn't get in 
                        // the way of running the info task.
                        pendingInfoItem = item;
                        // The callback records a failed address in lastBadHtml before showing the
                        // dialog.
                        final DownloadCallback callback = new DownloadCallback(this, item);
                        Downloader downloader = new Downloader(callback);
                        infoTask = downloader;
                        downloader.execute(item.uri);
                    }
                    else {
                        // Can be told as if it failed to DL.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    // Remember the requesting item so demand for audio service doesn't get in 
                    // the way of running the info task.
                    pendingInfoItem = item;
                    final InfoCallback callback = new InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask iptask = new AssetInfoTask(callback);
                        infoTask = iptask;
                        try {
                            String fileuri = item.uri;
                            String foldername = null != playlist ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // ep and uri a.mp3 open ep/a.mp3.
                            if (null != foldername && !"".equals(foldername)) {
                                // Playlist belongs in the folder.
                                fileuri = foldername + "/" + fileuri;
                            }
                            iptask.execute(getAssets().openFd(fileuri));
                        } catch (IOException e) {
                            // On failure the task state is cleared and the failure runnable is
                            // posted, so the user still gets the info dialog, without stream data.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (null != handler) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask iptask = new StreamInfoTask(callback);
                        infoTask = iptask;
                        iptask.execute(item.uri);
                    }
                }
            }
            else {
                // Clear out this very transient dialog if coincidentally recreated.
                if (null != handler) {
                    // Nothing is pending, for example after the fetch finished before recreation,
                    // so the progress dialog is removed right after it is shown.
                    handler.post(new ClearInfoRunnable(this));
                }
            }
            break;
        }
    }

    /**
     * Inflates the options menu, pins Share to the toolbar or removes it, and keeps the refresh
     * item only when refreshNeeded. A refresh that was in progress before recreation is resumed
     * once its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu with the options.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Set up for share.
        if (shareMenuItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Show as a black icon.
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Duplicate the state of the refresh menu item that was restored if necessary.
        if (refreshNeeded) {
            // refreshMenuItem must be set before startRefreshAnimation, which expands the item
            // only when this field is non-null.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with the inflater and menu.
        boolean success = super.onCreateOptionsMenu(inflater, menu, true);
        return success;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference. Unbinding and receiver cleanup
     * have already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. Share
     * builds a text message. The repeat items apply silently. Stop is always reported as handled.
     * The shuffle items only build a value and leave handled false, so they reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            // Force reload of activity to refresh the audio list
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.preferences:
            Intent prefs = new Intent(this, PodcastPreferences.class);
            startActivity(prefs);
            handled = true;
            break;
        case R.id.share:
            // Share text comes from the service's now-playing text plus the item uri while a track
            // is active. Otherwise it describes the playlist's current item, and if still empty it
            // falls back to the listening_to text with the ResourceLookup name.
            String s = "";
            if (null != audioService && audioService.hasActiveTrack())
            {
                String title = audioService.getNowPlayingText();
                if (null != title && title.length() > 0 && 
                        !title.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, title);
                }
                AudioItem item_2 = audioService.getCurrentItem();
                if (null != item_2)
                {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item_2.uri;
                }
            }
            else if (null != playlist && playlist.getCurrentIndex() != -1)
            {
                // describeTrack always returns the listening_to format, so this branch already
                // wraps the text.
                s = describeTrack(playlist.getCurrentItem());
            }
            if (s.length() == 0) { 
                s = getString(R.string.listening_to, 
                        ResourceLookup.getName(this, defaultColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (null != playlist) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (null != playlist) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (null != playlist) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off: {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.shuffle_mode_on: {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.stop:
            if (null != audioService) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        // Opens the episode screen for the playing track only when the service holds this playlist
        // and it has a current index; otherwise a toast explains that there is no current track.
        case R.id.goto_current_track:
            boolean valid = false;
            Intent intent = null;
            if (null != playlist && null != audioService)
            {
                boolean isplaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingtrack = playlist.getCurrentIndex();
                if (isplaying && playingtrack != -1) {
                    intent = new Intent(this, Podcast38394_Episode.class);
                    intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(
                            "TRACK_INDEX", 
                            playingtrack);
                    // The intent carries only the index, so the playlist itself is passed through
                    // the manager's static loaded-playlist slot.
                    Podcast38394_PlaylistManager.setLoadedPlaylist(playlist);
                    valid = true;
                }
            }
            if (valid) {
                startActivity(intent);
                handled = true;
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The request code is the context-menu group passed to requestPermissions. An empty
     * grantResults means the prompt was dismissed. The position comes from pendingItemPosition,
     * which was stored before the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
        case CONTEXT_MENU_ITEM_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted.
                setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case CONTEXT_MENU_ITEM_SET_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted.
                setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case CONTEXT_MENU_ITEM_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // permission was granted.
                setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Pass along...
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear.
        pendingWriteGroup = -1;
        // Both pending fields are reset after every result, including codes passed to super, so a
        // denied request is not resumed later.
        pendingItemPosition = -1;

    }

    /**
     * Saves the scroll position and playback state each time the screen goes to the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. AdLoader is reset first, then the
        // manager's status decides whether to expand again or to reload the saved file.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38394_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Previously-saved playlists are loaded if they are more than 24 hours old.
                loadPlaylist(86400000);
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
     * Writes the dialog state, the last bad address, the status text and the refresh flags under
     * the keys onCreate reads. The scroll offset is taken live from the dialog view only while it
     * is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (null != pendingInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the offset here, rather than tracking scroll events, captures where the user
        // left the description.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollview) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the play mode preference, binds both services if they are not bound or binding, and
     * registers the four receivers. Each receiver is guarded by a null check and nulled in onStop,
     * so each start registers it at most once.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service, even if the user is not going to get to it this session.
        if (!serviceBound && !serviceBinding) {
            // The START action and player type on the bind intent are what the service sees when
            // it is created by this binding.
            serviceBinding = true;
            Intent i = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service, even if the user is not going to get to it this session.
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises the priority of the bound service.
            cacheServiceBinding = true;
            Intent i = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheServiceConnection, 
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            // Tell the cache service which file to load.
            if (null != audioCacheService) {
                // An already-bound cache is pointed at the same two files as in
                // onServiceConnected.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38394_cache.dat");
            }
        }

        // Get receivers going.
        if (null == audioCacheServiceReceiver) {
            // Cache broadcasts: download finished, state changed, already cached, deleted, cache
            // file loaded, cancelled, and error.
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (null != audioCacheServiceReceiver) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }
        if (null == audioServiceReceiver) {
            // Audio service broadcasts. AudioServiceReceiver drops them all unless the service is
            // playing this playlist.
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
            // Results from SetRingtoneService for the ringtone requests started by setRingtone.
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            // Playlist manager broadcasts that replace the playlist on load or expand, trigger an
            // expand when nothing was loaded, and stop the refresh animation on an expand error.
            IntentFilter filter = new IntentFilter(
                    "com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38394.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless a save is running, cancels the
     * refresh task, unbinds the audio service, detaches the cache from the adapter before saving
     * and unbinding it, unregisters all receivers, drops cached views and stops the refresh
     * animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if necessary.
        if (playlistExpandable) {
            if (!Podcast38394_PlaylistManager.isSaving(this)) {
                // Save the playlist asynchronously.
                savePlaylist();
            }
        }

        // Stop cache refresh task
        if (null != cacheRefreshTask) {
            // Cancelling sets isCancelled, which ends the loop in doInBackground and suppresses
            // onPostExecute.
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Tell the adapter we are about to skedaddle so the cache can be released.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter lets go of the cache before the service is unbound, so rows drawn afterwards
        // do not query it.
        if (null != adapter) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // Save the cache.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbind from the audio cache service.
        if (cacheServiceBound) {
            // audioCacheService is nulled only here, which sends later context actions through
            // intents instead of direct calls.
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Quit receiving updates.
        if (null != audioCacheServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the previous toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    private int lastRotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads listIndex from this activity's own preferences (default 0) and scrolls the list so
     * that row is shown; savePlaybackState writes it.
     */
    private void restoreScrollPosition() {
        // Scroll the list back to the saved position.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (null != sp) {
            int index = sp.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }        
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). It also
     * stores the playlist's playback state name and current index when a playlist exists.
     */
    private void savePlaybackState() {
        // Save the list position and the player state.
        if (null != layoutManager) {
            int item = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listindex = item != RecyclerView.NO_POSITION ? item : 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (null != sp) {
                SharedPreferences.Editor editor = sp.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listindex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current index, looks up the item through the adapter, hands this playlist to the
     * service and starts PLAY at that index. The adapter must exist, otherwise no item is found
     * and nothing is sent.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (null != adapter) {
            item = adapter.getItem(position);
        }
        if (null != item && null != audioService) {
            // Give the audio service this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Start playing the selected position in the playlist.
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, 
                    this, audioService.getClass());
            // The index refers to this playlist, which setPlaylist has just given to the service.
            svcIntent.putExtra("com.callara.extra.TRACK_INDEX", position);
            if (null != audioCacheService) {
                // The value the cache holds for this uri is sent as SEEK_TO when it is zero or
                // more, so playback resumes where it left off; a negative value sends no seek.
                int size = audioCacheService.getPosition(item.uri);
                if (size >= 0) {
                    svcIntent.putExtra("com.callara.extra.SEEK_TO", size);
                }
            }
            startService(svcIntent);
            trackTitleView = null;
            // If the binding is not up, the play intent is reused to bind, so the connection
            // callback later syncs the playlist.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for a ringtone, that the device has telephony. It then hands
     * the item, folder and type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtone(int position, int type) {
        // Check for no external storage.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, 
                                    ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone; notification and alarm sounds pass
                        // this check on any device.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setter = new Intent(this, SetRingtoneService.class);
                        setter.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        setter.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setter.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setter);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Fail, external storage isn't mounted.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; every caller passes one of the three handled types.
     */
    private String ringtoneTypeName(int type) {
        int resid;
        switch (type) {
        case RingtoneManager.TYPE_ALARM: 
            resid = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resid = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resid = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resid);
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        // Start the episode activity.
        Intent ep_intent = new Intent(this, Podcast38394_Episode.class);
        ep_intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ep_intent.putExtra(
                "TRACK_INDEX", 
                position);
        // The intent carries only the index, so the playlist itself goes through the manager's
        // static loaded-playlist slot.
        Podcast38394_PlaylistManager.setLoadedPlaylist(playlist);
        // The episode screen is started through AdLoader.showInterstitial, which receives an
        // ActivityLauncher for the prepared intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, ep_intent));
    }

    /**
     * Each entry is added with the action as group id and the list position as item id, which
     * onContextItemSelected decodes. Everything except Share requires a bound cache service.
     * Remote items not yet downloaded get download, cancel and stream choices plus controls based
     * on service state. Local or downloaded items get play, pause, stop, rewind and delete based
     * on the playlist's playback state.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without the cache service, only the header and the Share entry appear.
            if (null != audioCacheService) {
                // Add download and play, download only, and stream from here as necessary.  More 
                // than one can apply.
                if (null != item && item.isRemote() && !item.isLocalFile() &&
                        !audioCacheService.isDownloaded(item.uri)) {
                    // Download choices appear only when the item is not queued, downloading,
                    // downloaded or playing. Download and Play is also left out while the item is
                    // streaming.
                    if (downloadMenuEnabled) {
                        String fileuri = item.uri;
                        boolean canDL = false;
                        if (null != audioCacheService) {
                            CacheState status = audioCacheService.getStatus(fileuri);
                            canDL = status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
                                    status != CacheState.DOWNLOADED && status != CacheState.PLAYING;
                        }
                        if (canDL) {
                            if (audioCacheService.getStatus(item.uri) 
                                    != CacheState.STREAMING) {
                                menu.add(11 /* CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY */, position, 
                                        0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12 /* CONTEXT_MENU_ITEM_DOWNLOAD */, position, 
                                    0, R.string.audio_context_menu_download);
                        }
                    }

                    String fileuri = item.uri;
                    // Cancel appears only while the cache reports DOWNLOADING for this uri.
                    boolean isDLing = null != audioCacheService ? audioCacheService.getStatus(fileuri) ==
                            CacheState.DOWNLOADING : false;
                    if (isDLing) {
                        menu.add(13 /* CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD */, position, 
                                0, R.string.audio_context_menu_cancel_download);
                    }

                    String fileuri_2 = item.uri;
                    boolean canStream = false;
                    if (null != audioCacheService) {
                        CacheState status_2 = audioCacheService.getStatus(fileuri_2);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status_2 != CacheState.STREAMING && status_2 != CacheState.DOWNLOADING &&
                                status_2 != CacheState.DOWNLOADED && status_2 != CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14 /* CONTEXT_MENU_ITEM_STREAM */, position, 
                                0, R.string.audio_context_menu_stream);
                    }

                    // Pause, stop, rewind.
                    boolean isplaying = null != audioService && 
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    // isplaying means the service holds this playlist and this row is its current
                    // index. Pause needs active playback, stop needs playing or paused, and rewind
                    // also needs a position above 0.
                    if (isplaying && audioService.isPlaying()) {
                        menu.add(16 /* CONTEXT_MENU_ITEM_PAUSE */, position, 
                                0, R.string.audio_context_menu_pause);
                    }
                    if (isplaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17 /* CONTEXT_MENU_ITEM_STOP */, position, 
                                0, R.string.audio_context_menu_stop);
                        if (null != audioService && audioService.getCurrentPosition() > 0) {
                                menu.add(18 /* CONTEXT_MENU_ITEM_REWIND */, position, 
                                        0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // For a row that is not current, Rewind appears only when the cache holds
                        // a stored position above 0 for it.
                        int size = audioCacheService.getPosition(item.uri);
                        if (size > 0) {
                            menu.add(18 /* CONTEXT_MENU_ITEM_REWIND */, position, 
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    // Unlike the remote branch, these checks use the playlist's recorded playback
                    // state rather than asking the service.
                    boolean isplaying = null != audioService && playlist.isSamePlaylist(audioService.getPlaylist()) && 
                            playlist.isCurrentIndex(position);
                    PlaybackState status = playlist.playbackState;

                    // Add play as necessary.
                    if (!isplaying || status != PlaybackState.Playing) {
                        // Play appears unless this row is the current one and is already playing.
                        menu.add(15 /* CONTEXT_MENU_ITEM_PLAY */, position, 
                                0, R.string.audio_context_menu_play);

                    }

                    // Add pause or stop or both if it is paused or playing.
                    if (isplaying) {
                        // Pause also appears while Preparing, so a track still buffering can be
                        // paused.
                        if (status == PlaybackState.Playing || 
                                status == PlaybackState.Preparing) {
                            menu.add(16 /* CONTEXT_MENU_ITEM_PAUSE */, position, 
                                    0, R.string.audio_context_menu_pause);
                        }
                        if (status != PlaybackState.Stopped) {
                            menu.add(17 /* CONTEXT_MENU_ITEM_STOP */, position, 
                                    0, R.string.audio_context_menu_stop);
                        }
                        if (null != audioService && audioService.getCurrentPosition() > 0) {
                            menu.add(18 /* CONTEXT_MENU_ITEM_REWIND */, position, 
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int size = audioCacheService.getPosition(item.uri);
                        if (size > 0) {
                            menu.add(18 /* CONTEXT_MENU_ITEM_REWIND */, position, 
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Offer to delete a downloaded item.
                    if (null != item && audioCacheService.isDownloaded(item.uri)) {
                        // Delete appears only for items the cache reports as downloaded.
                        menu.add(19 /* CONTEXT_MENU_ITEM_DELETE */, position, 
                                0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added whenever a valid row was long-pressed, independent of the cache
            // service.
            if (shareEnabled) {
                menu.add(4 /* CONTEXT_MENU_ITEM_SHARE */, position, 
                    0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the list position from the item id. Pause and stop
     * build an intent that is sent after the switch; the other actions act directly. Unknown
     * groups, and a position of -1, fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupid = menuItem.getGroupId();
        int position = menuItem.getItemId();
        Intent intent = null; 
        // Position -1 skips the switch and returns whatever super reports.
        boolean handled = position != -1;
        boolean tracked = false;
        if (position != -1) {
            switch (groupid) {
            case CONTEXT_MENU_ITEM_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    AudioItem item = null;
                    if (null != playlist)
                    {
                        item = playlist.getItem(position);
                        if (null != item) {
                            String message = describeTrack(item);
                            if (message.length() == 0) { 
                                message = getString(R.string.listening_to, 
                                        ResourceLookup.getName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_SET_RINGTONE:
                // Writing a system ringtone needs write-settings access first; the storage
                // permission is then checked by setRingtoneWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ITEM_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ITEM_SET_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ITEM_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ITEM_SET_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_ITEM_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ITEM_SET_ALARM, position);
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (null != playlist) {
                    AudioItem item = playlist.getItem(position);
                    if (null != item && item.isRemote() && !item.type.isLiveStream()) {
                        // Each download gets a new request code, so its autoplay PendingIntent
                        // stays distinct from earlier ones and keeps its own track index.
                        int code = IdGenerator.nextId();
                        PendingIntent autoplay = 
                                buildPlayPendingIntent(this, playlist, position, item.title, code);
                        if (null != autoplay) {
                            // With the cache bound, the download is started directly. Otherwise a
                            // DOWNLOAD intent starts the service and passes the autoplay
                            // PendingIntent, to be fired when the file arrives.
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(
                                        item.uri, false, true, autoplay);
                            }
                            else {
                                // Fire an intent to the cache service with the PendingIntent for 
                                // what to do when loaded.
                                Intent svcIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                                svcIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                svcIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", 
                                        autoplay);
                                startService(svcIntent);
                            }
                            tracked = true;
                        }
                        else {
                            Toast.makeText(this, 
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download uses autoplay false, so nothing plays when it completes.
            case CONTEXT_MENU_ITEM_DOWNLOAD:
                if (null != playlist) {
                    AudioItem item = playlist.getItem(position);
                    if (null != item && item.isRemote() && !item.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(item.uri, false);
                        }
                        else {
                            Intent svcIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                            svcIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;

            // Cancel is only possible through a bound cache; there is no intent fallback for it.
            case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                if (null != playlist && null != audioCacheService) {
                    AudioItem item = playlist.getItem(position);
                    if (null != item) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Play and Stream share playTrack; the service decides whether the track is streamed
            // or played from a cached file.
            case CONTEXT_MENU_ITEM_PLAY:
            case CONTEXT_MENU_ITEM_STREAM: 
                playTrack(position);
                tracked = true;
                break;

            case CONTEXT_MENU_ITEM_PAUSE:
                // Pause and stop are sent only when this row is the service's current track of
                // this playlist; the intent goes out after the switch.
                boolean isplaying = null != audioService && null != playlist && 
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isplaying) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, 
                            this, audioService.getClass());
                }
                break;

            case CONTEXT_MENU_ITEM_STOP:
                isplaying = null != audioService  && null != playlist && 
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isplaying) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, 
                            this, audioService.getClass());
                }
                break;

            // Rewinding the current track seeks the service to 0 and zeroes the cache's stored
            // position. For any other row only the stored position is zeroed, so its next
            // playTrack starts from the beginning.
            case CONTEXT_MENU_ITEM_REWIND:
                if (null != audioService && null != playlist) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setLevel(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (null != audioCacheService) {
                        // playlist.getUri(position) names the row's file, so the stored position
                        // of exactly that item is reset.
                        audioCacheService.setLevel(playlist.getUri(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        // Update the UI to reflect the cache state change.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_ITEM_DELETE:
                if (null != playlist) {
                    AudioItem item = playlist.getItem(position);
                    if (null != item) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteDownload(item.uri);
                        }
                        else {
                            Intent svcIntent = new Intent("com.callara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.callara.extra.FROM_URI", item.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;

            // Only requests the info: the item is recorded and the progress dialog shown, and
            // onPrepareDialog starts the fetch.
            case CONTEXT_MENU_ITEM_TRACK_INFO:
                if (null != playlist) {
                    AudioItem item = playlist.getItem(position);
                    if (null != item) {
                        // Request that the info is gotten by pending it here and responding to 
                        // showing the dialog by starting a task to get it.
                        pendingInfoItem = item;
                        showDialog(GETTING_METADATA_INFO_DIALOG);
                    }
                }
                break;
                
            default: 
                handled = false;
                break;
           }

            // Start any service intent built above.
            if (null != intent) {
                // Pause and stop intents are started here, once for either case.
                startService(intent);
            }

            if (tracked) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
             }
        }
        // Reports handled for any recognised group with a valid position, even when the action
        // found nothing to do.
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * goto_current_track is visible under the same condition its handler checks: the service holds
     * this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (null != item) {
            Playlist qlist = playlist;
            boolean valid = false;
            if (null != qlist && null != audioService) {
                boolean isplaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingtrack = playlist.getCurrentIndex();
                if (isplaying && playingtrack != -1) {
                    valid = true;
                }
            }
            item.setVisible(valid);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * From API 23 on, writing system settings needs the special access checked by
     * Settings.System.canWrite. Earlier versions grant it at install time, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }
        return result;
    }

    private boolean hasPhone() {
        // Devices without telephony cannot take a ringtone.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE blocks setting
        // a ringtone.
        return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or absent storage fails, and setRingtone then shows its
     * no-storage toast.
     */
    private static boolean isExternalStorageMounted(){
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings page for this package. The answer returns to onActivityResult under
     * RESPOND_TO_WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int group, int position) {
        // Store for use later.
        pendingWriteGroup = group;
        pendingItemPosition = position;

        DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.callara"));
                    // Launched for a result so onActivityResult can check canWriteSettings again
                    // and continue the stored request.
                    startActivityForResult(intent, RESPOND_TO_WRITE_SETTINGS_REQUEST);
                    // Keep pendingWriteGroup and pendingItemPosition for the callback.
                    break;

                case Dialog.BUTTON_NEGATIVE:
                default:
                    pendingWriteGroup = -1;
                    pendingItemPosition = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingWriteGroup = -1;
                pendingItemPosition = -1;
            }
        };
        showConfirmationDialog(getString(R.string.write_settings_permission_request),
                ok_listener, cancel_listener);
    }

    /**
     * With the menu item present, its action view is expanded and progressVisible becomes false.
     * Without it, progressVisible becomes true, so onCreateOptionsMenu starts the animation once
     * the item exists.
     */
    private void startRefreshAnimation() {
        boolean start = true;
        if (null != refreshMenuItem) {
            start = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressVisible = start;
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred flag, so a
     * later menu rebuild does not restart it.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Creates the adapter on first use, passing this activity for all three listener roles, the
     * playlist, the cache service and the row layout. Later calls give the existing adapter the
     * new playlist. It then restores the scroll position and may start autoplay.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }
        // The cache service may still be null when the adapter is created; the cache connection
        // supplies it later.
        if (null == recyclerView.getAdapter()) {
            // Create and attach the adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, 
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast38394);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
        
                if (null != audioCacheService) {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Start the playlist if it hasn't been started or is the same as the current one.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                // Start the indicated track immediately.
                boolean isplaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay never interrupts other playback: it runs only if the service is
                // stopped, or paused on a different playlist. For example, with the service paused
                // on this same playlist, autoPlayTrack is consumed without playing.
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !isplaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                // Start playback of the playlist
                boolean isplaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || 
                        (audioService.isPaused() && !isplaying)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Hands a freshly loaded playlist to the audio service while keeping its place. If the service
     * holds a different-content version of the same playlist, the service's current track carries
     * over to the new list. A different playlist in the service is left untouched, and the new one
     * is not handed over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist svcplaylist = audioService.getPlaylist();
            if (null != svcplaylist) {
                // isEqualTo compares against the playlist field, which the receivers have already
                // set to newPlaylist, so an identical list skips the index carry-over.
                if (!svcplaylist.isEqualTo(playlist)) {
                    if (!svcplaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = svcplaylist.getCurrentIndex();
                    // The service list's own index is kept when it still points at the item the
                    // service is playing. Otherwise the item is searched in the new list, first as
                    // an object and then by uri. Example: service index -1 while playing X, and X
                    // at 5 in the new list, so 5 is used.
                    if (index == -1 || !AudioItem.areSame(svcplaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, including -1, leaves its
                    // current index as built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows the same playing or paused state
                // as the service.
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
            }
            else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the playlist, reset repeat to
     * OFF, keep the shuffle mode, sync with the service and refresh the list; LOADED also saves
     * it, and EXPANDED also stops the refresh animation. NOT_LOADED starts an expand, and an ERROR
     * carrying ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced: the service counts as ours when it
                // has no playlist or holds the old one, and only then is the new list handed to it
                // below.
                boolean isplaying = null != audioService &&
                        (null == audioService.getPlaylist() || 
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeat_mode = RepeatMode.OFF;
                ShuffleMode shuffle_mode = getShuffleMode();
                Playlist newPlaylist = Podcast38394_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // Saving after a load keeps the saved file in step with the list being shown.
                    savePlaylist();
                    if (isplaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Immediately download the latest playlist.
                expandPlaylist();
            }
            else if ("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as LOADED, without the save, because expandPlaylist asks the
                // manager to save after expanding.
                boolean isplaying = null != audioService &&
                        (null == audioService.getPlaylist() || 
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeat_mode = RepeatMode.OFF;
                ShuffleMode shuffle_mode = getShuffleMode();
                Playlist newPlaylist = Podcast38394_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isplaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            }
            else if ("com.callara.Podcast38394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.callara.Podcast38394.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sstatus = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (null != sstatus) {
                    // Enum valueOf throws IllegalArgumentException for a status name it does not
                    // know.
                    PlaylistStatus status = PlaylistStatus.valueOf(sstatus);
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
     * Updates the screen from audio service broadcasts. Every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                // Update adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A state change can move the current row or its icon, so the whole list is
                // redrawn.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Set on the seek bar.
                if (null != seekBar) {
                    // Position updates reach the seek bar and time label only while seekBar is
                    // set; a missing position extra counts as 0.
                    int position = intent.getIntExtra(
                            "com.callara.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);

                    if (null == timeCurrentView) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }

                    // Set on the current time text label.
                    if (null != timeCurrentView) {
                        timeCurrentView.setText(TimeFormatter.formatTime(position));
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title text and are remembered in statusText so
                // they survive recreation.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (null != message) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Looks up the title view on first use; the message is kept in statusText even when the view
     * is not found.
     */
    private void setStatusText(String message) {
        // Put the message in the track title element.
        statusText = message;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The time label is looked up lazily; the blink timer and the position broadcast use the same
     * field.
     */
    private void setCurrentTimeText(String text) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (null != timeCurrentView) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reconciles cache entries with the files on storage and with the service's current track, off
     * the UI thread, and redraws the list only if something changed.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Local copies, so onStop clearing the field or the UI thread replacing the playlist
            // cannot affect a running pass.
            final AudioCacheService audioCacheService = Podcast38394.this.audioCacheService;
            final Playlist playlist = Podcast38394.this.playlist;

            // Without both a playlist and a cache, nothing is checked and no redraw happens.
            if (null != playlist && null != audioCacheService) {
                boolean isMounted = StorageUtils.isExternalStorageAvailable();
                boolean canDL = StorageUtils.isDownloadAllowed();
                // With the audio service bound, stale playing states are corrected and the
                // service's current item is mirrored into the cache; without it, only the file
                // checks below run.
                if (null != audioService) {
                    boolean isplaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, it compares against an empty item,
                    // so no row matches as the service's current one.
                    AudioItem servicePlayingItem = isplaying ? audioService.getCurrentItem() : 
                            AudioItem.empty();
                    // isCancelled is checked on every iteration, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0, limiti = playlist.size(); i < limiti && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String fileuri = item.uri;
                            boolean isServicePlayingItem = item.isSameAs(servicePlayingItem);

                            // Get the best view of the item state between the cache and this app.
                            if (audioCacheService.containsEntry(fileuri)) {
                                // citem.downloaded is the flag this task sets with setFlag; state
                                // DOWNLOADED is the entry's cache state, and each is checked
                                // against the file.
                                CacheItem citem = audioCacheService.getItem(fileuri);
                                // A downloaded flag with no file behind it (storage missing, empty
                                // name, or deleted file) is turned off.
                                if (citem.downloaded) {
                                    // Prefetched items must have the file exist.
                                    boolean exists = isMounted && 
                                            audioCacheService != null &&
                                            citem.fileName != null && citem.fileName.length() > 0 && 
                                            new File(
                                                audioCacheService.getFilePath(
                                                        citem.fileName)).exists();
                                    if (!exists) {
                                        audioCacheService.setFlag(fileuri, false);
                                        changed = true;
                                    }
                                }
                                else if (citem.state == CacheState.DOWNLOADED) {
                                    // DOWNLOADED items must have the file exist.
                                    boolean exists = isMounted && 
                                            audioCacheService != null &&
                                            citem.fileName != null && citem.fileName.length() > 0 && 
                                            new File(
                                                audioCacheService.getFilePath(
                                                        citem.fileName)).exists();
                                    // A DOWNLOADED state gets its flag set when the file exists
                                    // and resets to NONE when it does not; either way the row is
                                    // redrawn.
                                    if (exists) {
                                        audioCacheService.setFlag(fileuri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fileuri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads when allowed; stop items that are no 
                                // longer playing.
                                CacheState status = citem.state;
                                // A QUEUED remote, non-live item starts downloading once downloads
                                // are allowed. An item marked PLAYING or STREAMING that is not the
                                // service's current track is set to STOPPED.
                                if ((canDL && status == CacheState.QUEUED) &&
                                        (item.isRemote() && !item.type.isLiveStream())) {
                                    audioCacheService.download(item.uri, false);
                                }
                                else if (status == CacheState.PLAYING || 
                                        status == CacheState.STREAMING) {
                                    // These items must not be playing here or anywhere 
                                    // else.
                                    if (!isplaying || !isServicePlayingItem) {
                                        audioCacheService.setStatus(
                                                fileuri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Reflect audio service activity as necessary.
                            if (isplaying && isServicePlayingItem) {
                                // PLAYING, STREAMING or PAUSED is mirrored for the service's
                                // current item. Any other service state skips the item through
                                // continue without marking a change.
                                CacheState state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ?
                                            CacheState.STREAMING : 
                                                CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    state = CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                audioCacheService.setStatus(fileuri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Only run through here to look for files that are downloaded but the 
                    // item doesn't know it.
                    for (int i = 0, limiti = playlist.size(); i < limiti && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (null != item) {
                            String fileuri = item.uri;

                            // Get the best view of the item state between the cache and this app.
                            boolean cached = audioCacheService.containsEntry(fileuri);
                            if (cached) {
                                CacheItem citem = audioCacheService.getItem(fileuri);
                                if (citem.downloaded) {
                                    // Prefetched items must have the file exist.
                                    boolean exists = isMounted && 
                                            audioCacheService != null &&
                                            citem.fileName != null && citem.fileName.length() > 0 && 
                                            new File(
                                                audioCacheService.getFilePath(
                                                        citem.fileName)).exists();
                                    if (exists) {
                                        // Do nothing.
                                    }
                                    else {
                                        audioCacheService.setFlag(fileuri, false);
                                        changed = true;
                                    }
                                }
                                else if (citem.state == CacheState.DOWNLOADED) {
                                    // DOWNLOADED items must have the file exist.
                                    boolean exists = isMounted && 
                                            audioCacheService != null &&
                                            citem.fileName != null && citem.fileName.length() > 0 && 
                                            new File(
                                                audioCacheService.getFilePath(
                                                        citem.fileName)).exists();
                                    // Same file check as the branch with the service, so entries
                                    // stay consistent whether or not the audio service is bound.
                                    if (exists) {
                                        audioCacheService.setFlag(fileuri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fileuri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (null != playlist) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task never redraws; an unchanged pass skips the redraw.
            if (!isCancelled() && changed) {
                if (null != recyclerView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds this same
     * playlist; prev, next and AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (null != audioService) {
            if (null != playlist) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return false;
    }

    /**
     * Keeps the list in step with the cache service: it redraws on state changes, notes deletions
     * of this playlist's items, restarts the refresh when one of this screen's cache files loads,
     * and shows cache errors as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update the adapter.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Find the position in the playlist of the item that just came in.
                String fromuri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (null != fromuri && fromuri.length() > 0 && null != playlist) {
                    playlist.indexOfUri(fromuri);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromuri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (null != fromuri && fromuri.length() > 0 && null != playlist) {
                    // The toast appears only when the deleted uri belongs to this playlist;
                    // deletions for other lists are ignored.
                    int pos = playlist.indexOfUri(fromuri);
                    if (pos != -1) {
                        String message = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast38394.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // Only react to the cache files this activity uses.
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two file names chosen in the cache connection trigger a refresh; loads
                // of other files are ignored.
                if (null != filename && 
                        (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38394_cache.dat"))) {
                    cacheRefreshTask = new CacheRefreshTask();
                    if (null != cacheRefreshTask) {
                        cacheRefreshTask.execute();
                    }
                    // The list control needs to redraw all items because it can't be sure 
                    // that each item doesn't have at least one download in progress.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // Display an error message.
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                // Empty or missing error messages are not shown.
                if (null != message && message.length() > 0) {
                    Toast.makeText(Podcast38394.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to save to the playlist file. The intent carries only the
     * filename, so the playlist is handed over through the static loaded-playlist slot just before
     * the service starts.
     */
    private void savePlaylist() {
        // Save the playlist.
        Intent svcIntent = new Intent(
                "com.callara.Podcast38394.PlaylistManager.action.SAVE", 
                null, this, Podcast38394_PlaylistManager.class);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38394_playlist.json");
        Podcast38394_PlaylistManager.setLoadedPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. It seeds the manager with a playlist that has this screen's id and
     * modes. The result arrives as PLAYLIST_EXPANDED, or as an ERROR carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        // Immediately download the latest playlist.
        Intent svcIntent = new Intent(
                "com.callara.Podcast38394.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Podcast38394_PlaylistManager.class);
        // The seed playlist has no tracks; it uses the same id, source and item class as the list
        // onCreate builds, which the expanded result is expected to match.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38394/podcast_playlist_57";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38394_Episode";
        Playlist this_playlist = builder.build();
        Podcast38394_PlaylistManager.setLoadedPlaylist(this_playlist);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Podcast38394_track_files);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Podcast38394_track_titles);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Podcast38394_track_descriptions);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38394_track_types);
        svcIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38394_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist.
        svcIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        // Shows refresh progress until the EXPANDED or expand-error broadcast, or onStop, stops
        // it.
        startRefreshAnimation();
    }

    /**
     * -1 until onCreate looks it up; the share fallback text passes it to ResourceLookup.getName.
     */
    int defaultColor = -1;
}
