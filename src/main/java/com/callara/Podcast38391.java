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
 * Activity for one podcast playlist. It handles row taps, row context menus, the transport buttons
 * and the options menu, and it turns each action into either a direct call on a bound service or
 * an explicit intent sent to that service.
 */
public class Podcast38391
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    // Theme index
    int themeIndex = -1;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Whether the download options are offered in the context menu
    private static boolean downloadMenuEnabled;

    /**
     * One Toast is reused for repeat-mode messages. Quick taps therefore replace the text on
     * screen instead of queueing a new toast each time. It is created lazily in setRepeatMode.
     */
    private Toast toast = null;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so they only get broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Request codes for checking permissions
    private static final int REQUEST_AUDIO_SETRINGTONE_PERMISSION = 1;
    /**
     * The permission request codes also act as the pending request code, and
     * setSoundWithPermission maps them to ringtone type 1, 2 or 4.
     */
    private static final int REQUEST_AUDIO_SETNOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_AUDIO_SETALARM_PERMISSION = 3;
    /**
     * Activity-result code for the system write-settings screen. It is kept apart from the
     * permission codes 1 to 3 so that onActivityResult can tell that screen's return by this value
     * alone.
     */
    private static final int REQUEST_AUDIO_WRITE_SETTINGS_PERMISSION = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track details are fetched; onPrepareDialog starts the actual
     * fetch each time it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    /**
     * Group ids pick the action in onContextItemSelected, while the item id of every entry carries
     * the track index. The values must stay distinct from each other.
     */
    private static final int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_STREAM = 14;
    private static final int CONTEXT_GROUP_PLAY = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_SEEK_TO_STOP = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOADED = 19;

    // When requesting permission, this will hold the request code
    private int pendingRequestCode = -1;
    /**
     * Paired with pendingRequestCode. Both are -1 when no ringtone, notification or alarm request
     * is pending. They are set before any permission or settings dialog and reset on every
     * outcome: deny, cancel, grant or an unknown code.
     */
    private int pendingTrackIndex = -1;

    /**
     * Found in onCreate. Many methods call recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having already run.
     */
    protected RecyclerView recyclerView;
    // Layout manager for use with RecyclerView
    protected LinearLayoutManager layoutManager;
    // Menu item for showing "refresh" action button
    private MenuItem refreshMenuItem;
    // Set when the refresh progress should start once the refresh menu item is available
    private boolean refreshSpinning;
    // True when the refresh action is available
    private boolean refreshNeeded;
    // True if playlist JSON is supported
    private boolean playlistExpandable;
    // True if the activity should play the first track once the playlist is available
    private boolean playFirstOnLoad;

    /**
     * True while the track-info dialog should be on screen. It is saved in the instance state, and
     * when it is restored true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are written by fillTrackInfo or by the metadata listener and read by
     * onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is saved as a parcelable, so after recreation the
     * progress dialog restarts the fetch for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once a result has been shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose info download reported an error; isNewBadHtml uses it so
     * the same stream is not downloaded again. The field is volatile, so a write from one thread
     * is seen by the others.
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTime and toggled by the blink timer.
     */
    private TextView currentTimeView;

    /**
     * Inflated by onCreateDialog for the info dialog. onPrepareDialog fills its child views, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState, applied by a posted scrollTo, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;

    // View showing the status text
    private TextView titleView;
    // Status text shown in the title view
    private String statusText;

    /**
     * Set true just before the framework asks for a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retainingInstance;

    // Color of toolbar
    private int toolbarColor;

    // Selected player type
    private PlayerType playerType = PlayerType.STREAM;

    private int defaultMaskX = -536870913;
    private int defaultMaskY = -536870913;

    // Set when AudioService has been bound
    private boolean audioBound = false;
    // Set when binding to AudioService was requested
    private boolean audioBindRequested = false;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart checks for
     * null so it never registers the same receiver twice, and onStop sets the field back to null
     * after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Set when AudioCacheService has been bound
    private boolean cacheBound;
    // Set when binding to AudioCacheService was requested
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Whether a track can be set as ringtone, notification sound or alarm sound
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Whether the share option is shown in the context menu
    private boolean shareEnabled = true;
    // Whether the share action is shown in the options menu
    private boolean showShareAction = true;

    // Reference to the bound audio service
    private AudioService audioService;
    // Reference to service for caching
    private AudioCacheService cacheService;
    // Set when playlist is loaded
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    // Task refreshing the cache status of the playlist items
    private CacheRefreshTask cacheTask;

    // Used to "blink" the current time text
    private boolean blinkVisible = false;

    // Handler for posting UI updates
    private final Handler handler = new Handler();

    // Display rotation when the activity was created
    private int displayRotation = -1;

    // Controls what track to play when activity starts (-1 = none)
    private int autoPlayTrack = -1;

    private boolean retainedDummy;

    // Connection to AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on connect. If the service already holds a non-empty playlist with the same
        // identity as ours, this activity adopts the service's object. If the service holds
        // nothing or an empty list, ours is handed to it. If it holds a different non-empty
        // playlist, that one is left alone. Then a cache refresh starts and any requested autoplay
        // is carried out once.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            isSeekBarEnabled();

            // The playlist can still be null here while the playlist manager loads it. In that
            // case refreshAdapter carries out the autoplay request once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means both sides share one Playlist
                        // object, so index and state changes made by the service show up in this
                        // list's rows.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();
                startCacheRefresh();

                // An explicit AutoPlayTrack request beats playFirstOnLoad, and both are cleared so
                // playback starts only once. For example, an intent extra of 3 plays index 3, and
                // playFirstOnLoad is dropped.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }

            // Rebuilds the options menu so "go to current track" is evaluated again now that the
            // service reference is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference itself is kept.
            audioBound = false;
        }
    };

    // Connection to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the service is told which cache files to use, the audio service is marked
        // active when it is already playing this playlist, the adapter gets the cache service to
        // show per-row state, and a refresh pass starts.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // These two file names are the same ones checked by the LOADED branch of
            // AudioCacheServiceReceiver, so a change here must also be made there.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38391_cache.dat");

            isCacheEnabled();

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The snapshot is dropped together with the binding, and the adapter is detached so
            // rows stop reading cache state from a gone service.
            cacheBound = false;
            cacheSnapshot = null;

            isCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast picks the setCacheService overload that takes a CacheSnapshot.
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run applies the current blinkVisible value and then flips it, so runs alternate
        // between hidden and shown. Because the flag starts false, the first run hides the time
        // text.
        @Override
        public final void run() {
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

    // Updates the seek bar position while playing
    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position on the seek bar and in the time text. It reposts itself
        // every 1000 ms only while the service reports playing, so a pause or stop ends the cycle.
        // It returns early whenever a seek bar exists.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the time text shows
                    // "0:00" instead of a formatted value.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }

                isSeekBarEnabled();
            }
        }
    };

    /**
     * Wraps the play intent in a PendingIntent aimed at the service. With flags 0, an existing
     * PendingIntent with the same request code and an equal intent is returned with its old
     * extras, so callers pass a fresh id from IdGenerator.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        PendingIntent pendingIntent;
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Builds an explicit PLAY intent for AudioService. It carries the track index, player type 2,
     * the playlist id when there is one, the manager prefix, and a non-empty title if given. It
     * also carries a PendingIntent that starts the playlist manager with a load request for the
     * playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        String playerName = "com.callara.audio.action.PLAY";

        Intent intent = new Intent(playerName, null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38391_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent playlistIntent = Podcast38391_PlaylistManager.createLoadIntent(context, "Podcast38391_playlist.json");
        // A new request code for every call keeps this PendingIntent from being matched to an
        // earlier one with stale extras.
        int playlistRequestCode = IdGenerator.nextId();
        PendingIntent playlistPending = PendingIntent.getService(context, playlistRequestCode, playlistIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", playlistPending);

        return intent;
    }

    /**
     * Builds share text of the form "title (artist, album, date) uri" inside the listening_to
     * string. For example, title "Ep 1", artist "Ann", no album and a parseable date give "Ep 1
     * (Ann, <short date>) <uri>". With no title only the URI is used; with a null item the inner
     * text is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;

                // The parentheses are added only when at least one of artist, album or date is
                // present, and ", " appears only between parts that are present.
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }

                        if (haveDate) {
                            Date dateValue = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveDate) {
                            Date dateValue = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, dateValue.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveDate) {
                        Date dateValue = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, dateValue.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is known to be non-empty in this branch, so a single space always
                // separates the description from the URI.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text, even an empty one, is always passed through the listening_to format string
        // before it is returned.
        text = getString(R.string.listening_to, text);

        return text;
    }

    // Open the episode screen for the tapped track
    @Override
    public final void onEpisodeClick(int position) {
        // A negative position does not point at a row, so the tap is ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38391_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The playlist is published through the manager's static current-playlist slot alongside
        // the TRACK_INDEX extra; it is not put in the intent itself.
        Podcast38391_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen is opened through the ad loader with an ActivityLauncher, so the
        // start can come after an interstitial ad.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // Set up context menu for an item
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        // Without a playlist or with an invalid index, the menu stays empty, share included. With
        // no cache service bound, only share is offered. Otherwise a remote item that is not yet
        // downloaded gets download, stream and transport entries based on its cache state, and
        // every other item gets play, transport and delete entries based on the playlist's
        // playback state.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isSelected = true;

                if (item != null && item.isRemote() && !item.isLocalFile()
                    && !cacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        String url = item.uri;
                        CacheItem.CacheState state;
                        // The download entries are offered only when the cache status is none of
                        // QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. "Download and play" is also
                        // hidden while the item is STREAMING.
                        boolean enabled = cacheService != null
                            && (state = cacheService.getStatus(url)) != CacheItem.CacheState.QUEUED
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING;

                        if (enabled) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_GROUP_PLAY_AND_DOWNLOAD, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(CONTEXT_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String url = item.uri;
                    // Cancel appears only while this item's download is running.
                    if (cacheService != null && cacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUrl = item.uri;
                    CacheItem.CacheState streamState;
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded or playing.
                    boolean enabled = cacheService != null
                        && (streamState = cacheService.getStatus(streamUrl)) != CacheItem.CacheState.STREAMING
                        && streamState != CacheItem.CacheState.DOWNLOADING
                        && streamState != CacheItem.CacheState.DOWNLOADED
                        && streamState != CacheItem.CacheState.PLAYING;

                    if (enabled) {
                        menu.add(CONTEXT_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // isSelected stays true only when the service holds this same playlist and
                    // this row is its current index. That also proves audioService is non-null in
                    // the isSelected checks that follow.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(trackIndex)) {
                        isSelected = false;
                    }
                    if (isSelected && audioService.isPlaying()) {
                        menu.add(CONTEXT_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // The current row gets stop while playing or paused, and rewind when the
                    // service position is above 0. Any other row gets rewind only when the cache
                    // holds a saved position above 0 for its URI.
                    if (isSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_GROUP_SEEK_TO_STOP, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_SEEK_TO_STOP, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(trackIndex)) {
                        isSelected = false;
                    }
                    // This branch reads the playlist's own playbackState instead of asking the
                    // service. Play is offered unless this row is current and Playing, pause is
                    // offered when it is Playing or Preparing, and stop is offered unless it is
                    // Stopped.
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isSelected || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isSelected) {
                        if (playbackState == AudioService.PlaybackState.Playing
                        || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CONTEXT_GROUP_SEEK_TO_STOP, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(CONTEXT_GROUP_SEEK_TO_STOP, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items the cache reports as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(CONTEXT_GROUP_DELETE_DOWNLOADED, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service or on the item's state.
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The request code and track are stored before anything else, because the permission dialog
     * and the system prompt both finish in other callbacks. If storage permission is already
     * granted, the sound is set at once. Otherwise the outcome arrives in
     * onRequestPermissionsResult under this request code.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after an earlier denial, so the user is shown the reason
            // before being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission using the stored pendingRequestCode, so that
                        // field must still hold the code when the button is tapped. Cancel and any
                        // other button clear both pending values.
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast38391.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(rationale, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Maps the request code to the sound type passed on: 1 for ringtone, 2 for
            // notification and 4 for alarm, the same values getRingtoneTypeName accepts. Any other
            // code does nothing.
            switch (requestCode) {
            case REQUEST_AUDIO_SETRINGTONE_PERMISSION:
                startSetRingtoneService(position, 1);
                break;

            case REQUEST_AUDIO_SETNOTIFICATION_PERMISSION:
                startSetRingtoneService(position, 2);
                break;

            case REQUEST_AUDIO_SETALARM_PERMISSION:
                startSetRingtoneService(position, 4);
                break;

            default:
                break;
            }

            // The synchronous path ends here, so nothing stays pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the playlist JSON if it is no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the NOT_LOADED
     * case falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.callara.Podcast38391.PlaylistManager.action.LOAD", null, this,
            Podcast38391_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38391_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The pending fields are cleared right away, and the dialog work is posted to the main-thread
     * handler so this method can be called from a download listener. The posted code swaps the
     * progress dialog for the info dialog, starting at scroll offset 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Fill the track info fields from the item and the optional stream info
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // With real stream info, the title gets the song title added after a blank line, and the
        // status text lists online or offline, current and unique listeners, peak, maximum and
        // bitrate, one per line. Without it, the item title is used alone and the status text is
        // empty. Artist, album and year are always cleared, so those sections stay hidden.
        String shoutcast;

        // Compared by reference with StreamInfo.empty(), the value passed in when a stream's info
        // download is skipped.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // For example, title "Radio" and song title "Song A" give "Radio", a blank line, then
            // "Song A". An empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            shoutcast = getString(info.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves both OK and Cancel and tells them apart by its button
     * argument; back or a tap outside the dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    // Whether the cached file for the path exists
    private boolean isCachedFilePresent(AudioCacheService service, String path) {
        // A null or empty path returns false without touching the file system; otherwise the
        // service resolves the path and the file's existence decides.
        return service != null && path != null && path.length() > 0
            && new File(service.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL except the one remembered in lastBadHtml. Only the most recent
     * failing URL is remembered.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = url != null;

        if (isNew) {
            // Skip the URL that last returned bad HTML
            if (url.equals(lastBadHtml)) {
                isNew = false;
            }
        }

        return isNew;
    }

    /**
     * OK opens the system screen that grants permission to modify settings, and its return arrives
     * in onActivityResult under code 50. The pending values are left set so the flow can resume
     * there; Cancel or dismiss clears them.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String rationale = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // This package URI must name the app's own package for the settings screen to
                    // open on this app.
                    intent.setData(Uri.parse("package:com.callara"));
                    startActivityForResult(intent, REQUEST_AUDIO_WRITE_SETTINGS_PERMISSION);
                    break;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(rationale, onClickListener, onCancelListener);
    }

    /**
     * Applies the mode to the service and to the playlist, then stores its enum name under
     * REPEAT_MODE in a shared preferences file. A message is shown only when it is non-empty, so
     * menu choices that pass null change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the state of the repeat button
        SharedPreferences sharedPrefs = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk synchronously on the calling thread.
                sharedPrefsEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {

            // Display a toast message with the change in status
            if (toast == null) {
                // Created once with empty text; after that only setText and show are used.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Set the progress display
    private void setCurrentTime(String text) {
        // The view is looked up on first use and after playTrack or onStop clear it; if the layout
        // has no such view, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setStatusText(String message) {
        // The text is kept even when no view exists, so onSaveInstanceState can store it and
        // onCreate can show it again.
        this.statusText = message;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(message);
        }
    }

    private static boolean isNowPlayingTextShown() {
        return false;
    }

    private boolean isLoadedPlaylistPlaying() {
        // True only when the service is bound and holds a playlist with the same identity as ours.
        // It gates AudioServiceReceiver and the prev and next buttons.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the current track and playback
     * state. If the service's playlist is neither equal to ours nor the same playlist as the
     * source, the method returns and the service is untouched. Otherwise the source gets the
     * service's current index, remapped to the item actually playing. For example, if the playing
     * item was at index 2 and is now at index 4 in the source, the source's current index becomes
     * 4.
     */
    private void applyServicePlaylist(Playlist source) {
        if (audioService != null && source != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(source)) {
                        return;
                    }

                    // The index from the service's list is trusted only if the item stored there
                    // is the one the service reports as current. Otherwise the item is found in
                    // the source, first by item and then by its URI.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = source.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = source.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An unresolved index of -1 leaves the source's own current index as it is.
                    if (source.isValidIndex(trackIndex)) {
                        source.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when that
                // playlist equals ours and no remapping was needed.
                source.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(source);
            audioService.playerType = 2;
        }
    }

    // Start playing a track
    private void playTrack(int index) {
        // The current index moves first, so the selection changes even without a service. Playback
        // needs both a row item from the adapter and a bound service. The play intent carries a
        // SEEK_TO value from the cache, so playback resumes at the saved position, and the service
        // is bound again if the binding was lost.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.callara.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                int position = cacheService.getPosition(item.uri);
                // Only a saved position of 0 or more is sent. For example, a stored 120000 becomes
                // SEEK_TO 120000, which the service receives in its own units.
                if (position >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Cleared so the next setStatusText looks the view up again.
            titleView = null;

            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid item, not a live
     * stream, and for a ringtone a phone radio. Each failure shows its own toast. On success the
     * item, the playlist's audio folder and the type go to SetRingtoneService, which answers with
     * a RINGTONE_SET or ERROR broadcast.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode RepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Every caller in this activity passes 1, 2 or 4; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resID;

        switch (type) {
        case 1:
            resID = R.string.ringtone;
            break;

        case 2:
            resID = R.string.notification_sound;
            break;

        case 4:
            resID = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resID);
    }

    private static boolean isPlaylistLoadedNoticeShown() {
        return false;
    }

    /**
     * Produces "podcast_event": "Podcast" is lowercased and then "_event" is appended.
     */
    private static String getEventName() {
        String eventName;
        eventName = "Podcast";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    /**
     * Publishes a playlist shell (id, source, modes, item class) through the manager's static
     * slot. It then asks the manager to expand it from the four resource arrays and save the
     * result to the JSON file. The result arrives as PLAYLIST_EXPANDED, which stops the refresh
     * spinner started here; ERROR_EXPANDING stops it too.
     */
    private void expandPlaylist() {
        Context context = getApplicationContext();
        Intent intent = new Intent("com.callara.Podcast38391.PlaylistManager.action.EXPAND", null, context,
            Podcast38391_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id string as the playlist onCreate builds, so playlists from both paths carry the
        // same id.
        builder.id = "Podcast38391/podcast_playlist_53";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38391_Episode";

        Podcast38391_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38391_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38391_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast38391_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast38391_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38391_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and only swaps in the playlist and cache service
     * afterwards, then scrolls back to the saved row. An autoplay request starts playback only if
     * the service is stopped, or paused on a different playlist, and it is dropped either way. For
     * example, AutoPlayTrack 2 while the service is paused on this playlist plays nothing, and the
     * request is cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                R.layout.podcast_list_row_podcast38391));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelected)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                // With no autoplay request and no first-track request, nothing else is done.
                if (!playFirstOnLoad) {
                    return;
                }
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSelected)) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            // Retrieve the shuffle mode of the playlist or the service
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
        // Reads the saved top row from this activity's private preferences and defaults to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCacheSnapshotCleared() {
        cacheSnapshot = null;
    }

    private void saveListPosition() {
        // Stores the first fully visible row, using 0 when none is fully visible, together with
        // the playback state name and the current track index when a playlist exists.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    private boolean canWriteSettings() {
        // Before API 23 (M) the write-settings permission is not checked at run time, so true is
        // returned; from M on, the system decides.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void startCacheRefresh() {
        // Each call starts a new refresh task; onStop cancels the one held in cacheTask.
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager is treated as having a radio, so only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // The expanded action view serves as the spinner. If the menu item does not exist yet,
        // refreshSpinning records the request, and onCreateOptionsMenu starts the spinner once the
        // item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a spinner is not started later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    private void savePlaylist() {
        // The manager saves whatever is in its static slot, so the current playlist is put there
        // before the SAVE request is sent.
        Intent intent = new Intent("com.callara.Podcast38391.PlaylistManager.action.SAVE", null, this,
            Podcast38391_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38391_playlist.json");

        Podcast38391_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38391_activity_title);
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
        // Reachability is decided by the shared helper for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_AUDIO_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings()) {
                // A -1 in either field means the flow was cancelled while the settings screen was
                // open.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Handles the transport bar. Play hands our playlist to the service and plays its current
        // index, or index 0 without a playlist. Prev and next go to the service only when it plays
        // this playlist; otherwise they just move the playlist's own index and redraw the rows.
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop current playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isLoadedPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isLoadedPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, so each tap moves to the next.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Without a playlist the cycle starts at OFF, so the first tap selects ONE_TRACK,
                // and the new mode is then kept only by the service and the preferences.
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
    public boolean onContextItemSelected(MenuItem item) {
        // populateContextMenu adds every entry with the track index as its item id, so the id is
        // the row, and the group decides the action. A handled group returns true even when its
        // guards skip the action.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            String action;
            int groupId = item.getGroupId();

            switch (groupId) {
            case CONTEXT_GROUP_SET_RINGTONE:
                // Setting a sound has two gates: first the write-settings permission through the
                // system screen, then storage permission, and only then the service call.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_AUDIO_SETRINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_AUDIO_SETRINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_AUDIO_SETNOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_AUDIO_SETNOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_AUDIO_SETALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_AUDIO_SETALARM_PERMISSION, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String text = describeTrack(shareItem);
                            // An empty description falls back to the listening_to text built with
                            // the name looked up for themeIndex.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ResourceLookup.getName(this, themeIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        // Only the item is stored here; showDialog calls onPrepareDialog every
                        // time, and that is where the fetch for this item starts.
                        pendingTrackItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    // Only remote items that are not live streams can be downloaded.
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, trackIndex,
                            downloadItem.title, requestCode);

                        if (pendingIntent != null) {
                            // A bound service is called directly. Otherwise an explicit DOWNLOAD
                            // intent carries the same URI and autoplay PendingIntent to the cache
                            // service.
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();

                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_STREAM:
            case CONTEXT_GROUP_PLAY:
                // Stream and play share one path, playTrack, which resumes from any saved cache
                // position.
                playTrack(trackIndex);

                getEventName();

                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when this row is the service's current item on this
                // playlist; otherwise the menu choice does nothing.
                if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    action = audioService.getPauseAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    action = audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_GROUP_SEEK_TO_STOP:
                // For the playing row, the service seeks to 0 and the saved cache position is
                // zeroed. For any other row, only the saved position is zeroed, so playTrack later
                // starts that item from the beginning. The rows are redrawn only when something
                // was reset.
                if (audioService != null && playlist != null) {
                    boolean didRewind = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(trackIndex), 0);
                        }
                        didRewind = true;
                    }
                    else if (cacheService != null) {
                        // Set the stored seek position for the indicated item to be 0
                        cacheService.setLevel(playlist.getUri(trackIndex), 0);
                        didRewind = true;
                    }

                    if (didRewind) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE_DOWNLOADED:
                // A bound cache service deletes directly; otherwise an explicit DELETE intent is
                // sent to start the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores the dialog and refresh state, reads any autoplay request, and
        // then either starts a manager load or builds the playlist at once. The playlist is built
        // at once only when it cannot be expanded and the manager is idle. Service binding waits
        // for onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38391_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this);
        }

        boolean pendingGetTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was in progress, and it forces a fresh
            // playlist load below.
            pendingGetTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine whether we have specific track to play at start of activity
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not trigger autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // If the manager is already loading or expanding, for example after a rotation, no second
        // request is sent, and the result arrives through the receiver registered in onStart.
        if (!Podcast38391_PlaylistManager.isLoadingOrExpanding(this)) {
            // Attempt to load the playlist from JSON file
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38391_track_types, R.array.Podcast38391_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours. The maximum age is 0 when the info dialog is showing or
                // its fetch is pending, so the file is always reloaded in that case.
                long maxAgeMillis = showingTrackInfo || pendingGetTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays.
                // Any autoplay waits for onServiceConnected, because the audio service is not
                // bound yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast38391/podcast_playlist_53";
                builder = builder.addTracks(this, R.array.Podcast38391_track_files,
                    R.array.Podcast38391_track_titles,
                    R.array.Podcast38391_track_descriptions,
                    R.array.Podcast38391_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast38391_Episode";

                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38391_track_types, R.array.Podcast38391_track_files);
                // On recreation these values come from the saved bundle instead.
                refreshNeeded = playlistExpandable;
            }

            if (Podcast38391_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // This will set the system volume control to the media stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id until removeDialog, so content that changes per
        // showing is set in onPrepareDialog. Closing the info dialog with OK or cancel clears
        // showingTrackInfo. Cancelling the progress dialog cancels the running fetch and removes
        // the dialog, so the next showing creates it again.
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface d) {
                    // If no task has started yet, cancelling only dismisses the dialog.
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is kept as an always-visible action when enabled and removed otherwise. The
        // refresh item exists only when refreshNeeded is set, which happens for expandable
        // playlists, and a spinner requested earlier starts now that the item exists.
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same container that onCreate used.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch here keeps its listener from opening dialogs on a destroyed
        // activity.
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
        // Any intent is collected inside the switch and started once after it. A choice left
        // unhandled falls through to super.
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            // The episode screen opens only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            if (playlist != null && audioService != null) {
                boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isSelected && trackIndex != -1) {
                    intent = new Intent(this, Podcast38391_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);
                    Podcast38391_PlaylistManager.setCurrentPlaylist(playlist);

                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.stop:
            // Stop current playback
            if (audioService != null) {
                Intent stopAudioIntent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(stopAudioIntent);
            }
            break;

        case R.id.refresh:
            // Refresh playlist
            saveListPosition();
            // The scroll position is saved first, because the expanded playlist replaces the
            // adapter's contents.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.share:
            String text = "";

            // Share prefers what the service is playing: the listening_to text with its
            // now-playing title, then a space and the item URI. A title equal to the no_track
            // string is left out. Without an active track, the playlist's current item is
            // described instead, and the theme name is used as a last resort.
            if (audioService != null && audioService.hasActiveTrack()) {
                // Share the current track
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceLookup.getName(this, themeIndex));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);

            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }

        // Menu choices set the mode without a toast because they pass null as the message.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
            break;

        default:
            handled = false;
            break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        // handled short-circuits, so super is asked only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider line and text when the value is non-empty, and sets all three to GONE otherwise.
        // An empty title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        int lineVisible = View.VISIBLE;
                        lineView.setVisibility(lineVisible);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Delay until TextView height has been computed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Applies the offset saved for this showing; a new result
                                    // resets it to 0 before the dialog is shown.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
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

        case DIALOG_GETTING_TRACK_INFO: {
            // The fetch starts each time the progress dialog is prepared, including after
            // recreation with a restored pending item. Live streams skip the download when their
            // URL last failed, and show empty stream info. Asset items read metadata from the
            // packaged file. Any other item is fetched from its URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        // Show the stream info once it has been fetched
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Remembering the failing URL makes the next request for the same
                                // stream skip the download.
                                lastBadHtml = url;
                            }
                        };

                        Downloader downloader = new Downloader(listener);
                        pendingTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Get metadata from the track and display it in the dialog
                    pendingTrackItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A null result falls back to the item title and empty artist, album
                            // and year.
                            trackInfoTitle = info != null ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            pendingTask = null;
                            pendingTrackItem = null;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            String filename = item.uri;

                            String audioFolder = playlist != null ? playlist.folder : null;
                            // For example, folder "audio" and file "ep1.mp3" give "audio/ep1.mp3";
                            // a null or empty folder leaves just "ep1.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder)
                                ? audioFolder + "/" + filename : filename;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the dialog still appears with what
                            // the item itself provides.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // "Go to current track" is visible only when the service plays this playlist and it has a
        // current index.
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enabled = false;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                enabled = playlist.isSamePlaylist(servicePlaylist);
                int trackIndex = playlist.getCurrentIndex();
                enabled = enabled && trackIndex != -1;
            }

            gotoCurrentTrackItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_AUDIO_SETRINGTONE_PERMISSION: {
            // An empty result array, which Android gives when the request is interrupted, is
            // treated as a denial.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingTrackIndex, 1);
            }
            break;
        }

        case REQUEST_AUDIO_SETNOTIFICATION_PERMISSION: {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingTrackIndex, 2);
            }
            break;
        }

        case REQUEST_AUDIO_SETALARM_PERMISSION: {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtoneService(pendingTrackIndex, 4);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending values are cleared after every result, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides the next step. EXPANDED
        // runs the expansion again, SAVED reloads with a one-day maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38391_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        // Marks that the activity is being recreated, for example after a rotation; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here must match those read in onCreate. The scroll offset is captured only
        // while the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    public void onStart() {
        // The audio service is only bound, with START, while the cache service is both started and
        // bound. If the cache service is already bound, its cache files are set again. Each
        // receiver is registered once.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // audioBindRequested stops a second bind while the first connection is still pending.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to AudioCacheService (if not already running or bound)
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(),
                AudioCacheService.class);
            startService(intent);
            // The two flags are separate bits, so adding them equals OR-ing them.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_ADJUST_WITH_ACTIVITY);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38391_cache.dat");
        }

        // Set up broadcast receivers
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38391.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. Then it
        // cancels the refresh task, unbinds both services, unregisters every receiver, and drops
        // the view references. Afterwards no service reference or receiver is live until the next
        // onStart.
        super.onStop();

        if (playlistExpandable && !Podcast38391_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        // Runs before cacheService is set to null below, so the bound service's state can be
        // saved.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int fontColor) {
        // A value of -1 means no color, and the previous toolbar color is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate's findViewById calls rely on.
        setContentView(R.layout.audio_main);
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
     * LOADED and EXPANDED both adopt the manager's current playlist, reset repeat to OFF and
     * reapply the shuffle mode, sync it with the service and rebuild the adapter; only LOADED
     * saves it again. NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it checks whether the service has no
                // playlist or holds the one shown until now.
                boolean autoPlay = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field; the qualified Podcast38391.this.playlist refers to
                // the activity's field.
                Playlist playlist = Podcast38391_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast38391.this.playlist = playlist;
                    Podcast38391.this.playlist.repeatMode = repeatMode;
                    Podcast38391.this.playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(Podcast38391.this.playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(Podcast38391.this.playlist);
                        audioService.playerType = 2;
                    }

                    isPlaylistLoadedNoticeShown();
                    isSeekBarEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = RepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast38391_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Podcast38391.this.playlist = playlist;
                    Podcast38391.this.playlist.repeatMode = repeatMode;
                    Podcast38391.this.playlist.shuffleMode = shuffleMode;

                    applyServicePlaylist(Podcast38391.this.playlist);
                    refreshAdapter();

                    if (autoPlay) {
                        audioService.setPlaylist(Podcast38391.this.playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            } else if ("com.callara.Podcast38391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38391.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a constant
                    // of PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Class for receiving broadcasts from the audio caching service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws all rows. DELETED shows a toast only when the URI belongs to this
         * playlist. LOADED for either of the two cache files starts a refresh pass and a redraw.
         * ERROR shows any non-empty message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();

            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast38391.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.callara.extra.FILENAME");

                if (filePath != null) {
                    // These names match the ones set on the cache service at connect and in
                    // onStart.
                    if (filePath.equals("audio_cache.dat") || filePath.equals("Podcast38391_cache.dat")) {
                        // Refresh cache status for things that are being played, downloaded, etc
                        startCacheRefresh();

                        // Refresh visual display of current status for all items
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
                // Error status
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38391.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Class for receiving broadcasts from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arrive for whatever the service plays; this activity only reacts while
            // the service plays its own playlist.
            String action = intent.getAction();

            // Ignore the broadcast if the service is not playing this playlist
            if (!isLoadedPlaylistPlaying()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time in the seekbar progress indicator
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                } else {
                    isSeekBarEnabled();
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextShown();
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.callara.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors are shown in the title view, and statusText keeps them through a
                    // restart of the activity.
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over every playlist item. It brings cache entries into line with the files
     * on disk and, when the audio service is bound, with what it is playing. It returns whether
     * anything changed, and onPostExecute redraws the rows only in that case. The loop checks
     * isCancelled before each item, so onStop's cancel ends a pass early.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Local copies so that onStop clearing the field, or a playlist replaced on the UI
            // thread, cannot affect a running pass
            final AudioCacheService cacheService = Podcast38391.this.cacheService;
            final Playlist playlist = Podcast38391.this.playlist;

            // Bring the cache status of the playlist items up to date
            if (playlist != null && cacheService != null) {
                // Without external storage, every cached file counts as missing, so downloaded
                // flags are cleared.
                boolean keepExisting = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    int index = 0;
                    while (index < count && !isCancelled()) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);

                            if (cacheService.containsEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                // Two repairs: a downloaded flag whose file is gone is cleared,
                                // and an entry in state DOWNLOADED without the flag gets the flag
                                // if its file exists or is reset to NONE if not.
                                if (cacheItem.downloaded) {
                                    // Get rid of the flag if the file is no longer present.
                                    if (!(keepExisting && isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set the flag if the file is still present
                                    if (keepExisting && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued remote non-live items begin downloading when downloads
                                // are allowed. A stale PLAYING or STREAMING state on a row that is
                                // not the service's current item becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSameTrack) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row takes its state from the service:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. For
                            // example, if the service is paused on row 3, row 3 becomes PAUSED.
                            // Any other service state leaves the row as it was.
                            if (isSamePlaylist && isSameTrack) {
                                // What the audio service is currently doing
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
                else {
                    // Not yet bound to the audio service
                    int count = playlist.size();

                    int index = 0;
                    while (index < count && !isCancelled()) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.containsEntry(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    // Get rid of the flag if the file is no longer present.
                                    if (!(keepExisting && isCachedFilePresent(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Set the flag if the file is still present
                                    if (keepExisting && isCachedFilePresent(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(url, true);
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                        index++;
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            // The task returns a Boolean, which is unboxed for the test below; the rows are
            // redrawn only if the task was not cancelled and something changed.
            Boolean changed = (Boolean) arg;

            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
