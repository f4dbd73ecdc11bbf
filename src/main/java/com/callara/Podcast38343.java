/*
 * Runs the podcast episode list screen: a RecyclerView of playlist rows. Playback goes through a
 * bound AudioService, and download state comes from a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Podcast38343_PlaylistManager service. The manager's answers arrive as local broadcasts, which
 * replace the playlist field and push it to the player. onStart binds both services and registers
 * four local receivers; onStop saves, cancels the cache sync and undoes those steps. Context menu
 * entries carry the action in their group id and the track in their item id.
 */
package com.callara;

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
import com.callara.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The three listener interfaces let PlaylistAdapter send row clicks and context-menu building back
 * to this activity, and let the transport buttons in the layout share one onClick switch on the
 * view id.
 */
public class Podcast38343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Static helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

    /**
     * Group ids for the per-track context menu. Each menu entry also carries its track position as
     * the item id, so onContextItemSelected reads the action from getGroupId() and the track from
     * getItemId().
     */
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_SET_AS_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;

    /**
     * Group ids for cache and playback actions. They differ from the values above, so one switch
     * in onContextItemSelected can tell every menu entry apart. Stream and play share one case and
     * both call playTrack.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_STREAM = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. The
     * progress dialog is shown while metadata is fetched, and the track info dialog shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sent in every play intent and written to audioService.playerType each time this screen hands
     * the player a playlist or a command.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * Static gate for the download and download-and-play entries in populateContextMenu. Being
     * static, its value is shared by every instance of this class.
     */
    private static boolean downloadActionsEnabled;
    /**
     * Request codes for the storage permission. Each maps to one RingtoneManager type both in
     * requestRingtonePermission and in onRequestPermissionsResult, and is also kept in
     * pendingPermissionRequest while a dialog or system screen is open.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the local
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Holds the latest cache reconciliation task. Each new sync replaces it, and onStop cancels
     * whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means not resolved yet. onCreate fills it from ResourceLookup.getId, and the share
     * actions pass it to ResourceLookup.getName for their fallback text.
     */
    int defaultColor = -1;

    /**
     * The permission step and track waiting to finish; -1 in both means nothing is pending. Both
     * are set before any dialog or system request opens, because the answer comes back later
     * through a dialog listener, onRequestPermissionsResult or onActivityResult, and those read
     * the pair to know which track and sound type to use. Each deny, cancel or finished result
     * resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * True when the resource arrays need expansion by the playlist manager. It is kept in instance
     * state and decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Set when playerConnection connects. Many methods check it for null, because it stays null
     * until the bind completes.
     */
    private AudioService audioService;
    /**
     * When true, track 0 is played once both the list and the service are ready. onCreate clears
     * it, so only a later assignment could trigger that path.
     */
    private boolean autoPlayFirst;
    /**
     * serviceBound reflects a live connection. bindRequested stops onStart and playTrack from
     * issuing a second bindService while one is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Same pattern as the player fields: cacheStartRequested blocks duplicate start-and-bind
     * calls, and cacheBound is set on connect. onStop clears all three after saving the cache.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private CacheSnapshot cacheObserver;

    /**
     * Gate the set-as-ringtone, notification and alarm context actions; while a flag is false its
     * menu group is accepted but does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm2 = false;

    /**
     * Gates both the share entry added to each context menu and the share action it triggers.
     */
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an always-visible
     * action or removed.
     */
    private boolean showShareAction = true;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One toast reused by setRepeatMode, so repeated taps replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    private boolean retainingForConfigChange;

    /**
     * Content view of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * URL of the last metadata fetch that failed; differsFromLastBad uses it to skip fetching that
     * address again. It is written from task listener callbacks, and volatile makes each write
     * visible to other threads. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose metadata is being fetched; non-null means a fetch is pending. It is saved as a
     * Parcelable, so onCreate can tell that the progress dialog was open and avoid a zero-age
     * playlist reload conflict.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
     * every result callback sets it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * Content of the track info dialog. It is filled before showDialog(DIALOG_TRACK_INFO) and
     * saved and restored with the instance state, so the framework can redraw the dialog after the
     * activity is recreated. An empty or null field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is open. OK and cancel clear it, and onPrepareDialog only
     * fills the view when it is set.
     */
    boolean showingTrackInfo;

    private int toolbarSwatch;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when refresh is not
     * offered. refreshInProgress remembers a requested spinner start until the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and kept
     * across recreation.
     */
    private boolean needsRefreshAction;

    private boolean textBlinkOn = false;

    /**
     * Created on the thread that builds the activity, which is the main thread. Task callbacks
     * post dialog work through it so removeDialog and showDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Views found lazily with findViewById and cached. onStop sets seekBar and trackTitleView back
     * to null, so the next use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    private TextView trackTitleView;
    
    /**
     * Last status message shown. It is saved in the instance state and shown again by onCreate
     * after recreation.
     */
    private String statusText;
    /**
     * The playlist the list shows. Load and expand broadcasts replace it, and so does a service
     * connection whose playlist is the same list.
     */
    private Playlist playlist;
    
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * refreshList or the service connection handles it first resets it to -1, so it plays at most
     * once per launch.
     */
    private int pendingAutoPlayTrack = -1;
    
    /**
     * Each tick flips the current time view between visible and invisible, giving a blinking time
     * display.
     */
    private BlinkTimer blinker = new BlinkTimer (new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility (
                    textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });

    /**
     * Pulls the player position into the seek bar and time label. A position of -1 means the
     * player has none, so the label shows 0:00. The runnable posts itself again after 1000 ms only
     * while the service reports playing, so the loop ends once playback pauses or stops, or once
     * seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress (position);
                        if (currentTimeView == null) {
                            currentTimeView = 
                                (TextView) findViewById (R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText (TimeFormatter.formatTime (position));
                        }
                    }
                    else {
                        seekBar.setProgress (position);
                        if (currentTimeView == null) {
                            currentTimeView = 
                                (TextView) findViewById (R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText ("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed (progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The caller supplies the request code. Two calls with the same code and an equal intent yield
     * the same PendingIntent, so callers draw a new code from IdGenerator.nextId().
     */
    static PendingIntent createPlayPendingIntent (Context context, Playlist playlist, int index, String event, int requestCode)
    {
        Intent intent = createPlayIntent (context, playlist, index, event);
        // getService makes the PendingIntent start AudioService directly when fired. Flags 0 let
        // an existing PendingIntent with the same code and an equal intent be returned instead of
        // a new one.
        return PendingIntent.getService (context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, the player type, the
     * playlist id when there is a playlist, the manager's action prefix, an optional title, and a
     * PendingIntent that asks the playlist manager to load Podcast38343_playlist.json.
     */
    private static Intent createPlayIntent (Context context, Playlist playlist, int index, String event)
    {
        Intent intent = new Intent ("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra ("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra ("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            intent.putExtra ("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        String actionPrefix = Podcast38343_PlaylistManager.getActionPrefix();
        intent.putExtra ("com.callara.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
        // The title extra is only added for a non-empty event; the download-and-play path passes
        // the item's title here.
        if (event != null && !event.isEmpty()) {
            intent.putExtra ("com.callara.extra.TITLE", event);
        }
        String filename = "Podcast38343_playlist.json";
        Intent loadIntent = 
            Podcast38343_PlaylistManager.createLoadIntent (context, filename);
        // A fresh request code for each nested load PendingIntent. PendingIntent matching ignores
        // extras, so reusing a code could return an older PendingIntent.
        int code = IdGenerator.nextId();
        intent.putExtra ("com.callara.extra.PLAYLIST_LOAD_INTENT", 
            PendingIntent.getService (context, code, loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text as title, then a parenthesised list of album, artist and formatted
     * year when any are present, then the uri, all wrapped in R.string.listening_to. For example,
     * title "Ep 1" with album "Show" and no artist or year gives "Ep 1 (Show) " followed by the
     * uri. With no title, only the uri is used, and with a null item the template gets an empty
     * string.
     */
    private String describeTrack (AudioItem item)
    {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The year text goes through DateParser and is shown as an abbreviated
                            // date by DateUtils, using this activity's locale settings.
                            Date date = DateParser.parse (year);
                            title += ", " + DateUtils.formatDateTime (this, 
                                date.getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse (year);
                            title += ", " + DateUtils.formatDateTime (this, 
                                date.getTime(), 
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse (year);
                        title += DateUtils.formatDateTime (this, 
                            date.getTime(), 
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    trackDescription = title + " ";
                }
                trackDescription += item.uri;
            }
            else {
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // The returned text always comes from the listening_to template, even when
        // trackDescription is empty.
        String message = getString (R.string.listening_to, trackDescription);
        return message;
    }
    
    /**
     * Second step of the ringtone flow, reached once settings writes are allowed. It stores the
     * request and track first, because the storage permission answer arrives later in
     * onRequestPermissionsResult. If the permission is already held, the request code is mapped to
     * its RingtoneManager type and applied at once. If the system wants a rationale, an
     * explanation dialog asks first and only OK goes on to the system request.
     */
    private void requestRingtonePermission (int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        
        if (android.support.v4.content.ContextCompat.checkSelfPermission (this, 
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Don't have permission:
            if (ActivityCompat.shouldShowRequestPermissionRationale 
                (this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showPermissionDialog (getString (R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the code back from the field; it holds the same value as
                                // requestCode, and onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions (Podcast38343.this,
                                    new String[] {
                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel (DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions (this,
                    new String[] {
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            }
        }
        else {
            // Permission already held: codes 1, 2 and 3 map to ringtone, notification and alarm.
            // Any other code does nothing, but the pending pair is still cleared.
            switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setTrackAsSound (index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setTrackAsSound (index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setTrackAsSound (index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing an age limit in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver. onCreate passes 0 or 24 hours, and onRestart passes 24
     * hours.
     */
    private void loadPlaylistIfStale (long maxAgeMillis)
    {
        Intent intent = new Intent ("com.callara.Podcast38343.PlaylistManager.action.LOAD", null, this, Podcast38343_PlaylistManager.class);
        String filename = "Podcast38343_playlist.json";
        intent.putExtra ("com.callara.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService (intent);
    }

    /**
     * Ends a metadata fetch and shows its result. The fetch fields are cleared at once, and the
     * dialog work is posted to the handler so it runs on the main thread even when called from a
     * task callback. The track info fields are rebuilt from the item and the stream data, artist,
     * album and year are cleared, and the scroll position is reset before DIALOG_TRACK_INFO opens.
     */
    private void showTrackInfo (final AudioItem item, final StreamInfo info)
    {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post (new Runnable() {
                public void run() {
                    removeDialog (DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity, and a null info counts the same
                    // way, so both show only the item's own title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty ("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            // A non-empty stream song title is placed under the item title,
                            // separated by two platform line separators.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream summary: online or offline status from info.status
                        // (non-zero means online), then listeners, peak, maximum and bitrate, each
                        // on its own line with no trailing separator after the bitrate.
                        shoutcast = 
                            getString (info.status != 0 
                                ? R.string.metadata_status_online 
                                : R.string.metadata_status_offline) + newline;
                        shoutcast += 
                            getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcast += 
                            getString (R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcast += 
                            getString (R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcast += 
                            getString (R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (DIALOG_TRACK_INFO);
                    differsFromLastBad (item.uri);
                }
            });
        }
    }   

    /**
     * Applies a repeat mode to the service, when bound, and to the local playlist. It then stores
     * the mode's enum name under REPEAT_MODE in the "com.callara.SoundBoardActivity" preferences
     * with commit, which writes synchronously. A non-empty description is shown in the shared
     * toast; the options menu passes null, so its choices change the mode without a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String description)
    {
        if (audioService != null) {
            audioService.setRepeatMode (repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences ("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString ("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            if (description != null && description.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText (description);
                    toast.show();
                }
            }
        }
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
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
     * Scrolls the list to the row index saved by saveListState under "listIndex", or to row 0 when
     * nothing was saved. getPreferences keeps this file private to this activity class.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences (MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition (index);
            }
        }
    }
    
    /**
     * Saves the first fully visible row, storing 0 when no row is fully visible
     * (findFirstCompletelyVisibleItemPosition returns -1), plus the playlist's playback state name
     * and current index. It runs from onPause and before a refresh, so restoreScrollPosition
     * returns to the last place the user saw.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences (MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt ("listIndex", index);
                    if (playlist != null) {
                        editor.putString ("playerState", playlist.playbackState.name());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call; later calls hand the existing adapter the new
     * playlist and, when bound, the cache service. After scrolling back, it settles any pending
     * auto-play. A stopped player always starts the track, a paused player only when it holds
     * another playlist, and a playing player is left alone. For example, with a pending track of 3
     * and a paused service on this same list, nothing plays and the pending index is still reset
     * to -1.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter (this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38343);
            recyclerView.setAdapter (adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist (playlist);
                if (cacheService != null) {
                    adapter.setCacheService (cacheService);
                }
            }
        }
        restoreScrollPosition();
        // Without a bound service nothing is decided here, so the pending track stays for
        // playerConnection to handle once it connects.
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist (servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack (pendingAutoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    if (!playingThis) {
                        playTrack (pendingAutoPlayTrack);
                    }
                }
                pendingAutoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist (servicePlaylist);
                if (audioService.isStopped()) {
                    playTrack (0);
                }
                else if (audioService.isPaused()) {
                    if (!playingThis) {
                        playTrack (0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through its
     * static setCurrentPlaylist, which must run before startService so the SAVE action sees this
     * list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent ("com.callara.Podcast38343.PlaylistManager.action.SAVE", null, this, Podcast38343_PlaylistManager.class);
        String filename = "Podcast38343_playlist.json";
        intent.putExtra ("com.callara.PlaylistManager.extra.FILENAME", filename);
        Podcast38343_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }

    /**
     * OK and Cancel share one listener, which must switch on the button argument; back or a tap
     * outside goes to cancelListener instead.
     */
    private void showPermissionDialog (String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder (this);
        builder.setMessage (message);
        builder.setPositiveButton (android.R.string.ok, listener);
        builder.setNegativeButton (android.R.string.cancel, listener);
        builder.setOnCancelListener (cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step of the ringtone flow when settings writes are not yet allowed. It stores the
     * pending pair, then on OK opens the system write-settings page for this package.
     * onActivityResult resumes from REQUEST_WRITE_SETTINGS with the stored pair; Cancel or
     * dismissing clears it.
     */
    private void requestWriteSettingsPermission (int requestCode, int index)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        showPermissionDialog (getString (R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick (DialogInterface dialog, int which)
                {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData (Uri.parse ("package:com.callara"));
                        startActivityForResult (intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel (DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });    
    }

    /**
     * Stores the text so it survives recreation, then writes it to the track title view, which is
     * looked up again whenever the cached reference was cleared.
     */
    private void showStatus (String message)
    {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText (message);
        }
    }
    
    /**
     * True only for a non-null url that differs from the last failed one. A null url gives false,
     * so no fetch starts for it.
     */
    private boolean differsFromLastBad (String url)
    {
        boolean passes = false;
        if (url != null) {
            if (!url.equals (lastBadHtml)) {
                passes = true;
            }
        }
        return passes;
    }

    // Hands the reloaded playlist to the service, keeping its current position when it is the same list
    private void syncServicePlaylist (Playlist restored)
    {
        // callers assign the playlist field before calling, so isEqualTo compares the service's
        // list with restored itself.
        if (audioService != null && restored != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Another playlist is playing in the service, so it is left untouched and
                    // restored is not handed over.
                    if (!servicePlaylist.isSamePlaylist (restored)) {
                        return;
                    }
                    // Finds where the playing item sits in the reloaded list. If the service's
                    // index is -1 or points at a different item than the one playing, the item is
                    // searched in restored by identity, then by uri. For example, if the service
                    // is at index 5 but that item now sits at 2 in restored, index 2 is selected.
                    int currentPlaying = servicePlaylist.getCurrentIndex();
                    if (currentPlaying == -1 || !AudioItem.areSame (servicePlaylist.getItem (currentPlaying), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentPlaying = restored.indexOf (audioItem);
                            if (currentPlaying == -1) {
                                currentPlaying = restored.indexOfUri (audioItem.uri);
                            }
                        }
                        else {
                            currentPlaying = -1;
                        }
                    }
                    if (restored.isValidIndex (currentPlaying)) {
                        restored.setCurrentIndex (currentPlaying);
                    }
                }
                // The playback state is copied even when the lists are equal, so rows show the
                // service's real state.
                restored.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist (restored);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Marks the track current in the playlist, then asks the service to play it. The item comes
     * from the adapter, so the list must have been built first; without an item or a bound service
     * only the playlist index changes. A saved cache position of 0 or more is sent as SEEK_TO so
     * playback resumes there. The title view reference is dropped so it is found again, and a bind
     * starts only if none is live or requested.
     */
    private void playTrack (int track)
    {
        if (playlist != null) {
            playlist.setCurrentIndex (track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem (track);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist (playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive (true);
            final Intent serviceIntent = new Intent (audioService.getPlayAction(), 
                null, this, audioService.getClass());
            serviceIntent.putExtra ("com.callara.extra.TRACK_INDEX", track);
            if (cacheService != null) {
                int position = cacheService.getPosition (item.uri);
                if (position >= 0) {
                    serviceIntent.putExtra ("com.callara.extra.SEEK_TO", position);
                }
            }
            startService (serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService (serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends the track to SetRingtoneService as the given sound type. It checks in turn that
     * external storage is mounted, a playlist exists, the index is valid, the item is not a live
     * stream, and for ringtones that the device has a phone. Each failed check shows a long toast
     * instead.
     */
    private void setTrackAsSound (int track, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex (track)) {
                    item = playlist.getItem (track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName (type);
                        String message = getString (R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent (this, SetRingtoneService.class);
                        intent.putExtra ("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra ("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra ("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService (intent);
                    }
                    else {
                        Toast toast = Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    String message = getString (R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                String message = getString (R.string.error_no_playlist);
                Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            String typeName = getSoundTypeName (type);
            String message = getString (R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName (int type)
    {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            typeName = getString (R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString (R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString (R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException ("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", so the result is always "podcast_event".
     */
    private static String buildEventName() 
    {
        StringBuilder builder = new StringBuilder();
        String title = "Podcast";
        builder.append (title.toLowerCase());
        builder.append ("_event");
        return builder.toString();
    }

    /**
     * Starts a full rebuild of the playlist. An empty playlist with the same id string and
     * settings as the one built in onCreate becomes the manager's current list. The manager is
     * then told to EXPAND the four resource arrays and save the result to the JSON file
     * afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent ("com.callara.Podcast38343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38343_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
        builder.id = "Podcast38343/podcast_playlist_43";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38343_Episode";

        Podcast38343_PlaylistManager.setCurrentPlaylist (builder.build());

        intent.putExtra ("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38343_track_files);
        intent.putExtra ("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38343_track_titles);
        intent.putExtra ("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Podcast38343_track_descriptions);
        intent.putExtra ("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Podcast38343_track_types);
        String filename = "Podcast38343_playlist.json";
        intent.putExtra ("com.callara.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);
        startRefreshProgress();
    }

    /**
     * True when the service holds this same playlist, whatever its play state; false when either
     * the service or the playlist is missing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.isSamePlaylist (servicePlaylist);
        }
        return isPlaying;
    }

    /**
     * Below API 23 apps can write system settings without asking, so this returns true there; from
     * API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite (this);
        }
        return permitted;
    }
    
    /**
     * Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE. A
     * missing TelephonyManager and any other phone type leave it true.
     */
    private boolean hasPhone()
    {
        boolean phone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
        if (manager != null) {
            switch (manager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                phone = false;
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_GSM:
            default:
                break;
            
            }
        }
        return phone;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // We can read and write the media
        if (Environment.MEDIA_MOUNTED.equals (state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * With the refresh item present, its action view is expanded to show progress and the flag is
     * cleared. Otherwise the flag is set so onCreateOptionsMenu starts the progress once the item
     * exists.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            // The menu is not ready yet; start once it is created
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the progress view when the item exists and always clears the flag, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        refreshInProgress = false;
    }
    
   
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString (R.string.Podcast38343_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView (R.layout.audio_main);
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() 
    {
        // Delegates to the shared static helper with the "material" key.
        return parentReachability.isReachable (this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Context items use their group id for the action and their item id for the track position, as
     * added in populateContextMenu. Item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            case CONTEXT_SET_AS_RINGTONE:
                // The write-settings check comes first; only once writes are allowed does the
                // storage permission step run. The notification and alarm cases below follow the
                // same order.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission (PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission (PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case CONTEXT_SET_AS_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission (PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission (PERMISSION_REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_SET_AS_ALARM:
                if (canSetAlarm2) {
                    if (canWriteSettings()) {
                        requestRingtonePermission (PERMISSION_REQUEST_SET_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission (PERMISSION_REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem (index);
                        if (audioItem != null) {
                            String description = describeTrack (audioItem);
                            // Falls back to the listening_to text built from the ResourceLookup
                            // name when the track description is empty.
                            if (description.length() == 0) {
                                description = getString (R.string.listening_to, 
                                    ResourceLookup.getName (this, defaultColor));
                            }
                            shareIntent = new Intent (Intent.ACTION_SEND);
                            shareIntent.setType ("text/plain");
                            shareIntent.putExtra (Intent.EXTRA_TEXT, description.toString());
                        }
                        else {
                            String message = getString (R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else {
                        String message = getString (R.string.error_no_playlist);
                        Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity (shareIntent);
                    }
                }
                break;
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog (DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD_AND_STREAM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (index);
                    if (audioItem != null) {
                        // Only remote, non-live items can be downloaded; local files and live
                        // streams are ignored without a message.
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            Intent intent = null;
                            PendingIntent autoPlayIntent = null;
                            // A fresh request code for each download keeps the auto-play
                            // PendingIntents of different downloads apart.
                            int code = IdGenerator.nextId();
                            autoPlayIntent = createPlayPendingIntent (this, playlist, index, audioItem.title, code);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    // With the cache service bound, the download starts directly
                                    // and carries the auto-play intent. Otherwise the same request
                                    // is sent as a DOWNLOAD intent, which also starts
                                    // AudioCacheService.
                                    cacheService.startDownload (audioItem.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    intent = new Intent ("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra ("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra ("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra ("com.callara.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService (intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download (audioItem.uri, false);
                            }
                            else {
                                Intent intent = new Intent ("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra ("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra ("com.callara.extra.AUTOPLAY", false);                            
                                startService (intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; no intent fallback exists, so without
                // the service nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem (index);
                    if (audioItem != null) {
                        cacheService.cancelDownload (audioItem.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY:
                playTrack (index);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause, rewind and stop act on the player only when the service holds this
                    // playlist and the chosen row is its current track.
                    boolean isCurrentItem = playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (index);
                    if (isCurrentItem) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive (true);
                        Intent intent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
                        startService (intent);
                    }
                }
                break;
            // On the current track, the player seeks to 0 and the cache's saved level is reset. On
            // another track only the cache level is reset, which needs the cache service. The list
            // is redrawn whenever either happened, so the row's progress updates.
            case CONTEXT_GROUP_REWIND:
                {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (index);
                        if (isCurrentTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive (true);
                            audioService.seekTo (0);
                            if (cacheService != null) {
                                cacheService.setLevel (playlist.getUri (index), 0);
                            }
                            isCurrentTrack = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setLevel (playlist.getUri (index), 0);
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem = playlist.isSamePlaylist (audioService.getPlaylist()) && playlist.isCurrentIndex (index);
                    if (isCurrentItem) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive (true);
                        Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
                        startService (intent);
                    }
                }
                break;
            // Removes a downloaded file through the bound service, or through a DELETE intent to
            // AudioCacheService when it is not bound; the DELETED broadcast then shows a toast.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem (index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload (audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent ("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra ("com.callara.extra.FROM_URI", audioItem.uri);
                            startService (intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected (item);
            }
        }
        else {
            return super.onContextItemSelected (item);
        }
        // Every known group reports the item handled, even when its checks made it do nothing.
        return true;
    }
   

    /**
     * Builds the per-track menu from the cache state and the player state. Cache and playback
     * entries need the bound cache service; without it only share is offered. Remote items not yet
     * downloaded get download, cancel and stream entries based on their CacheState. Local or
     * downloaded items get play and delete entries based on the playlist's playback state. For
     * example, a remote item in state NONE that is not current, with downloads enabled and no
     * saved position, shows download-and-play, download, stream and share.
     */
    @Override
    public void populateContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex (position)) {
            AudioItem item = playlist.getItem (position);
            if (item != null) {
                menu.setHeaderTitle (item.title);
            }
            else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrentTrack = true;
                // Remote items that are not local files and are not downloaded take this branch;
                // every other item takes the one below.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded (item.uri)) {
                    // Remote item that has not been downloaded yet
                    if (downloadActionsEnabled) {
                        boolean canDownloadAndStream = false;
                        String fileUri = item.uri;
                        if (cacheService != null) {
                            CacheState status = cacheService.getStatus (fileUri);
                            // Downloading is offered unless the file is already queued,
                            // downloading, downloaded or playing. Download-and-play is also hidden
                            // while the file is streaming.
                            if (status != CacheState.QUEUED
                                && status != CacheState.DOWNLOADING
                                && status != CacheState.DOWNLOADED
                                && status != CacheState.PLAYING) {
                                canDownloadAndStream = true;
                            }
                        }
                        if (canDownloadAndStream) {
                            if (cacheService.getStatus (item.uri) != CacheState.STREAMING) {
                                menu.add ( 
                                    CONTEXT_GROUP_DOWNLOAD_AND_STREAM, 
                                    position, 
                                    0, 
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add (CONTEXT_GROUP_DOWNLOAD, 
                                position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isCancellable = false;
                    String fileUri = item.uri;
                    if (cacheService != null) {
                        CacheState status = cacheService.getStatus (fileUri);
                        if (status == CacheState.DOWNLOADING) {
                            isCancellable = true;
                        }
                    }
                    if (isCancellable) {
                        menu.add (CONTEXT_GROUP_CANCEL_DOWNLOAD, 
                            position, 
                            0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;
                    fileUri = item.uri;
                    if (cacheService != null) {
                        CacheState status = cacheService.getStatus (fileUri);
                        if (status != CacheState.STREAMING
                            && status != CacheState.DOWNLOADING
                            && status != CacheState.DOWNLOADED
                            && status != CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add (CONTEXT_GROUP_STREAM, position, 
                            0, R.string.audio_context_menu_stream);
                    }

                    // The row is the current track only when the service holds this playlist and
                    // the row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist (audioService.getPlaylist()))
                        || !playlist.isCurrentIndex (position)) {
                        isCurrentTrack = false;
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add (CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs an active player; rewind needs a position above 0. For rows that
                    // are not current, rewind is offered when the cache remembers a position above
                    // 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add (CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add (CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPosition (item.uri) > 0) {
                        menu.add (CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(audioService != null && playlist.isSamePlaylist (audioService.getPlaylist()))
                        || !playlist.isCurrentIndex (position)) {
                        isCurrentTrack = false;
                    }
                    // Local and downloaded items use the playlist's own playbackState, which the
                    // service connection and syncServicePlaylist keep in step with the player.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered for every row except the current track while it is Playing.
                    if (!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add (CONTEXT_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add (CONTEXT_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add (CONTEXT_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add (CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getPosition (item.uri) > 0) {
                        menu.add (CONTEXT_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null && cacheService.isDownloaded (item.uri)) {
                        menu.add (CONTEXT_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add (CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }



    /**
     * Opens the episode screen for the clicked row; negative positions are ignored. The playlist
     * is shared through the manager's static setCurrentPlaylist, and FLAG_ACTIVITY_CLEAR_TOP
     * reuses an existing episode screen. The launch goes through AdLoader.showInterstitial with an
     * ActivityLauncher that holds the intent.
     */
    @Override
    public void onEpisodeClick (final int position) {
        if (position < 0) {
            return;
        }

        final Intent intent = new Intent (this, Podcast38343_Episode.class);
        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra ("TRACK_INDEX", position);

        Podcast38343_PlaylistManager.setCurrentPlaylist (playlist);

        AdLoader.showInterstitial (this, new ActivityLauncher (this, intent));
    }
    

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts its
     * current index. Prev and next go through the service when it holds this list, and otherwise
     * only move the local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick (View view)
    {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = PLAYER_TYPE;
                    final Intent intent = new Intent (audioService.getPlayAction(), 
                        null, this, audioService.getClass());
                    // Without a playlist the play request asks for index 0.
                    intent.putExtra ("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra ("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService (intent);
                    final String event = buildEventName();
                    String title = getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getPauseAction(), 
                        null, this, audioService.getClass());
                    startService (intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent (audioService.getStopAction(), 
                        null, this, audioService.getClass());
                    startService (intent);
                }
                break;
            case R.id.prev:
                {
                    if (isCurrentPlaylistPlaying()) {
                        final Intent serviceIntent = new Intent (audioService.getPrevAction(), 
                            null, this, audioService.getClass());
                        startService (serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString (R.string.error_no_playlist);
                        Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                {
                    if (isCurrentPlaylistPlaying()) {
                        final Intent serviceIntent = new Intent (audioService.getNextAction(), 
                            null, this, audioService.getClass());
                        startService (serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.next (Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String message = getString (R.string.error_no_playlist);
                        Toast toast = Toast.makeText (this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    String message;
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        message = getString (R.string.audio_shuffle_is_on);
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        message = getString (R.string.audio_shuffle_is_off);
                    }
                }
                break;
            case R.id.indicator_repeat:
                {
                    // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                    // repeat for the current song.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, 
                            getString (R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, 
                            getString (R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, 
                            getString (R.string.repeat_is_off));
                        break;
                    default:
                        break;
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads an ad into the same container that onCreate fills.
        AdLoader.loadAd (this, (LinearLayout) findViewById (R.id.contentAdLayout));
    }
   
    /**
     * Sets up the list, then restores dialog, status and refresh state from a saved bundle. The
     * auto-play extra is read only on a fresh launch (state is null), so recreation after rotation
     * does not start the track again. The playlist is then either built on the spot, when nothing
     * needs expanding, or requested from the manager. If the manager is already loading or
     * expanding, that work is awaited instead of starting another. Volume keys are tied to the
     * music stream.
     */
    @Override
    public void onCreate (Bundle state) 
    {
        super.onCreate (state);
        broadcastManager = LocalBroadcastManager.getInstance (this);
        setToolbarTitle (R.string.Podcast38343_activity_title);
        recyclerView = (RecyclerView) findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        if (defaultColor == -1) {
            defaultColor = ResourceLookup.getId (this);
        }

        boolean wasShowingTrackInfo = false;
        if (state != null) {
            // A non-null trackInfoItem means the progress dialog was up. The framework recreates
            // managed dialogs, so onPrepareDialog restarts that fetch.
            showingTrackInfo = state.getBoolean ("ShowingTrackInfo");
            lastBadHtml = state.getString ("LastBad7Html");
            trackInfoItem = (AudioItem) state.getParcelable ("GettingTrackInfo");
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            
            trackInfoTitle = state.getString ("TrackInfoTitle");
            trackInfoAlbum = state.getString ("TrackInfoAlbum");
            trackInfoArtist = state.getString ("TrackInfoArtist");
            trackInfoYear = state.getString ("TrackInfoYear");
            trackInfoShoutcast = state.getString ("TrackInfoShoutcast");
            trackInfoDescription = state.getString ("TrackInfoDescription");
            trackInfoScrollY = state.getInt ("TrackInfoScrollY", 0);
            statusText = state.getString ("StatusText");
            if (statusText != null) {
                showStatus (statusText);
            }
            refreshInProgress = state.getBoolean ("StartProgressWhenActionReady");
            needsRefreshAction = state.getBoolean ("NeedRefreshAction");
            playlistExpandable = state.getBoolean ("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && state == null) {
            // -1 means no auto-play request.
            pendingAutoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra ("fromNotification", false);
        }
        autoPlayFirst = false;

        final boolean playlistManagerActive = Podcast38343_PlaylistManager.isLoadingOrExpanding (this);
        if (!playlistManagerActive) {
            playlistExpandable = Playlist.isExpandable (this, 
                R.array.Podcast38343_track_types, 
                R.array.Podcast38343_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                long maxAge = 0L;
                // The max age is 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms. It becomes 0 when
                // the track info dialog was open or being fetched.
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000L; // 24 ore
                }
                loadPlaylistIfStale (maxAge);
            }
            else {
                // Lists that need no expansion are built directly from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder (this);
                builder.id = "Podcast38343/podcast_playlist_43";
                Playlist.PlaylistBuilder loaded = builder.addTracks (this,
                        R.array.Podcast38343_track_files,
                        R.array.Podcast38343_track_titles,
                        R.array.Podcast38343_track_descriptions,
                        R.array.Podcast38343_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.callara.Podcast38343_Episode";
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // After recreation the saved expandable and refresh flags are kept; only a fresh
            // launch works them out again while the manager is busy.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable (this, 
                    R.array.Podcast38343_track_types, 
                    R.array.Podcast38343_track_files);
                needsRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner; its PLAYLIST_EXPANDED or error broadcast
            // stops it.
            if (Podcast38343_PlaylistManager.isExpanding (this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream (AudioManager.STREAM_MUSIC);
        AdLoader.loadAd (this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once; later showDialog calls reuse it until removeDialog
     * discards it. That is why every fetch result removes the progress dialog before showing the
     * info dialog.
     */
    @Override
    protected Dialog onCreateDialog (int index)
    {
        Dialog dialog = null;
        switch (index) {
        case DIALOG_GETTING_TRACK_INFO:
            {
            ProgressDialog progressDialog = new ProgressDialog (this);
            progressDialog.setMessage (getString (R.string.getting_track_info));
            progressDialog.setIndeterminate (true);
            progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener() {
                public void onCancel (DialogInterface dialog) {
                    // Cancelling the progress dialog aborts a running fetch and discards the
                    // dialog so the next request builds a fresh one; with no task running nothing
                    // is cleared.
                    if (metadataTask != null) {
                        metadataTask.cancel (true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                    }   
                }
            });
            dialog = progressDialog;
            }
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = 
                LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder (this)
                .setView (trackInfoView)
                .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener (new DialogInterface.OnCancelListener() {
                    public void onCancel (DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        default:
            dialog = super.onCreateDialog (index);
            break;
        }
        return dialog;
    }
    
    /**
     * Runs on every showDialog, including the framework's restore after recreation, so it starts
     * the metadata fetch for trackInfoItem here. Live streams use Downloader unless the url last
     * failed, in which case the info dialog opens at once with no stream data. Other items read
     * tags through AssetInfoTask for packaged assets, or StreamInfoTask for anything else. Each
     * callback clears the fetch fields and posts the dialog swap to the handler. Without a pending
     * item the progress dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog (int index, Dialog dialog)
    {
        super.onPrepareDialog (index, dialog);
        switch (index) {
        case DIALOG_GETTING_TRACK_INFO:
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    if (differsFromLastBad (item.uri)) {
                        trackInfoItem = item;
                        Downloader.DownloadListener listener = 
                        new Downloader.DownloadListener() {
                            public void onStreamInfo (final StreamInfo info) {
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post (new Runnable() {
                                        public void run() {
                                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo (item, info);
                                        }
                                    });
                                }
                            }
                            public void onError (final String url, final int errorCode) {
                                // The failing url is remembered so the next request for it skips
                                // the network fetch.
                                lastBadHtml = url;
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post (new Runnable() {
                                        public void run() {
                                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo (item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }       
                        };
                        Downloader task = new Downloader (listener);
                        metadataTask = task;
                        task.execute (item.uri);
                    }
                    else {
                        // A url that failed before opens the info dialog at once with only the
                        // item's own title and description.
                        showTrackInfo (item, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener listener = 
                    new TrackInfoListener() {
                        public void onTrackInfo (final TrackInfo info) {
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post (new Runnable() {
                                    public void run() {
                                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog (DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        public void badUrl (final AudioItem icyItem, final String url) {
                            lastBadHtml = url;
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post (new Runnable() {
                                    public void run() {
                                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo (
                                            item, StreamInfo.empty());
                                    }
                                });
                            }
                        }       
                    };
                    boolean assetFile = item.isAsset();
                    if (assetFile) {
                        AssetInfoTask task = new AssetInfoTask (listener);
                        metadataTask = task;
                        try {
                            String relativeAssetPath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // for example folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                            if (audioFolder != null && !"".equals (audioFolder)) {
                                relativeAssetPath = audioFolder + "/" + relativeAssetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then shows the info dialog with only the
                            // item's own fields.
                            task.execute (getAssets().openFd (relativeAssetPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post (new Runnable() {
                                    public void run() {
                                        removeDialog (DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo (
                                            item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask (listener);
                        metadataTask = task;
                        task.execute (item.uri);
                    }
                }
            }
            else {
                // Posted rather than run directly, because the dialog is still being prepared at
                // this point.
                if (handler != null) {
                    handler.post (new Runnable() {
                        public void run() {
                            removeDialog (DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }   
            }
            break;
        case DIALOG_TRACK_INFO:
            // Fills the info view only while it should be visible. Each section's heading, divider
            // and text are shown together for non-empty values and hidden together with GONE
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText (trackInfoTitle);
                    }
                    else {
                        titleText.setText (R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
                View artistLine = trackInfoView.findViewById (R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility (View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText (trackInfoArtist);
                        artistText.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility (View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility (View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility (View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById (R.id.album_heading);
                View albumLine = trackInfoView.findViewById (R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility (View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility (View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText (trackInfoAlbum);
                        albumText.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility (View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility (View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility (View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById (R.id.year_heading);
                View yearLine = trackInfoView.findViewById (R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility (View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility (View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText (trackInfoYear);
                        yearText.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility (View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility (View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility (View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility (View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility (View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText (trackInfoShoutcast);
                        shoutcastText.setVisibility (View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility (View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility (View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility (View.GONE);
                    }
                }
                View description = trackInfoView.findViewById (R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById (R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description != null) {
                        description.setVisibility (View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility (View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText (trackInfoDescription);
                        descriptionText.setVisibility (View.VISIBLE);
                        final ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    scrollView.scrollTo (0, trackInfoScrollY);
                                }
                            };
                            // Posted so the saved offset is applied after layout has measured the
                            // new text; scrolling before that would have no effect.
                            scrollView.post (runnable);     
                        }
                    }
                }
                else {
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility (View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility (View.GONE);
                    }
                }
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle state)
    {
        super.onRestoreInstanceState (state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the pending fetch item, the last failed url, every track info field, the refresh flags
     * and the status text. The scroll offset is read from the live view only while the dialog is
     * open; otherwise it is not saved, and onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle state)
    {
        super.onSaveInstanceState (state);
        if (trackInfoItem != null) {
            state.putParcelable ("GettingTrackInfo", trackInfoItem);
        }
        state.putString ("LastBad7Html", lastBadHtml);
        state.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById (R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString ("TrackInfoTitle", trackInfoTitle);
        state.putString ("TrackInfoAlbum", trackInfoAlbum);
        state.putString ("TrackInfoArtist", trackInfoArtist);
        state.putString ("TrackInfoYear", trackInfoYear);
        state.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString ("TrackInfoDescription", trackInfoDescription);
        state.putBoolean ("StartProgressWhenActionReady", refreshInProgress);
        state.putBoolean ("NeedRefreshAction", needsRefreshAction);
        state.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        state.putString ("StatusText", statusText);
    }

    /**
     * Reads the play mode preference, then binds the player with a START intent unless a bind is
     * live or pending. BIND_AUTO_CREATE alone creates the service for binding, and playTrack later
     * starts it with startService. The cache service is both started and bound, with
     * BIND_ADJUST_WITH_ACTIVITY tying its priority to this activity. Each receiver is registered
     * only while its field is null, so onStart never registers one twice; onStop unregisters them.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode (this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent ("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra ("com.callara.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService (intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent ("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService (intent);
            bindService (intent, cacheConnection, 
                Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound && cacheService != null) {
            // Already bound: selects the same two cache files as cacheConnection does on connect.
            cacheService.setCurrentFile ("audio_cache.dat");
            cacheService.preloadFile ("Podcast38343_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = 
                new IntentFilter ("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction ("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction ("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction ("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction ("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction ("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction ("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver (cacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter (
                "com.callara.broadcast.STATE_CHANGED");
            filter.addAction ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction ("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction ("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction ("com.callara.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver (audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = 
                new IntentFilter ("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction ("com.callara.SetRingtoneService.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver (ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = 
                new IntentFilter ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction ("com.callara.Podcast38343.PlaylistManager.broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver (playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync and unbinds the player. The adapter drops its cache reference before
     * the cache is saved and unbound; saveCache runs before cacheService is set to null, and that
     * order matters. Finally all four receivers are unregistered, the cached views are dropped and
     * the spinner stops.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast38343_PlaylistManager.isSavingOrExpanding (this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel (true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService (playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService ((CacheSnapshot) null);
        }

        AudioCacheService.saveCache (this, cacheService);
        if (cacheBound) {
            unbindService (cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver (cacheReceiver);
            cacheReceiver = null;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running metadata fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel (true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Back from the write-settings screen: when writes are now allowed and a request is pending,
     * the flow goes on to the storage permission step; otherwise the pending pair is cleared.
     * super always runs.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission (pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult (requestCode, resultCode, data);
    }   

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * list has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem item = menu.findItem (R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThis = playlist.isSamePlaylist (servicePlaylist);
                int track = playlist.getCurrentIndex();
                visible = playingThis && track != -1;
            }
            item.setVisible (visible);
        }
        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Items handled here return true; all others go to the superclass. Repeat choices change the
     * mode only when a playlist exists and pass no description, so no toast shows.
     */
    @Override 
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean onOptionsItemSelected = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean playingThis = playlist.isSamePlaylist (audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (playingThis && track != -1) {
                    final Intent intent = new Intent (this, Podcast38343_Episode.class);
                    intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra ("TRACK_INDEX", track);
                    Podcast38343_PlaylistManager.setCurrentPlaylist (playlist);
                    startActivity (intent);
                }
                else {
                    String errorMessage = 
                        getString (R.string.no_current_track);
                    Toast toast = Toast.makeText (this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                String errorMessage = 
                    getString (R.string.no_current_track);
                Toast toast = Toast.makeText (this, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
            onOptionsItemSelected = true;
            break;
        case R.id.preferences:
            {
                final Intent intent = new Intent (this, PodcastPreferences.class);
                startActivity (intent);
                onOptionsItemSelected = true;
            }
            break;
        case R.id.refresh:
            {
                // The list position is saved before the rebuild, so the refreshed list can scroll
                // back to it.
                saveListState();
                loadPlaylistFromResources();
                String event = buildEventName();
                String origin = getActivityTitleForAnalytics();
                onOptionsItemSelected = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode (mode, null);
                onOptionsItemSelected = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode (mode, null);
                onOptionsItemSelected = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode (mode, null);
                onOptionsItemSelected = true;
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;
        case R.id.share:
            {
                String currentTrackInfo = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // placeholder, followed by the current item's uri. Without an active track it
                // describes the playlist's current item, and with nothing at all it uses the
                // listening_to text built from the ResourceLookup name.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                        !description.equals (getString (R.string.no_track))) {
                        currentTrackInfo = getString (R.string.listening_to, description);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentTrackInfo.length() > 0) {
                            currentTrackInfo += " ";
                        }
                        currentTrackInfo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    currentTrackInfo = describeTrack (playlist.getCurrentItem());
                }
                
                if (currentTrackInfo.length() == 0) {
                    currentTrackInfo = getString (R.string.listening_to, 
                        ResourceLookup.getName (this, defaultColor));
                }
                Intent shareIntent = new Intent (Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, currentTrackInfo.toString());
                startActivity (shareIntent);
                onOptionsItemSelected = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent (audioService.getStopAction(), null, this, audioService.getClass()); 
                startService (intent);
            }
            onOptionsItemSelected = true;
            break;
        default:
            break;
        }
        return onOptionsItemSelected ? true : super.onOptionsItemSelected (item);
    }

    /**
     * When sharing is enabled the share item is pinned to the toolbar with its icon; otherwise it
     * is removed. The refresh item is kept only when needsRefreshAction is set, and a refresh
     * requested before the menu existed starts its spinner here.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem (R.id.share);
            if (item != null) {
                item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem (R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.onCreateOptionsMenu (inflater, menu, true);
    }

    /**
     * Storage permission answer: a grant in the first result runs setTrackAsSound for the pending
     * track with the code's sound type. An empty result array counts as denied. Every request
     * code, including ones passed on to the superclass, clears the pending pair afterwards.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
        case PERMISSION_REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound (pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound (pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound (pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult (requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override 
    public void onPause()
    {
        super.onPause();
        // Saves the list position on every pause, so the latest scroll position survives both
        // recreation and a later refresh.
        saveListState();
        retainingForConfigChange = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady (int color, int i)
    {
        // -1 means no colour was found, so the previous swatch is kept.
        if (color != -1) {
            toolbarSwatch = color;
        }
    }

    /**
     * When returning to an expandable playlist, the ad state is reset. A list left expanded is
     * expanded again, and a saved list is reloaded if older than 24 hours; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38343_PlaylistManager.getStatus (this);

            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale (24 * 60 * 60 * 1000L);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals (action)) {
            }
            else if ("com.callara.SetRingtoneService.ERROR".equals (action)) {

            }
        }
    };

    /**
     * Handles the playlist manager's answers. Loaded and expanded lists replace the playlist with
     * repeat off and the shuffle mode from getShuffleMode, sync the service and redraw the list;
     * only a loaded list is saved again. A list that could not be loaded is rebuilt from
     * resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action)) {
                boolean bUpdateService = false;
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the list shown until now.
                if (audioService != null && 
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist (playlist))) {
                    bUpdateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restored = Podcast38343_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist (playlist);
                    refreshList();
                    savePlaylist();
                    if (bUpdateService) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action)) {
                // No saved list could be used, so the playlist is expanded from resources again,
                // which saves it afterwards.
                loadPlaylistFromResources();
            }
            else if ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action)) {
                boolean bUpdateService = false;
                if (audioService != null && 
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist (playlist))) {
                    bUpdateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restored = Podcast38343_PlaylistManager.getCurrentPlaylist();
                if (restored != null) {
                    playlist = restored;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist (playlist);
                    refreshList();
                    if (bUpdateService) {
                        audioService.setPlaylist (playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even if the manager had no playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.callara.Podcast38343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action)) {

            }
            else if ("com.callara.Podcast38343.PlaylistManager.broadcast.ERROR".equals (action)) {

                String status = intent.getStringExtra ("com.callara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf (status);
                    switch (errorCode) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    };

    /**
     * On connect it takes the cache service from the binder and selects the shared and per-screen
     * cache files. It marks the player active when it holds this playlist, gives the adapter the
     * cache, and starts a sync. Disconnect clears the bound flag and the adapter's cache but keeps
     * the cacheService field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        public void onServiceConnected (ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile ("audio_cache.dat");
            cacheService.preloadFile ("Podcast38343_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist (servicePlaylist)) {
                    audioService.setActive (true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService (cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        public void onServiceDisconnected (ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService ((CacheSnapshot) null);
            }
        }
    };
    
    /**
     * Reconciles cache entries with files on disk and with the player, off the main thread. It
     * reads the playlist and both services once at the start. Each pass clears download flags
     * whose file is gone and resolves DOWNLOADED states to a flag or back to NONE. With a player
     * it also starts queued downloads, stops stale playing states and mirrors the current track's
     * state. The loop checks isCancelled before each item, so onStop's cancel stops it between
     * items.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground (Void[] dummy)
        {
            boolean changed = false;
            Playlist playlist = Podcast38343.this.playlist;
            AudioCacheService cacheService = Podcast38343.this.cacheService;
            AudioService audioService = Podcast38343.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean ours = playlist.isSamePlaylist (audioService.getPlaylist());
                    AudioItem current = null;
                    // When the service plays another list, AudioItem.empty() is compared against
                    // each row instead of the service's current item.
                    if (ours) {
                        current = audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem (i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrentTrack = item.isSameAs (current);
                            if (cacheService.containsEntry (uriString)) {
                                CacheItem cacheItem = cacheService.getItem (uriString);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    // Clear the flag when the downloaded file is gone
                                    boolean exists = false;
                                    // A file counts as present only when storage is available and
                                    // the entry has a file name, so with storage unavailable every
                                    // downloaded flag is cleared.
                                    if (mounted && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File (cacheService.getFilePath (cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        cacheService.setFlag (uriString, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (mounted && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File (cacheService.getFilePath (cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        cacheService.setFlag (uriString, true);
                                    }
                                    else {
                                        cacheService.setStatus (uriString, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Start queued downloads, reset stale playing states
                                CacheState status = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is remote and not live.
                                if (downloadsAllowed && status == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download (item.uri, false);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // A playing or streaming state is reset to STOPPED unless the
                                    // row is the service's current track on this playlist.
                                    if (!ours || !isCurrentTrack) {
                                        cacheService.setStatus (uriString, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state follows the service even when it has no
                            // cache entry yet: streaming, playing, or paused.
                            if (ours && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus (uriString, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus (uriString, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus (uriString, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }   
                else {
                    // Without a player only the download flags and file checks are reconciled; a
                    // downloaded entry whose file still exists is skipped.
                    int tracks = playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem (i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (cacheService.containsEntry (uriString)) {
                                CacheItem cacheItem = cacheService.getItem (uriString);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded) {
                                    boolean exists = false;
                                    if (mounted && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File (cacheService.getFilePath (cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        continue;
                                    }
                                    cacheService.setFlag (uriString, false);
                                    changed = true;
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (mounted && cacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File (cacheService.getFilePath (cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                    if (exists) {
                                        cacheService.setFlag (uriString, true);
                                    }
                                    else {
                                        cacheService.setStatus (uriString, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only for an uncancelled task that changed something.
         */
        @Override
        protected void onPostExecute (Boolean changed) {
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect it takes the player from the binder. A service already holding a non-empty
     * playlist that matches this one is adopted, so both share the same object. A service holding
     * another playlist is left alone, and one with no or an empty playlist gets this one. It then
     * syncs the cache, plays any pending auto-play track without the stopped or paused checks
     * refreshList uses, and rebuilds the menu. Disconnect only clears the bound flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        public void onServiceConnected (ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean playingThis = playlist.isSamePlaylist (servicePlaylist);
                    if (playingThis) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive (true);
                        PlaylistAdapter adapter = 
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist (servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist (playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive (true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                if (pendingAutoPlayTrack >= 0) {
                    playTrack (pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack (0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }   
            
        public void onServiceDisconnected (ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Ignores every player broadcast unless the service holds this playlist. State changes redraw
     * the rows, position changes move the seek bar and time label while a seek bar is set, and
     * errors with a message show in the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean ours = isCurrentPlaylistPlaying();
            if (!ours) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals (action)) {
                String state = intent.getStringExtra ("com.callara.extra.STATE");
                int playerType = intent.getIntExtra ("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = 
                    recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals (action)) {
                if (seekBar != null) {
                    int position = 
                        intent.getIntExtra ("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (position);
                    if (currentTimeView == null) {
                        currentTimeView = 
                            (TextView) findViewById (R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText (TimeFormatter.formatTime (position));
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action)) {
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals (action)) {
            }
            else if ("com.callara.broadcast.ERROR".equals (action)) {
                String message = intent.getStringExtra ("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus (message);
                }
            }
         }
    }

    /**
     * Reacts to cache broadcasts for any file. Status changes redraw the rows, a deletion toasts
     * only for a uri in this playlist, and loading either cache file starts a new sync and
     * redraws. Errors with a non-empty message show as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals (action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals (action) || 
                "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals (action)) {
                String uriString = intent.getStringExtra ("com.callara.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && playlist != null) {
                    playlist.indexOfUri (uriString);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals (action)) {
                String uriString = intent.getStringExtra ("com.callara.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri (uriString);
                    if (index != -1) {
                        String message = getString (R.string.downloaded_file_deleted);
                        Toast toast = Toast.makeText (Podcast38343.this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals (action)) {
                String filename = intent.getStringExtra ("com.callara.extra.FILENAME");
                if (filename != null && (filename.equals ("audio_cache.dat") || filename.equals ("Podcast38343_cache.dat"))) {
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
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals (action)) {

            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals (action)) {
                String message = intent.getStringExtra ("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast toast = Toast.makeText (Podcast38343.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }
    
    
    /**
     * Receivers are declared here. Null means not registered: onStart creates and registers them,
     * and onStop unregisters them and sets them back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
}
