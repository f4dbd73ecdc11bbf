/*
 * Shows a list of audio episodes and drives their playback, downloads, deletion and ringtone
 * assignment through bound services. The playlist is either built straight from resource arrays
 * or, when it can be expanded, loaded from a saved JSON file or expanded by the playlist manager
 * service, which returns the result through a static current-playlist slot and a broadcast.
 * AudioService and AudioCacheService are bound in onStart and unbound in onStop, and four local
 * broadcast receivers are registered for the same span. A background CacheSyncTask checks each
 * item's cache entry against the files on storage and the player's state, then refreshes the list.
 * Toolbar, button and context menu actions become intents or calls to those services, and a track
 * info dialog fetches metadata asynchronously before it is shown.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import java.util.Map;

/**
 * Besides being the screen, the class is the adapter's episode-click and context-menu listener and
 * the click handler for the transport buttons, so PlaylistAdapter calls back into onEpisodeClick
 * and populateContextMenu here.
 */
public class Podcast_1586779476_4a4b65a158 extends AndromoActivity implements View.OnClickListener,
                                                                       PlaylistAdapter.EpisodeClickListener,
                                                                       PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one helper is shared by every instance of this screen; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone request, and it is kept apart from the request codes 1 to 3 used for the storage
     * permission.
     */
    private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 50;
    /**
     * Gates the Download and Download-and-play context menu entries. Being static, its value is
     * shared by every instance of this screen.
     */
    private static boolean downloadOptionsEnabled;

    /**
     * Preference keys written by saveScrollPosition into this activity's own preferences;
     * restoreScrollPosition reads the list index back, defaulting to 0.
     */
    private static final String POSITION_LIST_INDEX_KEY = "listIndex";
    private static final String POSITION_PLAYER_STATE_KEY = "playerState";
    private static final String POSITION_CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Saved-instance-state keys. onSaveInstanceState writes them and onCreate reads them back, so
     * renaming one on only one side silently loses that value across recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_REFRESH_STARTED = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Keys for the track info dialog's contents, saved so the dialog can be rebuilt with the same
     * text and scroll offset after recreation.
     */
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Name of the file the playlist manager loads from and saves to. The same name goes into the
     * load, save and expand intents and into the reload intent built by buildPlayIntent, so all of
     * them stay pointed at one file.
     */
    private static final String SAVE_PLAYLIST_FILE = "Podcast_1586779476_4a4b65a158" +
                                                     "_playlist.json";
    /**
     * Two cache file names. On cache connection and in onStart the default file becomes current
     * and the second one is preloaded; a LOADED broadcast for either name starts a cache sync.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast_1586779476_4a4b65a158_cache.dat";
    /**
     * Assigned as the id of every playlist this screen builds, and sent as the playlist id in play
     * intents.
     */
    private static final String PLAYLIST_ID = "Podcast_1586779476_4a4b65a158/podcast_playlist_5";
    /**
     * Class name set as itemClassName on every playlist built here.
     */
    private static final String EPISODE_ACTIVITY = "com.callara.Podcast_1586779476_4a4b65a158_Episode";

    // Context menu groups
    private static final int MENU_RINGTONE_GROUP = 1;
    /**
     * Each group id names one action. populateContextMenu puts the track position in the item id
     * and the action in the group, and onContextItemSelected switches on the group, so these
     * values must stay distinct from one another.
     */
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_STREAM_GROUP = 14;
    private static final int MENU_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_REWIND_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;

    /**
     * -1 means not yet set; onCreate replaces it with ResourceLookup.getId, and the share actions
     * pass it to ResourceLookup.getName for fallback text.
     */
    int themeColor = -1;

    /**
     * Remember which ringtone request is waiting on a permission dialog or the settings screen:
     * code 1 ringtone, 2 notification, 3 alarm, plus the track position. -1 in either means none;
     * every cancel, denial or completed path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    /**
     * Created and registered in onStart, unregistered and set back to null in onStop; null doubles
     * as the not-registered flag, which keeps onStart from registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set when the cache connection is made and cleared in onStop after the cache is saved and
     * unbound.
     */
    private AudioCacheService audioCacheService;
    /**
     * At most one sync runs at a time: every place that starts a new CacheSyncTask cancels the
     * previous one first, and onStop cancels and drops it.
     */
    private CacheSyncTask syncTask;

    /**
     * Replaced by the service's own instance when the audio service connects with the same list,
     * and by the manager's list when a load or expansion finishes.
     */
    private Playlist playlist;
    private CacheSnapshot cacheList;
    /**
     * Mirrors the text last put in the track title view, kept even when the view is missing so
     * onSaveInstanceState can save it and onCreate can restore it.
     */
    private String statusText;

    /**
     * Taken from the binder's service reference on connection; onStop unbinds but keeps this
     * reference, and only onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;

    private Toast toast = null; // for showing short messages

    private int defaultNotificationFlag = ~(1 << 29);
    private int defaultRingtoneFlag = ~(1 << 29);
    /**
     * Updated by onToolbarSwatchReady only when a real color arrives; -1 leaves the previous
     * value.
     */
    private int toolbarColor;

    /**
     * Binding means bindService has been requested and bound means the connection callback
     * arrived. onStart checks both so a second bind is not requested while the first is still in
     * flight, and onStop clears both.
     */
    private boolean audioBound = false;
    private boolean cacheBound = false;
    private boolean audioBinding = false;
    private boolean cacheBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share context actions; each handler
     * checks its flag before doing anything.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by the blink runnable each time it runs, so the time field alternates between
     * visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Whether the resource track lists can be expanded. It decides between loading or expanding
     * through the manager and building the list directly, whether onStop re-saves the list, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are available; onCreate
     * sets it false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a refresh animation that was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; it is saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is open. It is saved across recreation and makes onCreate
     * load the saved playlist with an age limit of 0.
     */
    boolean showingTrackInfo;

    /**
     * Views found lazily. trackTitleView and seekBar are dropped in onStop, and playTrack also
     * drops trackTitleView, so the next update looks them up again.
     */
    private SeekBar seekBar;
    private TextView trackTitleView; // displays the status text
    private TextView currentTimeView; // displays the current playback position
    private View trackInfoView;

    /**
     * Bound to the thread that creates the activity, which is where the lifecycle runs; metadata
     * callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * -1 means no request. Cleared once it has been acted on, either in refreshAdapter or when the
     * audio service connects.
     */
    private int autoPlayTrack = -1; // from an Intent, play this track when possible

    /**
     * Contents of the track info dialog, filled by showTrackInfo or the track info listener, read
     * by onPrepareDialog and saved by onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * URI of the last live stream whose metadata request reported an error. isNewContent compares
     * against it so the same URI is not requested again, and it is saved across recreation.
     * Declared volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * The list view and its layout manager, set up in onCreate; the layout manager also supplies
     * and restores the saved scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needsRefresh is true, otherwise null; the refresh
     * animation methods work through it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Item whose metadata is being fetched. It is saved as a parcelable, and its presence on
     * restore makes onCreate treat the instance as mid-fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Builds the dialog text for a live stream and shows it. The task and pending item are cleared
     * at once, and the view work is posted to the handler so a call from the download callback
     * still touches dialogs on the handler's thread. With title "Ep 1" and song title "Live", the
     * dialog title becomes "Ep 1", two line separators, then "Live".
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS); // note: no effect if not currently shown

                    // Compared by reference against StreamInfo.empty(), which is what
                    // onPrepareDialog passes when the URI is the one that last failed; a null info
                    // takes the same branch.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // An empty song title leaves the title as the item title alone, with no
                        // blank lines added.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title
                                                    + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status is shown as online. The listener, peak, max and
                        // bitrate lines follow, one per line, in that order.
                        trackInfoShoutcast = getString(info.status != 0 ?
                                                               R.string.metadata_status_online : R.string.metadata_status_offline)
                                                     + newLine
                                                     + getString(R.string.metadata_current_listeners,
                                                                 info.currentListeners, info.uniqueListeners)
                                                     + newLine
                                                     + getString(R.string.metadata_peak_listeners,
                                                                 info.peakListeners)
                                                     + newLine
                                                     + getString(R.string.metadata_max_listeners,
                                                            info.maxListeners)
                                                     + newLine
                                                     + getString(R.string.metadata_bitrate,
                                                                        info.bitrate);
                    }
                    else
                    {
                        // No metadata: the title alone, and an empty stream-status text, which
                        // makes onPrepareDialog hide that section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so their sections are hidden for live
                    // streams; the description comes from the playlist item, and scrolling starts
                    // at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewContent(item.uri);
                }
            }); // handler.post()
        }
    }

    /**
     * True only for a non-null URL that differs from the last failing one. With lastBadHtml "x",
     * the URL "x" gives false and onPrepareDialog shows empty metadata without starting a request;
     * a null URL also gives false.
     */
    private boolean isNewContent(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the text even when the view cannot be found, so the last status still survives
     * recreation.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Looks the time view up once and reuses it; if the layout has no such view the call does
     * nothing.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Supplies the shuffle mode given to playlists built in onCreate and expandPlaylist and
     * applied to every list the playlist manager delivers.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode; // get current state from the playlist
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode(); // get default state from AudioService
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // factory default
            }
        }
        return shuffleMode;
    }

    /**
     * First step of a ringtone request when the app may not write system settings. The code and
     * track are stored, then a dialog explains the need. OK opens the system screen for this
     * package, whose result returns to onActivityResult with SETTINGS_ACTIVITY_REQUEST_CODE and
     * continues with requestRingtonePermission using the stored pair; cancel, back or outside
     * touch clear the stored pair instead.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST_CODE);
                        break;
                    // The negative button and any other value fall through to the reset, so a
                    // dismissed dialog leaves no stale request behind.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Second step of a ringtone request: it makes sure external storage may be written before
     * setAsRingtone runs. Without the grant it shows a rationale dialog when the platform advises
     * one, or asks directly; the answer arrives in onRequestPermissionsResult under the same code
     * 1 to 3. With the grant in place it finishes synchronously and clears the stored request.
     */
    private void requestRingtonePermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored code, which equals requestCode at this point,
                                // so onRequestPermissionsResult can tell which sound type was
                                // requested.
                                ActivityCompat.requestPermissions(Podcast_1586779476_4a4b65a158.this
                                        , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  requestCode);
            }
        }
        else
        {
            // Maps the request code to a sound type. Code 2 with index 4 becomes setAsRingtone(4,
            // TYPE_NOTIFICATION); any other code does nothing.
            switch(requestCode)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Only this synchronous path clears the request here; the asynchronous paths clear it
            // in their dialog listeners or in onRequestPermissionsResult.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Before API 23 this permission is granted at install time, so true is returned; from API 23
     * on the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // API 23
        {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the device reports
     * PHONE_TYPE_NONE, which makes setAsRingtone refuse the ringtone type.
     */
    private boolean hasCellularPhone()
    {
        boolean hasPhone = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (phoneManager != null)
        {
            hasPhone = phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Only MEDIA_MOUNTED counts; every other state, including read-only mounts, gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Loads the ad into the same container that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the playlist, and a shared
     * preferences file under REPEAT_MODE as the enum name, committed synchronously. A non-empty
     * message is shown in a single reused toast, so rapid taps replace the text instead of
     * queueing several toasts. A null message, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Set in both AudioService and the playlist
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // A named preferences file rather than this activity's own getPreferences file, so the
        // stored mode sits beside other keys kept under that name.
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity",
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {

            if (message != null && message.length() > 0)
            {
                // Created once with empty text and then only re-texted.
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the audio service. If the service holds a list
     * that matches neither the screen's current list nor newList, it is left alone. If it holds an
     * older copy of newList, the current track is recovered so the marker follows the playing
     * item, and in every attached case the service's playback state is copied so the context menus
     * match the player. Then newList is attached, which also happens directly when the service
     * holds no list.
     */
    private void attachPlaylistToService(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // When the service's list matches the screen's existing playlist, index recovery
                // is skipped and only the playback state is copied.
                if (! serviceList.isSamePlaylist(playlist))
                {
                    if (! serviceList.isSamePlaylist(newList))
                    {
                        // The service is on another list; attaching newList would replace it.
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    // The service list's own index is kept only when it still points at the item
                    // the service is playing. Otherwise, for example when the service list says 3
                    // but its item 3 is not the current item and the playing item sits at 5 in
                    // newList, the search below yields 5.
                    if (currentTrack == -1
                        || ! AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            currentTrack = newList.indexOf(playingItem);
                            if (currentTrack == -1)
                            {
                                // Falls back to a URI match when no equal item is found, for
                                // instance after the item's other fields changed in the new list.
                                currentTrack = newList.indexOfUri(playingItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // Both a -1 from the searches and an out-of-range index are rejected, leaving
                    // newList's own current marker as it was.
                    if (newList.isValidIndex(currentTrack))
                    {
                        newList.setCurrentIndex(currentTrack); // sets the "current" flag
                    }
                }
                // The player state is copied so that context menus built from playlist.playbackState
                // match what the service is doing.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            // The same player type value is set by every request this screen makes to the service.
            audioService.playerType = 2;
        }
    }

    /**
     * Plays the track at a list position. The playlist's current marker moves first, the item is
     * read from the adapter, and the service is given this playlist and started with the play
     * action and track index. When the cache holds a stored position for the item's URI, the play
     * intent also carries it as the seek position, so playback resumes there; a negative position
     * means none is stored. The service is bound with the same intent if no binding exists yet.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1586779476_4a4b65a158.this, audioService.getClass());
                intent.putExtra("com.callara.extra.TRACK_INDEX", position);
                if (audioCacheService != null)
                {
                    // Only a non-negative value is passed; a rewind stores 0, which then starts
                    // the track from its beginning.
                    int seekPosition = audioCacheService.getPosition(item.uri);
                    if (seekPosition >= 0)
                    {
                        intent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(intent);

                // Forces setTrackTitle to look the view up again on its next update.
                trackTitleView = null; // force search on next update

                // Bind the service if necessary
                if (!audioBound)
                {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Final step of a ringtone request. The checks run in order: storage mounted, playlist
     * present, valid position, not a live stream, and for the ringtone type only, a device with a
     * phone. If all pass, SetRingtoneService receives the item, the playlist folder and the type;
     * each failure shows a long toast naming what went wrong.
     */
    private void setAsRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // Live streams are refused for every sound type, with a message naming the
                    // target type.
                    if (item.type.isLiveStream())
                    {
                        String target = getRingtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, target);
                        Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
        }
        else
        {
            String target = getRingtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, target);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name. Any value other than the three handled
     * types throws IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringResource;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResource);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Always yields the same key: "Podcast" lower-cased plus "_event", giving "podcast_event".
     */
    private static String buildEventKey()
    {
        String defaultActivityType = "Podcast";
        StringBuilder buff = new StringBuilder();
        buff.append(defaultActivityType.toLowerCase()).append("_").append("event");

        return buff.toString();
    }

    /**
     * Builds the share text for an item. With a title, any artist, album and formatted date go in
     * parentheses after it, then a space and the URI; "Ep 1" with album "Live" and no artist or
     * date gives "Ep 1 (Live) " plus the URI. Without a title only the URI is used, or nothing.
     * The result always passes through the listening_to format string.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                // The item title is not blank: start with that and add other values
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate)
                {
                    // Extra info to be shown
                    StringBuilder buff = new StringBuilder();
                    buff.append(title).append(" (");
                    // Artist leads when present, followed by album and date; without an artist the
                    // album leads, and the date alone fills the parentheses only when both are
                    // missing.
                    if (hasArtist)
                    {
                        buff.append(artist);
                        if (hasAlbum)
                        {
                            buff.append(", ").append(album);
                        }
                        if (hasDate)
                        {
                            // The raw date string is parsed and re-formatted as an abbreviated,
                            // locale-aware date.
                            Date d = DateParser.parse(date);
                            buff.append(", ").append(DateUtils.formatDateTime(this, d.getTime(),
                                                                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasAlbum)
                    {
                        buff.append(album);
                        if (hasDate)
                        {
                            Date d = DateParser.parse(date);
                            buff.append(", ").append(DateUtils.formatDateTime(this, d.getTime(),
                                                                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else if (hasDate)
                    {
                        Date d = DateParser.parse(date);
                        buff.append(DateUtils.formatDateTime(this, d.getTime(),
                                                             DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                    }
                    buff.append(")");
                    title = buff.toString();
                }
                // The title is non-empty here, so a space always separates it from the URI.
                if (title.length() > 0)
                    title += " ";
                s = title + item.uri;
            }
            else
            {
                // No title, start with the path
                String path = item.uri;
                if (path != null && path.length() > 0)
                    s = item.uri;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Asks the playlist manager service to load the saved list, accepting it only if it is no
     * older than the given age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers an expansion.
     */
    private void loadPlaylist(long ageLimitMillisecs)
    {
        Intent startIntent = new Intent("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.LOAD", null,
                                        Podcast_1586779476_4a4b65a158.this, Podcast_1586779476_4a4b65a158_PlaylistManager.class);
        startIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILE);
        startIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMillisecs);
        startService(startIntent);
    }

    /**
     * The manager takes the list to save from its static current-playlist slot, so that slot must
     * be set before the service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.SAVE", null,
                                   this, Podcast_1586779476_4a4b65a158_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILE);
        Podcast_1586779476_4a4b65a158_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh expansion of the resource track lists. An empty shell carrying this
     * screen's id, shuffle mode, repeat OFF and item class goes into the manager's static slot,
     * and the resource array ids go in the intent with an instruction to save afterwards. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, both of which stop the refresh animation.
     * The application context keeps the intent from holding this activity.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Podcast_1586779476_4a4b65a158_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = EPISODE_ACTIVITY;
        Podcast_1586779476_4a4b65a158_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586779476_4a4b65a158_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586779476_4a4b65a158_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586779476_4a4b65a158_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586779476_4a4b65a158_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILE);
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the animation only after the request is sent; if the menu does not exist yet, the
        // request is remembered.
        startRefreshAnimation();
    }

    /**
     * Expanding the refresh item's action view shows progress in place of the icon. Before the
     * menu is created the item is null, so the flag is set and onCreateOptionsMenu replays the
     * call.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true; // the icon is not available yet, do this later
        }
    }

    /**
     * Always clears the pending flag, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Points the list at the current playlist, creating the adapter with the cache service and row
     * layout on first use and afterwards swapping the playlist and, when bound, the cache service.
     * The saved scroll position is then restored. Finally, if the service is bound, a pending
     * auto-play is honoured: a track from the launching intent wins over the play-track-0 request.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                audioCacheService, R.layout.podcast_list_row_podcast_1586779476_4a4b65a158);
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
            boolean isCurrentList = true;
            // Even when this list is not the service's, the auto-play request is consumed, so a
            // later refresh will not start it again.
            if (autoPlayTrack >= 0)
            {
                isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list;
                // a playing service, or one paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(POSITION_LIST_INDEX_KEY, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, the playlist's playback state name and its current
     * index. When no row is completely visible, for example on an empty list, RecyclerView reports
     * NO_POSITION and 0 is stored instead.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            // Persist info about the list's top item for use on restore
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefs = preferences.edit();
                if (prefs != null)
                {
                    prefs.putInt(POSITION_LIST_INDEX_KEY, listIndex);
                    if (playlist != null)
                    {
                        prefs.putString(POSITION_PLAYER_STATE_KEY, playlist.playbackState.name());
                        prefs.putInt(POSITION_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefs.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service holds this same list;
     * prev, next and the audio service receiver use it to decide whether the service is acting for
     * this screen.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlaying = (audioService != null && playlist != null)
                                            && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Background reconciliation of each item's cache entry with reality. Downloaded files are
     * checked on storage, queued downloads are restarted, stale playing states are cleared, and,
     * when the audio service is bound, the current item's status is set to match the player. The
     * result is a Boolean telling onPostExecute whether the list needs redrawing; the loops stop
     * early once cancel is requested.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean listChanged = false;
            // Read once, as the UI thread replaces or (onStop) nulls these fields while this runs.
            final Playlist playlist = Podcast_1586779476_4a4b65a158.this.playlist;
            final AudioCacheService audioCacheService = Podcast_1586779476_4a4b65a158.this.audioCacheService;
            if (playlist != null && audioCacheService != null)
            {
                // The state of each AudioItem may have changed while we were away.
                // We need to make sure we are in sync with reality.
                boolean haveStorage = StorageUtils.isExternalStorageAvailable();
                boolean downloadsAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another list, the comparison is against
                    // AudioItem.empty(), so no item here counts as playing.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() :
                                            AudioItem.empty();

                    // For each item...
                    int len = playlist.size();
                    for (int i = 0; i < len && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playingThisItem = item.isSameAs(currentItem);

                            // Only items with a cache entry get the file checks; items without one
                            // are touched only by the playing-state fix further down.
                            if (audioCacheService.containsEntry(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // The downloaded flag is set: the file must exist and storage must
                                // be available, otherwise the flag is cleared and the row redrawn.
                                if (cacheItem.downloaded)
                                {
                                    // This is an on-device path; make sure we have storage access
                                    boolean found = false;
                                    if (haveStorage)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            found = file.exists();
                                        }
                                    }
                                    if (! found)
                                    {
                                        // Couldn't find the file or we don't have storage access: fix the item
                                        audioCacheService.setFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // This is a downloaded file. Make sure it is still there.
                                    boolean found = false;
                                    if (haveStorage)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            found = file.exists();
                                        }
                                    }
                                    if (found)
                                    {
                                        // The file exists
                                        audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        // Can't find the file; forget it was downloaded
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued remote item that is not a live stream is handed back to
                                // the cache service for download, but only while downloads are
                                // allowed.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && ! item.type.isLiveStream())
                                    {
                                        // Auto-download this item
                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                         || state == CacheItem.CacheState.STREAMING)
                                {
                                    // This item is still marked as playing or streaming but it shouldn't be
                                    // (because this isn't the current playing item)
                                    if (! isCurrentList || ! playingThisItem)
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // For the item the service is playing on this list, the cache status
                            // is forced to STREAMING, PLAYING or PAUSED to match the player, and
                            // the list is marked changed even if the status was already right.
                            if (isCurrentList && playingThisItem)
                            {
                                // Make sure the state is what it is supposed to be
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not available but we still should try to check for problems
                    int len = playlist.size();
                    // Without the audio service only the file checks run; playing states are left
                    // untouched because there is no player to compare against.
                    for (int i = 0; i < len && ! isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (audioCacheService.containsEntry(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // This is an on-device path; make sure we have storage access
                                    boolean found = false;
                                    if (haveStorage)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            found = file.exists();
                                        }
                                    }
                                    if (! found)
                                    {
                                        // Couldn't find the file or we don't have storage access: fix the item
                                        audioCacheService.setFlag(url, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // This is a downloaded file. Make sure it is still there.
                                    boolean found = false;
                                    if (haveStorage)
                                    {
                                        if (audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0)
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            found = file.exists();
                                        }
                                    }
                                    if (found)
                                    {
                                        // The file exists
                                        audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        // Can't find the file; forget it was downloaded
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null && audioCacheService == null)
            {
                // Do nothing
            }
            // Boxed to Boolean by the return, and unboxed again in onPostExecute.
            return listChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Skipped when the task was cancelled or nothing changed; otherwise the whole list is
         * redrawn, since the changed rows are not tracked.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // Always called on the UI thread
            boolean listChanged = ((Boolean) result).booleanValue();
            if (! isCancelled() && listChanged)
            {
                // At least one item changed state, refresh the screen as needed
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the cache service's local broadcasts between onStart and onStop: a status change
     * redraws the list, a deletion of one of this list's files shows a toast, a loaded cache file
     * starts a sync, and an error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent received)
        {
            String action = received.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // The list view was set in onCreate before onStart registered this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                     || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = received.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted URI belongs to this playlist.
                String uri = received.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    int position = playlist.indexOfUri(uri);
                    if (position != -1)
                    {
                        Toast.makeText(Podcast_1586779476_4a4b65a158.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                // Only the two cache files this screen uses start a sync; a loaded file of another
                // name is ignored.
                String filename = received.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null && (filename.equals(DEFAULT_CACHE_FILENAME) ||
                                         filename.equals(CACHE_FILENAME)))
                {
                    // The cache was successfully loaded. Sync up the state.
                    if (syncTask != null)
                        syncTask.cancel(true);
                    syncTask = new CacheSyncTask();
                    if (syncTask != null)
                    {
                        syncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                // Shown only when the broadcast carries a non-empty message.
                String errorMessage = received.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast_1586779476_4a4b65a158.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts, ignoring all of them when the service is not
     * on this list or is not bound. A state change redraws the list, a position change moves the
     * seek bar and time text, and an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! isPlayingPlaylist())
            {
                // We're playing something else, ignore this
            }
            else if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // Applied only while a seek bar reference is held; onStop drops it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.callara.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title through setTrackTitle, so it is also what gets
                // saved as the status text.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.callara.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the audio service once bindService connects. If the service already holds a
     * non-empty copy of this list, the screen adopts the service's instance so both work on the
     * same object; if it holds nothing, it is given this list; a different non-empty list is left
     * in place. A fresh cache sync follows, then any pending auto-play, which here starts without
     * checking the player's state.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            // Update the UI if necessary
            if (playlist != null && audioService != null)
            {
                // If the audio is already playing this list, point to it
                Playlist audioList = audioService.getPlaylist();
                if (audioList != null && audioList.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioList))
                    {
                        // From here on the screen and the service share one Playlist object, so
                        // current-index and state changes are seen by both.
                        playlist = audioList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Restarts the sync now that the playing item can be compared against the service.
                if (syncTask != null)
                    syncTask.cancel(true);
                syncTask = new CacheSyncTask();
                if (syncTask != null)
                    syncTask.execute(); // updates icons when done if necessary

                // Start the track indicated in the Intent (if any)
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show Go To Current Track now
            // that the service is known.
            supportInvalidateOptionsMenu(); // enable Goto Current Track
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioBound = false;
        }
    };

    /**
     * Receives the cache service. The default cache file becomes current and this screen's file is
     * preloaded, which later produces a LOADED broadcast and another sync. The service is marked
     * active if it is playing this list, the adapter gets the cache reference for its row icons,
     * and a sync starts at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The current file is set before the preload is asked for.
            audioCacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);

            if (audioService != null)
            {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
            }

            // Correct adapter missing reference
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);

            if (syncTask != null)
                syncTask.cancel(true);
            syncTask = new CacheSyncTask();
            if (syncTask != null)
                syncTask.execute(); // updates icons when done if necessary
        }

        // The adapter drops its cache reference so rows stop reading from a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService((CacheSnapshot) null);
        }
    };

    // Blinks the time field
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run applies the current flag and then inverts it, so successive runs alternate
            // the time field between visible and invisible.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = ! timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the player's position, and re-posts itself every 1000 ms
     * for as long as the service is playing. Once playback stops, the loop ends and must be posted
     * again to resume.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        // No position, set to zero
                        seekBar.setProgress(position);
                        // -1 means the player has no position; the text shows zero time.
                        setCurrentTime("0:00");
                    }

                    // Update the time every second while playing
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Builds an explicit play request for AudioService carrying the track index, player type,
     * playlist id, the manager's package prefix and, when non-empty, a title. It also carries a
     * PendingIntent wrapping the manager's load intent for this screen's saved playlist file,
     * which the service can send to reload the list.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1586779476_4a4b65a158_PlaylistManager.getPackagePrefix());
        if (title != null && ! title.isEmpty())
            intent.putExtra("com.callara.extra.TITLE", title);
        Intent loadIntent = Podcast_1586779476_4a4b65a158_PlaylistManager.createLoadIntent(context, SAVE_PLAYLIST_FILE);
        // A new request code from IdGenerator for each call keeps this PendingIntent from matching
        // an earlier one, since equal intents with the same request code resolve to the same
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(context,  IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent under the caller's request code; the
     * download-and-play action passes a fresh id so each download keeps its own play request.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                               Playlist playlist, int trackIndex,
                                               String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; all four receivers registered in
        // onStart go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586779476_4a4b65a158_activity_title);

        // Create the view layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list view itself, so RecyclerView can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = ResourceLookup.getId(this);
        }

        // Becomes true when a metadata fetch was in flight at save time; together with
        // showingTrackInfo it makes the saved playlist load with an age limit of 0.
        boolean hadInstance = false;
        if (savedInstanceState != null)
        {
            // Read the restored data
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingAudioItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingAudioItem != null)
            {
                hadInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // Restores the last status or error text into the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(EXTRA_REFRESH_STARTED);
            needsRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // If the Intent contains a request to auto-play start it when our AudioService
        // connection is completed.
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating the screen, for example after rotation, does
        // not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, the list source is decided here. Expandable
        // lists are loaded from the saved file, and the refresh item is kept. Fixed lists are
        // built straight from the four resource arrays and shown at once; auto-play waits for the
        // service connection if it is not bound yet.
        if (! Podcast_1586779476_4a4b65a158_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779476_4a4b65a158_track_types, R.array.Podcast_1586779476_4a4b65a158_track_files);

            if (playlistExpandable)
            {
                // Load the saved file list, accepting it if it is not more than one day old
                needsRefresh = true;
                long expandAge;
                // A restored track info dialog or pending fetch loads with an age limit of 0.
                if (showingTrackInfo || hadInstance)
                {
                    expandAge = 0;
                }
                else
                {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                    expandAge = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(expandAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                           R.array.Podcast_1586779476_4a4b65a158_track_files,
                           R.array.Podcast_1586779476_4a4b65a158_track_titles,
                           R.array.Podcast_1586779476_4a4b65a158_track_descriptions,
                           R.array.Podcast_1586779476_4a4b65a158_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = EPISODE_ACTIVITY;
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A load is already running, probably started by an earlier instance; its broadcast
            // will deliver the list. The expandable flag is recomputed only on a fresh start,
            // since a restored instance already read it back.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Podcast_1586779476_4a4b65a158_track_types,
                                                R.array.Podcast_1586779476_4a4b65a158_track_files);
                needsRefresh = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation is shown; it is deferred until
            // the menu exists.
            if (Podcast_1586779476_4a4b65a158_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Make sure the volume buttons affect the media channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display content ads on the view
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad container.
        AdLoader.loadAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display can be null, in which case the rotation stays -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Binds both services and registers the four receivers. The audio service is bound with the
     * START action and the player type, with BIND_AUTO_CREATE so it is created if needed. The
     * cache service is started before being bound, so it keeps running after onStop unbinds it. If
     * the cache is already bound, its files are reset directly instead. Receivers are created only
     * when missing.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The default play mode can change on the preferences screen, so it is re-read every time
        // the screen becomes visible.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service if it hasn't been bound yet. Use Context.BIND_AUTO_CREATE so
        // the service starts if necessary.
        if (! audioBound && ! audioBinding)
        {
            audioBinding = true;
            Intent startIntent = new Intent("com.callara.audio.action.START", null,
                                       this, AudioService.class);
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound && ! cacheBinding)
        {
            cacheBinding = true;
            Intent cacheStartIntent = new Intent("com.callara.AudioCache.action.START", null,
                                                 getApplicationContext(), AudioCacheService.class);
            // Started as well as bound: a started service keeps running after every client
            // unbinds, which is what happens in onStop.
            startService(cacheStartIntent);
            // BIND_IMPORTANT raises the cache service's priority to that of this visible client.
            bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);
        }

        // Listen for interesting cache service broadcasts
        if (cacheReceiver == null)
        {
            // Cache actions handled by AudioCacheServiceReceiver; the filter and the receiver's
            // action checks must list the same names.
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Listen for interesting audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // Audio service actions handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for SetRingtone events
        if (ringtoneReceiver == null)
        {
            // Result actions of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for Playlist Manager broadcasts
        if (playlistReceiver == null)
        {
            // Playlist manager results; PlaylistManagerReceiver acts on loaded, not loaded,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Returning from the background with an expandable list: the ad loader is reset and the
     * manager's last status decides the next step. After an expansion, the list is expanded again;
     * after a save, the saved file is reloaded if it is no more than a day old. Any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586779476_4a4b65a158_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int and is widened to long by
                // the call.
                long ageLimit = 24 * 60 * 60 * 1000; // 1 day limit
                loadPlaylist(ageLimit);
            }
        }
    }

    /**
     * Saves the scroll position and playback info before the screen can be stopped or destroyed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current scroll position and other view info
        saveScrollPosition();

        retainingInstance = false;
    }


    /**
     * Undoes onStart in a set order. The expandable list is re-saved unless the manager is still
     * busy; the sync is cancelled; the audio service is unbound; the adapter drops its cache
     * reference before the cache is saved and unbound; all receivers are unregistered; cached
     * views are dropped; and the refresh animation is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Podcast_1586779476_4a4b65a158_PlaylistManager.isSavingOrExpanding(this))
        {
            // The playlist can be expanded. Re-save it in case we downloaded more status info
            savePlaylist();
        }

        if (syncTask != null)
        {
            // cancel(true) lets the loop stop early through isCancelled; the task works on its own
            // snapshot of the playlist and cache fields, so nulling them here does not affect it
            // mid-run.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheService((CacheSnapshot) null);
        // Saved before the reference is cleared below; it is passed even when the cache never
        // connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister all our listeners
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so lookups happen against the current layout when the screen comes back.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops any metadata fetch and drops the service reference, which onStop keeps.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves everything onCreate reads back. The dialog's scroll offset is captured only while the
     * track info dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
        {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_REFRESH_STARTED, refreshAnimating);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586779476_4a4b65a158_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // The parent screen class names come from a string array resource.
        String[] names = res.getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared navigation helper whether the parent screen can be reached under the
        // "material" theme name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // This screen always uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchIndex)
    {
        // -1 means no color was found, so the previous toolbar color is kept.
        if (color != -1)
            toolbarColor = color;
    }


    //-------------------------------------------------------------- Options Menu Actions
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu. The share item is forced into the toolbar with its icon when
        // showShareAction is set, and removed otherwise. The refresh item is kept and remembered
        // only when needsRefresh is set, and a deferred refresh animation is replayed. The
        // parent's menu handling then runs on the same menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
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

        // When refresh is not needed the reference is cleared too, so the animation methods treat
        // it as absent.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handledByParent = super.onCreateOptionsMenu(inflater, menu, true);
        return handledByParent;
    }

    /**
     * Options menu dispatch. Each handled item sets processed; anything else falls through to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.refresh:

                // Update the playlist manifest
                saveScrollPosition();
                expandPlaylist();

                buildEventKey();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            // processed stays false for the shuffle items, so they fall through to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; the null message means no toast appears.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.preferences:
                final Intent settingsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(settingsIntent);
                processed = true;
                break;

            // Opens the episode screen at the current track when the service is playing this list
            // and the list has a current index; otherwise a toast says there is no current track.
            // The item counts as processed either way.
            case R.id.goto_current_track:
                // Make sure this menu item is disabled if there's no current track
                processed = true;
                boolean handled = false;
                if (playlist != null && audioService != null)
                {
                    boolean onList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (onList && currentIndex != -1)
                    {
                        Intent offListIntent = new Intent(this, Podcast_1586779476_4a4b65a158_Episode.class);
                        offListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        offListIntent.putExtra("TRACK_INDEX", currentIndex);
                        // The episode screen gets the list through the manager's static slot, as
                        // in onEpisodeClick.
                        Podcast_1586779476_4a4b65a158_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(offListIntent);
                        handled = true;
                    }
                }
                if (! handled)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // Shares what is playing. With an active track, the now-playing text goes into
            // listening_to unless it equals the no_track string, followed by a space and the item
            // URI. Without one, the playlist's current item is described. If nothing is found, the
            // app name from ResourceLookup fills the listening_to text.
            case R.id.share:
                processed = true;
                String message = "";
                String title;
                if (audioService != null && audioService.hasActiveTrack())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                        && ! title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, ResourceLookup.getName(this,
                                                                                          themeColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;


            // Stops the player whatever it is doing, even if it is on another list.
            case R.id.stop:
                // Shortcut: stop the player whatever it is doing
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                   audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            default:
                break;
        }

        boolean result = processed || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Runs whenever the menu is shown or invalidated, as after the service connects or a list
     * loads. Go To Current Track is visible only when the service is on this list and the list has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Handle "Go To Current"
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean gotoVisible = false;
            if (playlist != null && audioService != null)
            {
                boolean onList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (onList && currentIndex != -1)
                {
                    gotoVisible = true;
                }
            }
            gotoItem.setVisible(gotoVisible);
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }
    //-------------------------------------------------------------- End of Options Menu Actions

    @Override
    public void onClick(View view)
    {
        // Handles the transport buttons by view id; each action is sent to the service as an
        // intent naming one of its actions.
        if (view != null)
        {
            int id = view.getId();
            // Play gives the service this list and plays the list's current index, or 0 when there
            // is no list; the player type is repeated in the intent in case the service has to
            // restart.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE",
                                    2); // in case service must (re)start
                    startService(intent);

                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this list it receives the previous action. Otherwise only
                // the list's own current marker moves back and the rows are redrawn; nothing
                // starts playing.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Manually selected prev track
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
            }
            else if (id == R.id.next)
            {
                // The same split as previous: the service handles next when it is on this list,
                // otherwise only the marker moves, with a manual advance reason.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                                               audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Manually selected next track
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
            }
            else if (id == R.id.indicator_shuffle)
            {
                String msg;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for the new mode. Without
                // a playlist the mode counts as OFF, so the tap sets ONE_TRACK on the service
                // only.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                {
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                          getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(
                                    R.string.repeating_all_songs));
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
    }

    // Provide context menus
    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row; each entry's group is its action and its item id
        // is the row position. Remote items that are not downloaded get download, cancel, stream
        // and transport entries driven by the cache status. Local or downloaded items get play,
        // pause, stop, rewind and delete driven by the playlist's playback state. Without a bound
        // cache service only Share can appear.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null)
            {
                if (item != null && item.isRemote() && ! item.isLocalFile()
                    && ! audioCacheService.isDownloaded(item.uri))
                {
                    // Download entries need the option enabled and a status other than QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING; Download-and-play is also withheld while
                    // the item streams.
                    if (downloadOptionsEnabled)
                    {
                        String dlUrl = item.uri;
                        boolean canAutoDownload = true;
                        if (audioCacheService != null)
                        {
                            CacheItem.CacheState state = audioCacheService.getStatus(dlUrl);
                            if (state == CacheItem.CacheState.QUEUED
                                || state == CacheItem.CacheState.DOWNLOADING
                                || state == CacheItem.CacheState.DOWNLOADED
                                || state == CacheItem.CacheState.PLAYING)
                            {
                                canAutoDownload = false;
                            }
                        }
                        if (canAutoDownload)
                        {
                            // Only add the Download items if the file is not downloading,
                            // queued, already downloaded or playing.
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                            {
                                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP, position, 0,
                                         R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD_GROUP, position, 0,
                                     R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        isDownloading = state == CacheItem.CacheState.DOWNLOADING;
                    }
                    // Cancel appears only while a download is actually running.
                    if (isDownloading)
                    {
                        menu.add(MENU_CANCEL_DOWNLOAD_GROUP, position, 0,
                                 R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing; a PAUSED item, for example, gets it.
                    boolean canStream = true;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
                        if (state == CacheItem.CacheState.STREAMING
                            || state == CacheItem.CacheState.DOWNLOADING
                            || state == CacheItem.CacheState.DOWNLOADED
                            || state == CacheItem.CacheState.PLAYING)
                        {
                            canStream = false;
                        }
                    }
                    if (canStream)
                    {
                        // Allow streaming if not streaming and not downloaded
                        menu.add(MENU_STREAM_GROUP, position, 0,
                                 R.string.audio_context_menu_stream);
                    }
                    // An item counts as playing here only when the service is on this list and the
                    // item is the list's current one.
                    boolean isPlayingHere = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        isPlayingHere = playlist.isCurrentIndex(position);
                    }

                    // Options for this Play mode for non-downloaded / streamed items
                    if (isPlayingHere && audioService.isPlaying())
                    {
                        menu.add(MENU_PAUSE_GROUP, position, 0,
                             R.string.audio_context_menu_pause);
                    }
                    // Stop and rewind need this item to be playing or paused; rewind also needs a
                    // position past 0. An idle item with a stored cache position gets rewind
                    // alone.
                    if (isPlayingHere && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_STOP_GROUP, position, 0,
                             R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(MENU_REWIND_GROUP, position, 0,
                                 R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(MENU_REWIND_GROUP, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isPlayingHere = false;
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        isPlayingHere = playlist.isCurrentIndex(position);
                    }
                    // The playback state copied from the service by attachPlaylistToService, so
                    // these entries follow the player without asking it.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Add Play if not currently playing
                    if (! isPlayingHere || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(MENU_PLAY_GROUP, position, 0,
                             R.string.audio_context_menu_play);
                    }
                    // Play options if this item is playing
                    if (isPlayingHere)
                    {
                        // Pause also covers Preparing, so playback can be stopped before it
                        // begins.
                        if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(MENU_PAUSE_GROUP, position, 0,
                                     R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(MENU_STOP_GROUP, position, 0,
                                     R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                        {
                            menu.add(MENU_REWIND_GROUP, position, 0,
                                     R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getPosition(item.uri) > 0)
                    {
                        // This item is not playing but has a saved position
                        menu.add(MENU_REWIND_GROUP, position, 0,
                                 R.string.audio_context_menu_rewind);
                    }
                    // Only available if there is a downloaded version of this file to delete
                    if (item != null && audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(MENU_DELETE_GROUP, position, 0,
                                 R.string.audio_context_menu_delete);
                    }
                }
            }

            // Properties available for all tracks
            if (shareEnabled)
            {
                // Share is added for every valid row, whatever the cache state.
                menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Performs a context menu action. An item id of -1 did not come from populateContextMenu and
     * goes to the parent; the handled groups return true even when their checks skip the action,
     * and unknown groups go to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int which = item.getItemId(); // track position
        if (which == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int group = item.getGroupId();

        switch (group)
        {
        // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
        // pendingAudioItem.
        case MENU_TRACK_INFO_GROUP:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null)
                {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;

        // A ringtone request passes through up to four steps: write-settings access, storage
        // permission, the permission result, then setAsRingtone. Code 1 marks the ringtone type
        // along the whole chain.
        case MENU_RINGTONE_GROUP:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, which);
                }
                else
                {
                    requestWriteSettings(1, which);
                }
            }
            break;

        case MENU_NOTIFICATION_GROUP:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, which);
                }
                else
                {
                    requestWriteSettings(2, which);
                }
            }
            break;

        case MENU_ALARM_GROUP:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, which);
                }
                else
                {
                    requestWriteSettings(3, which);
                }
            }
            break;

        // Shares one row's description, falling back to the app name when the text is empty.
        case MENU_SHARE_GROUP:
            if (shareEnabled)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null)
                    {
                        String message = describeItem(audioItem);
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to,
                                                ResourceLookup.getName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;


        // Downloads a remote, non-live item and plays it when done. The finish action is a play
        // PendingIntent for this row under a fresh request code. The bound cache service is called
        // directly; otherwise the cache service is started with a DOWNLOAD intent carrying the
        // URI, the autoplay flag and that PendingIntent.
        case MENU_DOWNLOAD_AND_PLAY_GROUP:
            // Download the requested item and play it when done
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null && audioItem.isRemote())
                {
                    if (! audioItem.type.isLiveStream())
                    {
                        // When done with this item, send it an intent telling it to start playing
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = buildPlayPendingIntent(this, playlist, which,
                                                                              audioItem.title, requestCode);
                        if (autoplayIntent != null)
                        {
                            // Start the download. The user cancels it by doing a context menu on this item.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent dlIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                             getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(dlIntent);
                            }
                            buildEventKey();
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


        // Plain download with no play afterwards, by direct call or by DOWNLOAD intent when the
        // cache service is not bound.
        case MENU_DOWNLOAD_GROUP:
            // Download the requested item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null && audioItem.isRemote())
                {
                    if (! audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            Intent dlIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            dlIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
            }
            break;


        // Deletes the downloaded copy, by direct call or by DELETE intent; a DELETED broadcast
        // later shows the toast.
        case MENU_DELETE_GROUP:
            // Delete the corresponding downloaded file
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent delIntent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                                     getApplicationContext(), AudioCacheService.class);
                        delIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                        startService(delIntent);
                    }
                }
            }
            break;


        // Cancelling needs the bound cache service; there is no intent fallback.
        case MENU_CANCEL_DOWNLOAD_GROUP:
            // Cancel the download of the requested item
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;


        // Both entries start the track through playTrack, which resumes from the cache's stored
        // position when there is one.
        case MENU_STREAM_GROUP:
        case MENU_PLAY_GROUP:
            playTrack(which);

            buildEventKey();
            getActivityTitleForAnalytics();
            break;


        // Pause is sent only when the row is the service's current item on this list, so a stale
        // menu cannot pause another list.
        case MENU_PAUSE_GROUP:
            if (audioService != null)
            {
                boolean isPlayingHere = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    isPlayingHere = playlist.isCurrentIndex(which);
                }
                if (isPlayingHere)
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null,this, audioService.getClass());
                    startService(intent);
                }
            }
            break;


        // Same check as pause before the stop action is sent.
        case MENU_STOP_GROUP:
            if (audioService != null)
            {
                boolean isPlayingHere = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    isPlayingHere = playlist.isCurrentIndex(which);
                }
                if (isPlayingHere)
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null,this, audioService.getClass());
                    startService(intent);
                }
            }
            break;


        // Rewinds a row. For the item now playing on this list, the player seeks to 0 and the
        // cache position is reset; for any other item only the cache position is reset, so the
        // next playTrack starts it from 0. The rows are redrawn after either.
        case MENU_REWIND_GROUP:
            // This may apply whether that item is playing on not
            if (audioService != null && playlist != null)
            {
                boolean didRewind = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);

                    // If there is a downloaded version, set its state too
                    if (audioCacheService != null)
                    {
                        audioCacheService.setLevel(playlist.getUri(which), 0);
                    }
                    didRewind = true;
                }
                else if (audioCacheService != null)
                {
                    // Tell the service to rewind its version of the item
                    audioCacheService.setLevel(playlist.getUri(which), 0);
                    didRewind = true;
                }
                if (didRewind)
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
    // End of Context Menu support


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Ids for the two managed dialogs; onCreateDialog builds them and onPrepareDialog refreshes
     * them before every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Builds the managed dialogs. The track info dialog inflates a layout kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children. The progress dialog is
     * indeterminate, and cancelling it stops the running fetch. The progress dialog is always
     * removed rather than dismissed, so each fetch builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing the dialog clears the flag, so a later recreation neither
                            // reopens it nor loads the saved list with an age limit of 0.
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
                    });
            dialog = builder.create();
            break;

        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // A back press during the fetch cancels the task, forgets the pending item and removes
            // the dialog.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel the in-progress load (if any)
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Fills the track info dialog, or starts a fetch for the progress dialog. Each info section's
     * heading, divider and text are shown together when the text is non-empty and hidden together
     * otherwise, so a blank section leaves no gap.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Display the data if we have any
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                          ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistLabel != null)
                            artistLabel.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumLabel != null)
                            albumLabel.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearLabel != null)
                            yearLabel.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastLabel != null)
                            shoutcastLabel.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else
                    {
                        if (descriptionLabel != null)
                            descriptionLabel.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            // Starts the metadata fetch for the pending item. Live streams are fetched by
            // Downloader unless the URI is the one that last failed; assets go through
            // AssetInfoTask with a file descriptor; anything else goes through StreamInfoTask by
            // URI. With no pending item, the progress dialog is simply removed.
            case DIALOG_TRACK_INFO_PROGRESS:
                // Launch an asynchronous load of the metadata
                final AudioItem item = pendingAudioItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live stream: check Shoutcast metadata unless this URL is known to be bad
                        if (isNewContent(item.uri))
                        {
                            pendingAudioItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int errorCode)
                                {
                                    // Records the failing URI, so the next request for it skips
                                    // the download and shows empty metadata instead.
                                    lastBadHtml = item.uri;
                                }
                            };
                            Downloader task = new Downloader(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            // Use empty metadata
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        // Not a live stream: check ID3 metadata
                        pendingAudioItem = item;
                        // Shared by both non-live fetchers. It clears the task state at once and
                        // posts the dialog switch to the handler's thread; null tags leave the
                        // title null, which shows the no-title text.
                        TrackInfoListener listener = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo tags)
                            {
                                // Set up to display the track info if the user is still waiting
                                // for it

                                infoTask = null;
                                pendingAudioItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoAlbum = tags != null ? tags.album : null;
                                            trackInfoArtist = tags != null ? tags.artist : null;
                                            String year = tags != null ? tags.year : null;
                                            trackInfoYear = year;

                                            trackInfoTitle = tags != null ? tags.title : null;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String assetName = item.uri;
                                String folder = playlist.folder;
                                // A playlist folder is prefixed to the asset name: folder "audio"
                                // with URI "ep1.mp3" opens "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // The asset could not be opened: the fetch state is dropped and
                                // the dialog shows the title alone with no metadata.
                                e.printStackTrace();
                                infoTask = null;
                                pendingAudioItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Nothing is pending, as after a restore without a saved item, so the progress
                    // dialog is just removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onEpisodeClick(int position)
    {
        // Negative positions are ignored. The list is published through the manager's static slot,
        // and the episode screen opens after the interstitial ad step, which wraps the launch.
        if (position >= 0)
        {
            Intent intent = new Intent(this, Podcast_1586779476_4a4b65a158_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1586779476_4a4b65a158_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * Back from the write-settings screen: if access is now granted and a request is stored, the
     * chain continues with the storage permission; otherwise the stored request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case SETTINGS_ACTIVITY_REQUEST_CODE:
                // Returned from the permission settings screen, check for our grant.
                if (canWriteSettings())
                {
                    // Access was granted.
                    if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Ends the storage permission step. Codes 1, 2 and 3 map to ringtone, notification and alarm
     * and run only on a grant; an empty result array, as from an interrupted request, counts as a
     * denial. The stored request is cleared for every code, including ones passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }


    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the screen's list
     * with repeat OFF and the current shuffle mode, is offered to the service, shown, and
     * re-attached when the service was on this list. A load is also saved again, and an expansion
     * stops the refresh animation. A missing saved list starts an expansion, and an expansion
     * error stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced; a service with no list counts as being
                // on this list.
                boolean foundOurList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                                             && ! audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    foundOurList = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Podcast_1586779476_4a4b65a158_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    // The loaded list is written back to the file, so its age counts from now.
                    savePlaylist();
                    if (foundOurList)
                    {
                        // Reconnect to sync with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu(); // enable Goto Current Track
                }
            }
            else if ("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We have no list. Expand one.
                expandPlaylist();
            }
            else if ("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean foundOurList = true;
                if (audioService == null || (audioService.getPlaylist() != null
                                             && ! audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    foundOurList = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Podcast_1586779476_4a4b65a158_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    if (foundOurList)
                    {
                        // Reconnect to sync with the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // enable Goto Current Track
                }
                // Stopped even when the manager supplied no list, so the progress indicator never
                // stays on.
                stopRefreshAnimation();
            }
            else if ("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.callara.Podcast_1586779476_4a4b65a158.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    } // PlaylistManagerReceiver class

}
