/*
 * Shows one podcast playlist in a RecyclerView and drives playback, downloads, playlist loading
 * and ringtone setting through bound services and local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers four local receivers. onStop saves an expandable playlist,
 * cancels the cache refresh, unbinds both services and unregisters the receivers. The playlist is
 * either built at once from resource arrays in onCreate or loaded and expanded by the playlist
 * manager service. PlaylistManagerReceiver installs the manager's current playlist, passes it to
 * the audio service when that service had none or the same one, and refreshes the list. The fields
 * playlist, audioService and audioCacheService are set by those callbacks and read everywhere, so
 * most paths check them for null because binding completes asynchronously.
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
 * The PlaylistAdapter built in refreshList is given this activity as its listeners, so row taps
 * arrive in onEpisodeClick and row context menus are built by populateContextMenu. Player buttons
 * call onClick through View.OnClickListener.
 */
public class Podcast38382 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the theme resource id has not been looked up yet. onCreate fills it once from
     * ResourceLookup.getId, and the share fallbacks pass it to ResourceLookup.getName.
     */
    int themeResId = -1;

    // defaults
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType, this holds one ringtone request across the permission
     * dialogs and the write-settings screen: a PERMISSION_SET_* code and a playlist index. -1 in
     * either field means nothing is pending. Every path that carries out or abandons the request
     * sets both back to -1.
     */
    private int pendingPosition = -1;

    private int toolbarSwatch;
    /**
     * Set to false in onCreate. When true, the first track plays once the service and the playlist
     * are both available; that check is made in onServiceConnected and in refreshList.
     */
    private boolean autoPlayFirst;
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1 for none. It is read only on a
     * fresh start. It is consumed, and reset to -1, by whichever of onServiceConnected and
     * refreshList first runs with both a playlist and the audio service. An explicit track takes
     * precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    private int pendingX = 0xDFFFFFFF;
    private int pendingY = 0xDFFFFFFF;
    /**
     * True when the track resources call for expansion by the playlist manager. It decides whether
     * onCreate goes through the manager service, whether onRestart reloads, and whether onStop
     * saves. It is kept in instance state.
     */
    private boolean playlistExpandable;
    private boolean audioBound = false;
    /**
     * Set just before bindService and cleared only in onStop. It stops onStart from binding a
     * second time while a connection is still on its way. onStop unbinds when this flag or
     * audioBound is set.
     */
    private boolean audioBindPending = false;
    private boolean cacheBound;
    /**
     * Same role as audioBindPending, for the bind to the cache service made in onStart.
     */
    private boolean cacheBindPending;
    /**
     * With these three flags false, selecting the ringtone, notification or alarm context groups
     * does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Static, so it applies to every instance. Download and download-and-play items are added to a
     * row's context menu only while it is true.
     */
    private static boolean downloadActionsEnabled;
    /**
     * The refresh menu item found in onCreateOptionsMenu. It is null before the menu is built, or
     * when refreshActionPending removed the item. While it is null, startRefreshAnimation only
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once it finds the refresh item. The value survives restarts through
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set together with playlistExpandable
     * in onCreate and saved in instance state.
     */
    private boolean refreshActionPending;
    /**
     * URI of the last live stream whose info download reported an error. isNewUri compares against
     * it, so asking again for that URI shows empty info without downloading. It is written from
     * the downloader's error callback; volatile makes that write visible to reads on other
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Blink phase for timeBlinker. Each run applies the current value, then inverts it.
     */
    private boolean timeVisible = false;
    /**
     * Found lazily by setTrackTitle. playTrack and onStop set it to null, so the next call
     * searches the current layout again.
     */
    private TextView trackTitleText;
    /**
     * Found lazily by showCurrentTime. timeBlinker does nothing until this view has been found.
     */
    private TextView timeCurrentText;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state, and onCreate hands it back
     * to setTrackTitle after a restart.
     */
    private String statusText;
    /**
     * Created once by setRepeatMode with empty text. Later repeat changes call setText and show on
     * this same toast.
     */
    private Toast toast = null;
    /**
     * Overwritten with the preference's default play mode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The playlist the list shows. It is replaced when the manager reports a load or an expansion.
     * onServiceConnected also swaps in the service's own instance when both hold the same
     * playlist, and after that the activity and the service share one object.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Handler() attaches to the looper of the thread that constructs the activity, which is the
     * main thread. Runnables posted from task callbacks therefore run there and may touch dialogs
     * and fields.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate. It stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Set in onCreate. Both service connections, the receivers and onStop call
     * recyclerView.getAdapter() without a null check, so they require onCreate to have run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All four receivers are registered on this local manager in onStart and removed in onStop.
     * Only broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when the audio connection comes up and set to null in onDestroy. Nearly every playback
     * path checks it for null, because the bind started in onStart completes later.
     */
    private AudioService audioService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set by the cache connection. onStop sets it to null after unbinding, so downloads started
     * while it is null fall back to explicit service intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A value is read back only under the
     * key it was written with, so changing a key's string loses that piece of state on the next
     * restore.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_REFRESH_WHEN_READY = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Action used only on the intent that binds to AudioService in onStart.
     */
    private static final String ACTION_BIND = "com.callara.audio.action.START";

    /**
     * AUDIO_CACHE_FILENAME is made the cache service's current file, and CACHE_FILENAME is
     * preloaded, on each connect and each later onStart. A LOADED broadcast naming either file
     * triggers a cache refresh.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast38382_playlist.json";
    private static final String CACHE_FILENAME = "Podcast38382_cache.dat";

    /**
     * Id given to both playlists this activity builds, the fixed one in onCreate and the empty one
     * in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Podcast38382/podcast_playlist_35";
    /**
     * Set as the builder's itemClassName in both builds.
     */
    private static final String EPISODE_CLASS_NAME = "com.callara.Podcast38382_Episode";

    /**
     * Each PERMISSION_SET_* value is both the pendingRingtoneType value and the request code for
     * requestPermissions. onRequestPermissionsResult can therefore map the returned code to a
     * RingtoneManager type. PERMISSION_SET_WRITE_SETTINGS is the startActivityForResult code for
     * the write-settings screen.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;
    private static final int PERMISSION_SET_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. populateContextMenu adds each item with its GROUP_* value as the
     * group and the row's playlist index as the item id. onContextItemSelected decodes them the
     * same way, and passes an item id of -1 to the superclass.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_START_SHARE = 4;
    private static final int GROUP_GET_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ONLY = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Ids of the managed dialogs. onCreateDialog builds them, and onPrepareDialog fills them each
     * time one is shown.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Actions for starting AudioCacheService by explicit intent. The download and delete actions
     * are used only when the cache service is not bound.
     */
    private static final String ACTION_DOWNLOAD = "com.callara.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.callara.AudioCache.action.DELETE";
    private static final String ACTION_CACHE_START = "com.callara.AudioCache.action.START";

    /**
     * Action on the play intent that buildPlayIntent addresses to AudioService.
     */
    private static final String ACTION_PLAY = "com.callara.audio.action.PLAY";

    /**
     * Extras on the cache service intents. EXTRA_FROM_URI also carries the URI back in the
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.callara.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.callara.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.callara.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FILENAME = "com.callara.extra.FILENAME";

    /**
     * Broadcasts handled by AudioCacheServiceReceiver. They are registered with CATEGORY_DEFAULT
     * in onStart.
     */
    private static final String BROADCAST_DOWNLOADED = "com.callara.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CACHE_STATUS_CHANGE = "com.callara.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CACHE_ALREADY_IN_CACHE = "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_CACHE_DELETED = "com.callara.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_CACHE_LOADED = "com.callara.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CACHE_CANCELLED = "com.callara.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_CACHE_ERROR = "com.callara.AudioCache.broadcast.ERROR";

    /**
     * Extras on the play intent built by buildPlayIntent. EXTRA_TRACK_INDEX is also used by
     * playTrack and by the play button.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.callara.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_INDEX = "com.callara.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.callara.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.callara.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.callara.extra.TITLE";

    private static final String EXTRA_SEEK_TO = "com.callara.extra.SEEK_TO";

    private static final String EXTRA_SEEK_POSITION = "com.callara.extra.SEEK_POSITION";

    private static final String EXTRA_ERROR_MESSAGE = "com.callara.extra.ERROR_MESSAGE";

    private static final String EXTRA_STATE = "com.callara.extra.STATE";

    private static final String EXTRA_PLAYER_TYPE = "com.callara.extra.PLAYER_TYPE";

    /**
     * Broadcasts handled by AudioServiceReceiver. They are acted on only while the service holds
     * this activity's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.callara.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.callara.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.callara.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.callara.broadcast.ERROR";

    /**
     * Actions for the playlist manager service. loadPlaylist, expandPlaylist and
     * saveCurrentPlaylist send these, with the file name and resource array ids as the PM_EXTRA_*
     * values.
     */
    private static final String PM_ACTION_LOAD = "com.callara.Podcast38382.PlaylistManager.action.LOAD";
    private static final String PM_ACTION_EXPAND = "com.callara.Podcast38382.PlaylistManager.action.EXPAND";
    private static final String PM_ACTION_SAVE = "com.callara.Podcast38382.PlaylistManager.action.SAVE";
    private static final String PM_EXTRA_FILENAME = "com.callara.PlaylistManager.extra.FILENAME";
    private static final String PM_EXTRA_MAX_AGE = "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_FILES_RES_ID = "com.callara.PlaylistManager.extra.FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID = "com.callara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TYPES_RES_ID = "com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_STATUS = "com.callara.PlaylistManager.extra.STATUS";

    /**
     * Handled by PlaylistManagerReceiver. LOADED and EXPANDED install the manager's current
     * playlist. NOT_LOADED starts an expansion. ERROR stops the refresh animation when its status
     * is ERROR_EXPANDING.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.callara.Podcast38382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.callara.Podcast38382.PlaylistManager.broadcast.ERROR";

    /**
     * Result actions of SetRingtoneService that SetRingtoneReceiver is registered for. The EXTRA_*
     * keys below are the extras setAsRingtone puts on its request.
     */
    private static final String ACTION_RINGTONE_SET = "com.callara.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.callara.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "com.callara.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.callara.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.callara.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The download-and-play context action hands
     * this PendingIntent to the cache service together with the download request.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        // Flags are 0, so if a PendingIntent with the same request code and an equal intent
        // already exists, that one is returned and its extras are kept; callers pass a fresh code
        // from IdGenerator.nextId() to keep each download's play request distinct.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is a playlist, the manager's action prefix, an optional title,
     * and a PendingIntent that wraps the manager's load intent for PLAYLIST_FILENAME.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, 2);

        // Without a playlist the intent has no playlist id, but the track index is still set.
        if (playlist != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast38382_PlaylistManager.getActionPrefix());

        // An empty title is treated like null and left out.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra(EXTRA_TITLE, title);
        }

        Intent loadIntent = Podcast38382_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh request code each time keeps this load PendingIntent from matching one made for
        // an earlier play intent.
        int code = IdGenerator.nextId();
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, code, loadIntent, 0);
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, pendingLoadIntent);

        return intent;
    }

    /**
     * Fields the track info dialog displays. onPrepareDialog hides each section whose field is
     * null or empty. All of them go through instance state, so the dialog can be filled again
     * after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog has a fetch to run. It
     * is saved as a Parcelable, and finding it on restore makes onCreate load the playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * it is cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up. Its OK button and its cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description text. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it with a posted scrollTo, and it is reset to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;
    private View trackInfoView; // not persisted; just cached from last onCreateDialog()

    /**
     * Static, so every instance shares it. isParentReachable queries it with the key "material".
     */
    private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

    /**
     * Builds share text for one item. The text is the item's title, then the non-empty artist,
     * album and formatted date in parentheses joined by ", ", then a space and the URI, all passed
     * as the argument of R.string.listening_to. Example: title T, artist A, no album and a date
     * give "T (A, formatted date) uri". An item without a title contributes only its non-empty
     * URI.
     */
    private String listeningTitle(AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a URI. The resource string
        // is then formatted with an empty argument.
        String title = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                title = itemTitle;

                String copyright = item.artist;
                String station = item.album;
                String dateStr = item.date;
                Date date;

                boolean hasCopyright = copyright != null && copyright.length() > 0;
                boolean hasStation = station != null && station.length() > 0;
                boolean hasDate = dateStr != null && dateStr.length() > 0;

                // The parentheses appear only when at least one part exists. With none, the result
                // is the title, a space and the URI.
                if (hasCopyright || hasStation || hasDate)
                {
                    title += " (";

                    // When an artist is present, the album and the date follow it, each preceded
                    // by ", ".
                    if (hasCopyright)
                    {
                        title += copyright;
                        if (hasStation)
                        {
                            title += ", ";
                            title += station;
                        }
                        if (hasDate)
                        {
                            // The date is taken from DateParser.parse and used without a null
                            // check, so date must be a string it can parse.
                            date = DateParser.parse(dateStr);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                                              DateUtils.FORMAT_SHOW_DATE
                                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasStation)
                    {
                        // Without an artist the album opens the group, and a date then follows
                        // after ", ".
                        title += station;
                        if (hasDate)
                        {
                            date = DateParser.parse(dateStr);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                                              DateUtils.FORMAT_SHOW_DATE
                                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        // When the date is the only part, it opens the group with no leading
                        // comma, as in "T (formatted date) uri".
                        date = DateParser.parse(dateStr);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                                          DateUtils.FORMAT_SHOW_DATE
                                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // Puts a space between the title part and the URI that follows.
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        // The composed text fills the single argument of the listening_to resource string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action))
            {

            }
            else if (ACTION_RINGTONE_ERROR.equals(action))
            {

            }
        }
    }

    /**
     * Records the request, then either carries it out at once if WRITE_EXTERNAL_STORAGE is already
     * granted, or asks for that permission. The request code passed to requestPermissions is the
     * type itself. onRequestPermissionsResult uses that code to pick the ringtone kind and reads
     * pendingPosition for the index.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingRingtoneType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform reports that a rationale should be shown, an explanation dialog
            // comes first. OK requests the permission. Cancel, back or any other button drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onPermissionClick = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRingtoneType instead of the parameter because the
                                // click comes later. The field still holds this request unless
                                // another request replaced it in between.
                                ActivityCompat.requestPermissions(Podcast38382.this,
                                                                  new String[]{
                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onPermissionClick, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                // No rationale is needed, so the permission is requested directly and the answer
                // goes to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        }
        else
        {
            // The permission is already held, so the PERMISSION_SET_* code is mapped to its
            // RingtoneManager type and the sound is set now. Any other code sets nothing, but the
            // pending fields are still cleared below.
            switch (type)
            {
                case PERMISSION_SET_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request has been handled, so nothing is left pending.
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds
     * unchanged. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this
     * request.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(PM_ACTION_LOAD, null, this, Podcast38382_PlaylistManager.class);

        intent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(PM_EXTRA_MAX_AGE, maxAge);

        startService(intent);
    }

    /**
     * Connection for the AudioService binds made in onStart and in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service object is read through the binder's serviceReference. The null check
            // below covers a null result.
            Podcast38382.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference
                    .get();
            audioBound = true;

            // With both a playlist and the service present, this decides which playlist wins. A
            // service with no tracks takes the activity's playlist. A service already holding the
            // same playlist keeps its instance, and the activity and adapter adopt that instance
            // so they show its current index and state. A service holding a different playlist is
            // left alone.
            if (Podcast38382.this.playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(Podcast38382.this.playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (Podcast38382.this.playlist.isSamePlaylist(servicePlaylist))
                {
                    Podcast38382.this.playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Cache states depend on the service's current item, so a refresh runs once the
                // service is known.
                startCacheRefresh();

                // Runs a pending autoplay from the launch intent if refreshList has not consumed
                // it yet. Unlike in refreshList, it plays here without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The goto-current-track item depends on audioService, so the menu is rebuilt and
            // onPrepareOptionsMenu runs again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * Connection for the cache service bind made in onStart.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            Podcast38382.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;

            // Selects the cache file and preloads the second one. A later LOADED broadcast for
            // either file name triggers another refresh.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);

            // Marks the audio service active again when it already holds this activity's playlist.
            if (audioService != null && Podcast38382.this.playlist != null
                && Podcast38382.this.playlist
                    .isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // An adapter that already exists gets the live cache service here. One created later
            // receives it through refreshList.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // After a disconnect the snapshot is dropped and the adapter is detached from cache
            // data until the next connect.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text, making it blink.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each run applies the current phase and then inverts it, so successive runs alternate
            // between visible and invisible.
            if (timeCurrentText != null)
            {
                if (timeVisible)
                {
                    timeCurrentText.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * True only when the service, a non-empty file name, and an existing file at the service's
     * path for that name are all present. CacheRefreshTask uses it to confirm that a download
     * still exists on disk.
     */
    private boolean isCachedFile(AudioCacheService service, String filename)
    {
        boolean result = false;

        if (service != null && filename != null && filename.length() > 0)
        {
            File file = new File(service.getFilePath(filename));
            result = file.exists();
        }

        return result;
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded playlist replaces
     * this.playlist, gets the current repeat and shuffle modes, and goes to the audio service. A
     * missing saved playlist leads to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the old activity playlist. The service is updated below only if it had no
                // playlist or was holding the same one.
                boolean applyToService = audioService != null
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist()
                                                     .isSamePlaylist(Podcast38382.this.playlist));
                // Repeat and shuffle come from currentRepeatMode and currentShuffleMode and are
                // stamped onto the incoming playlist.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager keeps the result in a static slot. A null there means there is
                // nothing to install, and this broadcast changes nothing.
                Playlist playlist = Podcast38382_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast38382.this.playlist = playlist;
                    Podcast38382.this.playlist.repeatMode = repeatMode;
                    Podcast38382.this.playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService carries the current index and playback state over
                    // from the service's playlist, and returns early if the service holds a
                    // different playlist.
                    applyPlaylistToService(Podcast38382.this.playlist);

                    refreshList();
                    // A loaded playlist is sent straight back to the manager to be saved to
                    // PLAYLIST_FILENAME. saveCurrentPlaylist also puts it in the manager's static
                    // slot.
                    saveCurrentPlaylist();

                    // Second hand-off, based on the check made before replacement. It applies even
                    // when applyPlaylistToService returned early.
                    if (applyToService)
                    {
                        audioService.setPlaylist(Podcast38382.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // There is no saved playlist, so it is built by expansion, which also starts the
                // refresh animation.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                // Same flow as LOADED, except the expanded playlist is not saved here.
                // expandPlaylist already asked the manager to save after expanding.
                boolean applyToService = audioService != null
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist()
                                                     .isSamePlaylist(Podcast38382.this.playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Podcast38382_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Podcast38382.this.playlist = playlist;
                    Podcast38382.this.playlist.repeatMode = repeatMode;
                    Podcast38382.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(Podcast38382.this.playlist);
                    refreshList();

                    if (applyToService)
                    {
                        audioService.setPlaylist(Podcast38382.this.playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The refresh spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {

            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String value = intent.getStringExtra(PM_EXTRA_STATUS);
                if (value != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status)
                    {
                        // Only a failed expansion stops the spinner. Every other error status
                        // leaves it running.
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
     * Keeps the list in step with the cache service. Status changes and cache file loads redraw
     * the rows, a deletion of one of this playlist's URIs shows a toast, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Any cache status change redraws every row.
            if (BROADCAST_CACHE_STATUS_CHANGE.equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_DOWNLOADED.equals(action) || BROADCAST_CACHE_ALREADY_IN_CACHE.equals(action))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if (BROADCAST_CACHE_DELETED.equals(action))
            {
                // The toast appears only when the deleted URI belongs to this playlist.
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                {
                    Toast.makeText(Podcast38382.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if (BROADCAST_CACHE_LOADED.equals(action))
            {
                // Only the two cache files this activity uses trigger a refresh and a redraw.
                // Loads of any other file are ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null
                    && (filename.equals(AUDIO_CACHE_FILENAME) || filename.equals(CACHE_FILENAME)))
                {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (BROADCAST_CACHE_CANCELLED.equals(action))
            {

            }
            else if (BROADCAST_CACHE_ERROR.equals(action))
            {
                // A missing or empty message shows no toast.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast38382.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts. State changes redraw the rows, position updates move the seek
     * bar and time text, and errors replace the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // progress from another playlist never reaches this screen.
            if (!isPlaylistActive())
            {
                return;
            }

            // A state change redraws all rows.
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The seek bar and time text follow the broadcast position. Without a seek bar
                // nothing is updated, the time text included.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    showCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {

            }
            else if (BROADCAST_TRACK_CHANGED.equals(action))
            {

            }
            else if (BROADCAST_ERROR.equals(action))
            {
                // An error message replaces the track title and is kept in statusText for
                // restoring later.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The repeat mode is always OFF here, no matter what setRepeatMode stored, so a loaded or
     * expanded playlist starts with repeat off.
     */
    private Playlist.RepeatMode currentRepeatMode() { return Playlist.RepeatMode.OFF; }

    /**
     * The result starts as SEQUENTIAL, which is non-null, so every caller gets SEQUENTIAL. Built,
     * loaded and expanded playlists therefore all start in sequential order, and the shuffle
     * indicator always sees SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (this.playlist != null)
            {
                result = this.playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                result = audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Gives the service a new playlist without breaking the current track. When the service holds
     * the same playlist but isEqualTo reports a difference, the current track is carried over into
     * the new list. The playback state is copied whenever the service had a playlist. A service
     * holding a different playlist makes this return without touching the service.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {

                // Compares against this.playlist, which both callers have already replaced with
                // the new playlist. When the two match, the index transfer is skipped.
                if (!oldPlaylist.isEqualTo((Object) Podcast38382.this.playlist))
                {
                    // A service holding another playlist keeps it, and the new playlist is not
                    // pushed.
                    if (!oldPlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int trackNumber = oldPlaylist.getCurrentIndex();

                    // Example: old index 3, still pointing at the service's current item, stays 3.
                    // If the old index is -1 or now points at a different item, the service's
                    // current item is looked up in the new list, first by item and then by URI.
                    // That lookup gives -1 when the item is absent, and -1 when the service has no
                    // current item.
                    if (trackNumber == -1 || !AudioItem
                            .areSame(oldPlaylist.getItem(trackNumber), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            trackNumber = playlist.indexOf(audioItem);
                            if (trackNumber == -1)
                            {
                                trackNumber = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackNumber = -1;
                        }
                    }

                    // An index that fails isValidIndex, such as -1, leaves the new playlist's own
                    // current index unchanged.
                    if (playlist.isValidIndex(trackNumber))
                    {
                        playlist.setCurrentIndex(trackNumber);
                    }
                }

                // The playback state is taken from the service whenever it already had a playlist,
                // including a matching one.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is stored in statusText even when the view is not found yet, so onCreate can
     * reapply it after a restart.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleText == null)
        {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    /**
     * Reads the service position once and reposts itself after 1000 ms for as long as the service
     * reports playing. It stops by itself when playback stops, and does nothing without a seek bar
     * or a service.
     */
    private Runnable progressUpdater = new Runnable()
    {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    // A position of -1 is passed to the seek bar unchanged, and the time text
                    // shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        showCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Checks, in order, for mounted external storage, a playlist, and a valid index with an item.
     * It then refuses live streams, and refuses TYPE_RINGTONE on a device without telephony. Only
     * after all of that does it start SetRingtoneService with the item, the playlist folder and
     * the type. Each failed check shows its own toast instead.
     */
    private void setAsRingtone(int index, int type)
    {
        if (hasExternalStorage())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index))
                {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    // Live streams are refused for every type, and the toast names the type
                    // through describeType.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 describeType(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item itself and the playlist's folder, not an
                        // index. SetRingtoneReceiver is registered for its result actions.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
                        startService(intent);
                    }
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
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     describeType(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null URI other than lastBadHtml. Example: after a stream info error sets
     * lastBadHtml to U, asking for U again gives false, and the dialog shows empty info without a
     * download. Any other URI is still fetched.
     */
    private boolean isNewUri(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * @param type the RingtoneManager type
     *
     * @return a String describing the ringtone type
     */
    private String describeType(int type)
    {
        // Only the three RingtoneManager types map to a string. Any other type throws
        // IllegalArgumentException, so callers must pass one of the three.
        int descriptionId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(descriptionId);
    }

    /**
     * Used when the app may not write system settings. It records the request and explains the
     * need in a dialog. OK opens the system write-settings screen, and onActivityResult then
     * resumes with the recorded type and position. Cancel, back or another button drops the
     * request.
     */
    private void requestWriteSettingsThen(int type, int position)
    {
        pendingRingtoneType = type;
        pendingPosition = position;

        DialogInterface.OnClickListener onPermissionClick = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for the package named in this fixed URI.
                        Uri uri = Uri.parse("package:com.callara");
                        intent.setData(uri);
                        startActivityForResult(intent, PERMISSION_SET_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onPermissionClick, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Makes index current in the activity's playlist, gives that playlist to the service, and
     * starts the service with a play intent for the index. The item is taken from the adapter.
     * Nothing is sent to the service when the adapter has no item at that index or the service is
     * not bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (adapter.getItem(index)) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                       audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);

            if (audioCacheService != null)
            {
                // Example: getPosition returning 42000 for the item's URI adds SEEK_TO 42000 so
                // playback resumes there. A negative value adds nothing.
                int seekTo = audioCacheService.getPosition(audioItem.uri);

                if (seekTo >= 0)
                {
                    intent.putExtra(EXTRA_SEEK_TO, seekTo);
                }
            }

            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleText = null;

            // Binds again, with the same play intent, when the connection has dropped. The bind is
            // marked pending so that onStart skips binding and onStop unbinds.
            if (!audioBound)
            {
                audioBindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE,
     * and shows the message in the reused toast when it is non-empty. Menu items pass null and
     * show no toast, while the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // The preferences file is named by a fixed string rather than by this activity, so any
        // code reading the same file and key sees this value.
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Finds time_current on first use and keeps the reference for later calls.
     */
    private void showCurrentTime(String currentTime)
    {
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * True when the service is bound, a playlist exists, and the service holds the same playlist.
     * It gates the service broadcasts and decides whether prev and next go to the service.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A new task starts on every call and any earlier one is cancelled first, so onStop only has
     * the newest to cancel.
     */
    private void startCacheRefresh()
    {
        // cancel(true) may interrupt the old task's background work, whose loop also stops at the
        // next isCancelled check.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony. Only a device reporting PHONE_TYPE_NONE
     * counts as having none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount or any other state counts as unavailable.
     */
    private static boolean hasExternalStorage()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is pending, it continues through setRingtoneWithPermission, which may still ask for storage
     * permission. Otherwise the request is dropped. The permission is checked again directly, and
     * resultCode is not read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_SET_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingPosition != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingPosition);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * @return true if the app may write system settings
     */
    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no separate write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38382_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the first fully visible row under listIndex in this activity's preferences, together
     * with the playlist's playback state name and current index. restoreScrollPosition reads only
     * listIndex.
     */
    private void saveScrollState()
    {
        if (layoutManager != null)
        {
            // When no row is fully visible, such as with an empty list, the position is saved as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // name() requires the playlist's playbackState to be non-null.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved listIndex, or to 0 when nothing has been saved yet.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as all three listeners and the row
     * layout. Later calls hand the current playlist and cache service to the existing adapter. It
     * then restores the saved scroll position and runs any pending autoplay. Without a
     * recyclerView it returns at once.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created with whatever audioCacheService holds at this moment, which may
        // be null. The cache connection fills it in later.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          audioCacheService,
                                                          R.layout.podcast_list_row_podcast38382);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Autoplay starts only when the service is stopped, or is paused on another playlist.
            // A track of this playlist that is playing or paused is left as it is. The request is
            // consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker, using this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores saved state, and reads the autoplay extra on a fresh start. It
     * then obtains the playlist: if the manager is already loading or expanding, the result is
     * left to the receiver; an expandable playlist is loaded through the manager; a fixed one is
     * built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38382_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, with -1 marking that it has not been done.
        if (themeResId == -1)
        {
            themeResId = ResourceLookup.getId(this);
        }

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // Finding a parcelled pending item means an info fetch was under way when state was
            // saved. The flag then forces a fresh playlist load below.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            refreshActionPending = savedInstanceState.getBoolean(STATE_REFRESH_WHEN_READY);
            playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start. After a restart autoPlayTrack stays -1, so a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is busy, no new request is sent. The playlist is left to
        // PlaylistManagerReceiver, and only the flags and the spinner are set here.
        if (!Podcast38382_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38382_track_types, R.array.Podcast38382_track_files);

            if (playlistExpandable)
            {
                refreshActionPending = true;
                // maxAge is 0 while the info dialog is shown or being fetched, and otherwise
                // 86,400,000 ms, which is 24 hours.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAge);
            }
            else
            {
                // The fixed playlist is built from four parallel resource arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_ID;
                builder = builder.addTracks(this,
                                         R.array.Podcast38382_track_files,
                                         R.array.Podcast38382_track_titles,
                                         R.array.Podcast38382_track_descriptions,
                                         R.array.Podcast38382_track_types);

                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = EPISODE_CLASS_NAME;

                this.playlist = builder.build();

                refreshList();
            }
        }
        else
        {
            // After a restart the saved flags are kept. On a fresh start both are derived from the
            // resources.
            if (savedInstanceState == null)
            {
                refreshActionPending = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast38382_track_types, R.array.Podcast38382_track_files);
            }

            // Shows the spinner for an expansion already running, or defers it until the menu
            // exists.
            if (Podcast38382_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Their content is filled in onPrepareDialog each time one is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:

                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can find the
                // dialog's child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while track info loads. Cancelling it stops the
                // task and removes the dialog, so the next showDialog builds a new one and
                // onPrepareDialog starts a new fetch.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task running, cancelling leaves pendingTrackItem and the managed
                        // dialog as they are.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
     * For the info dialog, fills every field from the trackInfo* fields. For the progress dialog,
     * starts the fetch for pendingTrackItem. Live streams use a Downloader unless their URI failed
     * before, assets are read through AssetInfoTask, and other items through StreamInfoTask.
     * Results are posted to the handler, which removes the progress dialog and shows the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The dialog is filled only while showingTrackInfo is true and the view has been
                // inflated.
                if (showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or missing title falls back to track_has_no_title.
                        titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each optional section is a heading, a separator line and a text. All three
                    // are shown, or set to GONE, together, depending on whether the field has
                    // text, so an empty section leaves no gap.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Same visibility rule for the album section.
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Same visibility rule for the year section.
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Same visibility rule for the stream status section, filled from
                    // trackInfoShoutcast.
                    View shoutcastHeadng = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadng != null)
                        {
                            shoutcastHeadng.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadng != null)
                        {
                            shoutcastHeadng.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // Same visibility rule for the description, which also restores its scroll
                    // offset.
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the pending layout pass, once
                            // the new text has its height.
                            final ScrollView descriptionScroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (descriptionScroll != null)
                            {
                                descriptionScroll.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            descriptionScroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // A null pending item means there is nothing to fetch, so the progress dialog is
                // removed through the handler.
                if (pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream())
                    {
                        // A URI that failed before skips the download and shows empty stream info.
                        if (isNewUri(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            Downloader downloader = new Downloader(new Downloader.DownloadListener()
                            {

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo)
                                {
                                    // A failed download comes here as StreamInfo.empty(), after
                                    // onError, and is shown with no stream info, not as an error.
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Records the failing URI so isNewUri refuses it on the next
                                    // request.
                                    lastBadHtml = audioItem.uri;
                                }
                            });
                            // Kept so the progress dialog's cancel listener or onDestroy can
                            // cancel the download.
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        // Shared by the asset and stream tasks. It clears the task and the pending
                        // item at once, then on the handler's thread replaces the progress dialog
                        // with the info dialog.
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            public void onTrackInfo(final TrackInfo trackInfo)
                            {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // With no tag info, the item's own title is used, and
                                            // artist, album and year are emptied so their sections
                                            // hide.
                                            if (trackInfo != null)
                                            {
                                                trackInfoTitle = trackInfo.title;
                                                trackInfoArtist = trackInfo.artist;
                                                trackInfoAlbum = trackInfo.album;
                                                trackInfoYear = trackInfo.year;
                                            }
                                            else
                                            {
                                                trackInfoTitle = audioItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            // The stream status section is emptied for files; only
                                            // applyTrackInfo fills it, for live streams. The
                                            // description comes from the item and its scroll
                                            // starts at the top.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened by file descriptor, with the path prefixed by the
                        // playlist folder when one is set. Example: folder "audio" and URI "a.mp3"
                        // open "audio/a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetPath = audioItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath))
                                {
                                    assetPath = folderPath + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which includes assets stored compressed.
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e)
                            {
                                // The request is cleared and the progress dialog removed without
                                // showing any info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets go to StreamInfoTask with their URI.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Posted rather than called directly, so the dialog is removed after this
                    // prepare call returns.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it removes the progress
     * dialog, fills the fields from the item and stream info, resets the description scroll and
     * shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the current song is appended to the title after two line separators.
     * The status section then lists online or offline, current and unique listeners, peak, maximum
     * and bitrate, one per line. Example: title T and song S give T, two separators, then S; an
     * empty song leaves T alone. Artist, album and year are always emptied, and the description
     * comes from the item.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String meta;
        // StreamInfo.empty() is compared by identity, so "no info" must be that exact instance.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String line = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + line + line + streamInfo.getSongTitle() : audioItem.title;
            // A status of 0 shows the offline string, and any other value shows online.
            meta = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + line + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + line + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + line + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
        }
        else
        {
            // Without info, only the item's title remains and the status section is empty, so it
            // hides.
            this.trackInfoTitle = audioItem.title;
            meta = "";
        }
        this.trackInfoShoutcast = meta;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant. Back
     * or a touch outside goes to the cancel listener.
     */
    private void showPermissionDialog(String dialogText, DialogInterface.OnClickListener onPermissionClick, DialogInterface.OnCancelListener onCancelPermissionRequest)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogText)
                .setPositiveButton(android.R.string.ok, onPermissionClick)
                .setNegativeButton(android.R.string.cancel, onPermissionClick)
                .setOnCancelListener(onCancelPermissionRequest)
                .create()
                .show();
    }

    /**
     * Inflates the list menu and pins share to the action bar when shareInMenu is set. The refresh
     * item is kept only while refreshActionPending is true, and its spinner starts here if it was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When shareInMenu is false, the share item is removed and only the row menus offer
        // sharing.
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Without a pending refresh action, the item is removed and refreshItem is nulled, so
        // startRefreshAnimation defers instead of acting.
        if (refreshActionPending)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without the item the request is
     * remembered, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and clears any deferred start in every case.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty playlist with the usual id and settings and puts it in the manager's static
     * slot. It then asks the manager to expand it from the four resource arrays and save it to
     * PLAYLIST_FILENAME afterwards, and starts the spinner. PlaylistManagerReceiver stops the
     * spinner on EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(PM_ACTION_EXPAND,
                                         null, getApplicationContext(), Podcast38382_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = EPISODE_CLASS_NAME;

        Playlist currentPlaylist = builder.build();

        // The builder adds no tracks; the tracks come from the resource array ids passed in the
        // extras below.
        Podcast38382_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandIntent.putExtra(PM_EXTRA_FILES_RES_ID,
                              R.array.Podcast38382_track_files);
        expandIntent.putExtra(PM_EXTRA_TITLES_RES_ID,
                              R.array.Podcast38382_track_titles);
        expandIntent.putExtra(PM_EXTRA_DESCRIPTIONS_RES_ID,
                              R.array.Podcast38382_track_descriptions);
        expandIntent.putExtra(PM_EXTRA_TYPES_RES_ID,
                              R.array.Podcast38382_track_types);
        expandIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Saving is requested as part of the expansion, which is why the EXPANDED branch of the
        // receiver does not save.
        expandIntent.putExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Puts this.playlist in the manager's static slot and asks the manager to save it to
     * PLAYLIST_FILENAME. The intent itself carries only the file name.
     */
    private void saveCurrentPlaylist()
    {
        Intent saveIntent = new Intent(PM_ACTION_SAVE,
                                       null,
                                       this,
                                       Podcast38382_PlaylistManager.class);
        saveIntent.putExtra(PM_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Podcast38382_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the analytics event name, "podcast_event".
     */
    private static String trackEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Handles the list's options menu. Items not handled here, and the repeat items when there is
     * no playlist, fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Saves the scroll position before re-expanding, so refreshList can return to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                saveScrollState();
                expandPlaylist();
                trackEvent();
                getActivityTitleForAnalytics();
                break;

            // Opens the episode screen at the current track only when the service holds this
            // playlist and it has a current index. Otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track:
                handled = true;
                boolean shown = false;

                if (playlist != null && audioService != null)
                {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (isPlaylistActive && index != -1)
                    {
                        shown = true;
                        final Intent intent = new Intent(this, Podcast38382_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // The playlist goes into the manager's static slot, and the intent carries
                        // only the index.
                        Podcast38382_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }

                if (!shown)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            // Repeat choices from the menu apply without a toast.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.preferences:
                handled = true;
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // Share text, in order of preference. First, when the service has an active track: its
            // now-playing text plus the current item's URI. Otherwise, the listening title of this
            // playlist's current item. If the text is still empty, the listening string with the
            // theme resource's name.
            case R.id.share:
            {
                handled = true;
                String message = "";
                if (audioService != null && audioService.hasActiveTrack())
                {
                    String currentTrackName = audioService.getNowPlayingText();
                    if (currentTrackName != null && currentTrackName.length() > 0)
                    {
                        // The no_track placeholder is not shared as a title, but the URI may still
                        // be appended.
                        if (!currentTrackName.equals(getString(R.string.no_track)))
                        {
                            message = getString(R.string.listening_to, currentTrackName);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no active track, and only if this playlist
                    // has a current index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = listeningTitle(currentItem);
                }
                String messageP = message;

                // An empty message falls back to the theme name, so the shared text is never just
                // the bare format string.
                if (messageP.length() == 0)
                {
                    messageP = getString(R.string.listening_to,
                                         ResourceLookup.getName(this, themeResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageP);
                startActivity(shareIntent);
            }
            break;

            default:
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is visible under the same condition its handler checks: the service holds
     * this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null)
        {
            boolean isCurrent = false;

            if (this.playlist != null && audioService != null)
            {
                boolean isPlaylistActive = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int index = this.playlist.getCurrentIndex();

                if (isPlaylistActive && index != -1)
                {
                    isCurrent = true;
                }
            }

            gotoMenuItem.setVisible(isCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative indexes are ignored. Otherwise it opens the episode screen for the index, clearing
     * activities above an existing instance, with the playlist placed in the manager's static
     * slot.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        final Intent intent = new Intent(this, Podcast38382_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38382_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial together with an ActivityLauncher for
        // the intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * The scroll position is saved on every pause, so a later refreshList can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Builds a row's context menu from the item's cache state and the player state. Remote items
     * not yet downloaded get download, cancel, stream, pause, stop and rewind as their states
     * allow. Downloaded or non-remote items get play, pause, stop, rewind and delete. Share is
     * added for every valid index, and with no cache service only the header and share appear.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                // Downloads apply only to remote items that are not local files. A null item also
                // makes this false, so it takes the branch below.
                boolean isDownloadAllowed = audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile();

                if (isDownloadAllowed && !audioCacheService.isDownloaded(audioItem.uri))
                {
                    if (downloadActionsEnabled)
                    {
                        CacheItem.CacheState state;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        boolean canDownload = audioCacheService != null
                                              && (state = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                              && state != CacheItem.CacheState.DOWNLOADING
                                              && state != CacheItem.CacheState.DOWNLOADED
                                              && state != CacheItem.CacheState.PLAYING;
                        if (canDownload)
                        {
                            // Download-and-play is also withheld while the item is streaming;
                            // download-only remains.
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD_ONLY, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is in progress.
                    if (audioCacheService != null
                        && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService != null
                                        && (state = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                                        && state != CacheItem.CacheState.DOWNLOADING
                                        && state != CacheItem.CacheState.DOWNLOADED
                                        && state != CacheItem.CacheState.PLAYING;
                    if (canStream)
                    {
                        menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as current when the service holds this playlist and this index
                    // is the playlist's current index.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);

                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop, and rewind when the position is past 0, appear for the current track
                    // while it plays or is paused. Any other row gets rewind when the cache holds
                    // a saved position above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(audioItem.uri) > 0)
                    {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index);

                    // Reads the playlist's own playbackState, which applyPlaylistToService sets
                    // from the service, not the service's live state.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current and playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop appears for every state of the current row except Stopped,
                        // including Paused and Preparing.
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(audioItem.uri) > 0)
                    {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items the cache reports as downloaded.
                    if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri))
                    {
                        menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is independent of the cache service and depends only on shareEnabled.
            if (shareEnabled)
            {
                menu.add(GROUP_START_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the player control buttons. Play always hands this playlist to the service and plays
     * its current index. Prev and next go to the service when it holds this playlist, and
     * otherwise only move the playlist's own index and redraw. The repeat indicator cycles the
     * repeat mode.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                   audioService.getClass());
                        int index = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, index);

                        intent.putExtra(EXTRA_PLAYER_TYPE, 2);
                        startService(intent);

                        trackEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // isPlaylistActive also guarantees audioService is non-null for the intent
                    // below.
                    if (isPlaylistActive())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Moves the highlighted row without starting playback.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                                   audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode current = this.currentShuffleMode();
                    if (current == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;

                case R.id.indicator_repeat:
                {
                    String message = "";
                    // A missing playlist or repeat mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    Playlist.RepeatMode current = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                    // OFF.
                    switch (current)
                    {
                        case OFF:
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                            break;

                        case ONE_TRACK:
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                            break;

                        case ALL_TRACKS:
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, message);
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

    /**
     * Reads the row index from the item id and the action from the group id set in
     * populateContextMenu. Every known group returns true even when its preconditions fail. An
     * item id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // Items with id -1 did not come from populateContextMenu, so they belong to the
        // superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group)
        {
            // Records the pending item and shows the progress dialog; onPrepareDialog then starts
            // the fetch.
            case GROUP_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

            case GROUP_SET_RINGTONE:
                // Each ringtone kind first needs the write-settings permission. With it, the flow
                // continues to the storage permission check. Without it, the settings screen comes
                // first and onActivityResult resumes.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsThen(PERMISSION_SET_RINGTONE, index);
                    }
                }
                break;

            case GROUP_SET_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_SET_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettingsThen(PERMISSION_SET_NOTIFICATION, index);
                    }
                }
                break;

            case GROUP_SET_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(PERMISSION_SET_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettingsThen(PERMISSION_SET_ALARM, index);
                    }
                }
                break;

            // Shares the listening title of the selected row. Without a playlist or an item, a
            // toast explains instead and no share intent is started.
            case GROUP_START_SHARE:
                if (shareEnabled)
                {
                    Intent intent = null;
                    String message = "";
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            message = listeningTitle(audioItem);

                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to,
                                                    ResourceLookup.getName(this, themeResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Download-and-play requires a remote item that is not a live stream. A play
            // PendingIntent with a fresh request code goes to the cache service: directly when
            // bound, otherwise through a DOWNLOAD intent carrying the AUTOPLAY extras.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // A new id for each request keeps this PendingIntent from matching one
                            // made for an earlier download.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent intent = buildPendingIntent(this,
                                                                      playlist,
                                                                      index,
                                                                      audioItem.title,
                                                                      requestCode);
                            if (intent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                }
                                else
                                {
                                    // With the cache service unbound, the request travels as an
                                    // explicit intent built on the application context.
                                    Intent downloadAndPlayIntent = new Intent(ACTION_DOWNLOAD,
                                                                              null,
                                                                              getApplicationContext(),
                                                                              AudioCacheService.class);

                                    downloadAndPlayIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    downloadAndPlayIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadAndPlayIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);

                                    startService(downloadAndPlayIntent);
                                }

                                trackEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                }
                break;

            // Same conditions as download-and-play, but without a play request: the cache service
            // only downloads.
            case GROUP_DOWNLOAD_ONLY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD,
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);

                            downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it, nothing is sent.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes through the bound service, or through a DELETE intent when unbound. The
            // DELETED broadcast then shows a toast if the URI belongs to this playlist.
            case GROUP_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.uri);

                        }
                        else
                        {
                            Intent deleteIntent = new Intent(ACTION_DELETE,
                                                             null,
                                                             getApplicationContext(),
                                                             AudioCacheService.class);

                            deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Stream and play both call playTrack with the row index.
            case GROUP_STREAM:
            case GROUP_PLAY:
                playTrack(index);
                trackEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the current track of this playlist in the
            // service. Other rows are ignored, though the item still counts as handled.
            case GROUP_PAUSE:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService
                                                           .getPauseAction(), null, this, audioService
                                               .getClass());
                        startService(intent);
                    }
                }
                break;

            case GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService
                                                           .getStopAction(), null, this, audioService
                                               .getClass());
                        startService(intent);
                    }
                }
                break;

            // On the current track, rewind seeks the player to 0 and resets the cache level for
            // the row's URI. On any other row only the cache level is reset. The list is redrawn
            // only if one of these happened.
            case GROUP_REWIND:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setLevel(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setLevel(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Maps the request code, which is the PERMISSION_SET_* value, to a RingtoneManager type and
     * sets it for pendingPosition when granted. An empty result array counts as denied. Unknown
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_SET_RINGTONE:
                // Only the first result is read, because exactly one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whether the permission was granted or not.
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on disk and the player state.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {

        public CacheRefreshTask()
        {
        }

        /**
         * Runs off the UI thread and reads the activity's playlist and cache service once into
         * locals, so they stay fixed for this pass. Each item with a cache entry has its
         * downloaded flag checked against the file on disk, and stale play states are reset. When
         * the audio service is present, the current item's state is then set from the player.
         * Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean refreshed = false;
            // A newer task from startCacheRefresh may change the fields meanwhile, and this pass
            // keeps working on the values read here.
            final Playlist playlist = Podcast38382.this.playlist;
            final AudioCacheService audioCacheService = Podcast38382.this.audioCacheService;

            if (playlist != null && audioCacheService != null)
            {
                // Downloads count only while external storage is available. Without it, every
                // downloaded flag below is cleared.
                boolean usingExternal = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                // Player states can be reconciled only while the audio service is present. The
                // else branch checks download flags alone.
                if (audioService != null)
                {
                    boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylistActive ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    CacheItem.CacheState cacheState;

                    for (int n = 0; n < size; ++n)
                    {
                        // Checked for each item, so cancel(true) from startCacheRefresh or onStop
                        // ends the pass between items.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(n);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String key = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                        if (audioCacheService.containsEntry(key))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(key);

                            // An entry marked downloaded whose file is missing, or any such entry
                            // while external storage is unavailable, loses its flag.
                            if (cacheItem.downloaded)
                            {
                                if (!usingExternal || !isCachedFile(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setFlag(key, false);
                                    refreshed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED state without the flag gets the flag if the file
                                // exists, and otherwise drops to NONE. Either way it counts as a
                                // change.
                                refreshed = true;
                                if (usingExternal && isCachedFile(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setFlag(key, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            // Queued items start downloading here only when downloads are
                            // currently allowed and the item is remote and not a live stream. The
                            // state read is the one taken before this pass changed anything.
                            if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                     || cacheItem.state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark is reset to STOPPED on any item the
                                // service is not playing from this playlist.
                                if (!isPlaylistActive || !isCurrent)
                                {
                                    refreshed = true;
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }

                        // For the service's current item, the state follows the player: STREAMING
                        // or PLAYING while playing, PAUSED while paused. Any other player state
                        // leaves the entry untouched.
                        if (isPlaylistActive && isCurrent)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            refreshed = true;
                            audioCacheService.setStatus(key, cacheState);
                        }
                    }
                }
                else
                {
                    // Without the audio service, only download flags and DOWNLOADED states are
                    // reconciled, and play states are left as they are.
                    int size = playlist.size();
                    for (int n = 0; n < size; ++n)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(n);
                        if (audioItem == null)
                        {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (audioCacheService.containsEntry(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.downloaded)
                            {
                                if (!usingExternal || !isCachedFile(audioCacheService, cacheItem.fileName))
                                {
                                    refreshed = true;
                                    audioCacheService.setFlag(uri, false);
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                refreshed = true;
                                if (usingExternal && isCachedFile(audioCacheService, cacheItem.fileName))
                                {
                                    audioCacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            return refreshed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the list only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean result)
        {
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs when a stopped activity comes back. With an expandable playlist it resets the ad loader
     * and asks the manager for its last status. EXPANDED re-expands, and SAVED reloads with a max
     * age of 86,400,000 ms (24 hours). Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast38382_PlaylistManager.loadStatus(this);

            // An EXPANDED status redoes the expansion rather than loading a file.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what is needed after recreation to fill the dialogs again and restore the menu flags
     * and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only while a fetch is in progress. A missing key restores as
        // null, so no fetch follows.
        if (pendingTrackItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The description scroll is captured only while the info dialog is showing. Otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && this.trackInfoView != null)
        {
            final View descriptionScroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (descriptionScroll != null)
            {
                this.trackInfoScrollY = descriptionScroll.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_REFRESH_WHEN_READY, refreshActionPending);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once, guarded by audioBound and audioBindPending. It starts and
     * binds the cache service, or, when that is already bound, selects and preloads the cache
     * files again. Each of the four local receivers not already registered is then registered.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Refreshed from preferences on every start, so a change made in the preferences screen
        // takes effect on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skipped while a bind is already pending or connected, so returning from another screen
        // does not bind twice.
        if (!audioBound && !audioBindPending)
        {
            audioBindPending = true;
            final Intent intent = new Intent(ACTION_BIND, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending)
        {
            cacheBindPending = true;
            final Intent intent = new Intent(ACTION_CACHE_START, null,
                                             getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);

            // BIND_IMPORTANT asks the system to treat the cache service as being as important as
            // this client.
            bindService(intent,
                        audioCacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound across the stop, so the connection callback will not run again; the
            // files are selected and preloaded here instead.
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);
        }

        // Receivers are created only when null. onStop sets them to null after unregistering, so
        // each start registers each receiver once.
        if (audioCacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);
            filter.addAction(BROADCAST_CACHE_STATUS_CHANGE);
            filter.addAction(BROADCAST_CACHE_ALREADY_IN_CACHE);
            filter.addAction(BROADCAST_CACHE_DELETED);
            filter.addAction(BROADCAST_CACHE_LOADED);
            filter.addAction(BROADCAST_CACHE_CANCELLED);
            filter.addAction(BROADCAST_CACHE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache refresh, unbinds both services, detaches the adapter from cache data,
     * writes the cache to storage, unregisters every receiver and drops cached views. audioService
     * stays set until onDestroy.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Not saved while the manager is busy, so this save does not run alongside its own save or
        // expansion.
        if (playlistExpandable && !Podcast38382_PlaylistManager.isSavingOrExpanding(this))
        {
            saveCurrentPlaylist();
        }

        // Earlier refresh tasks were already cancelled by startCacheRefresh, so only the newest
        // is left to cancel here.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound || audioBindPending)
        {
            // unbindService is also called when only a bind is pending, which cancels a connection
            // that has not arrived yet.
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        // The adapter stops reading cache data before the cache service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // Called while audioCacheService is still set, before the reference is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so lookups after the next start find the current views.
        trackTitleText = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred request, so a stopped activity does not
        // start it when the menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 is ignored, and the previous swatch is kept.
        if (color != -1)
        {
            toolbarSwatch = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    /**
     * The layout must provide recycler, which onCreate uses without a null check, as well as
     * contentAdLayout and the ids looked up lazily elsewhere.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }
}
