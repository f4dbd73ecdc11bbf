/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, binds AudioService
 * for playback and AudioCacheService for downloads and saved positions, and turns taps, context
 * menu items and toolbar actions into service intents or direct calls. The playlist either comes
 * from the playlist manager service, which answers through local broadcasts, or is built from
 * resource arrays in onCreate. The playlist, audioService and cacheService fields are shared by
 * the two service connections, four receivers and CacheStatusTask, which re-check them for null
 * because callbacks arrive in any order. onStart binds and registers; onStop saves, unbinds and
 * unregisters. Track details load on background tasks into a managed dialog.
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

public class Podcast_1598721671_067c6ce8b0 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Read in populateContextMenu: the download entries for a remote item are offered only while
     * this is true. Being static, the value is shared by every instance of this screen.
     */
    private static boolean downloadsEnabled;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached, passing the string "material".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Last text put into the track title view by setStatusText. It is saved as "StatusText" and
     * written back to the view in onCreate, so a message shown there survives recreation.
     */
    private String statusText;
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; callers check it for
     * null because taps and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound is set when the cache connection arrives, binding as soon as bindService is called;
     * onStart tests both so it never issues a second bind while one is pending, and onStop clears
     * both when it unbinds.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Reference to the bound cache service, set in cacheServiceConnection and cleared in onStop
     * after unbinding. While it is null, the download and delete actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The one running CacheStatusTask; startCacheStatusTask cancels it before starting another,
     * and onStop cancels and clears it.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's description: reset to 0 for each new dialog,
     * captured in onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. They are filled by setTrackInfo or the
     * TrackInfoListener, saved one by one in onSaveInstanceState and read back in onCreate, so a
     * recreated dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. Non-null means a fetch is
     * pending; it is parcelled as "GettingTrackInfo" so onCreate knows the dialog flow was
     * interrupted, and it is cleared once results arrive or the fetch is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Background task of the current fetch, a Downloader, AssetInfoTask or StreamInfoTask.
     * Cancelling progress dialog 3 or destroying the screen cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the Downloader error callback and read on the main thread by isNotLastBadUrl;
     * volatile makes the write visible across threads. A URL stored here is not fetched again, and
     * its info dialog opens with empty stream info instead.
     */
    volatile String lastBadUrl;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. The
     * playlist then goes through the manager service: it is loaded or expanded on create and
     * restart, saved in onStop, and the refresh action is offered.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start index 0 once playlist and service are both present; onCreate sets it false,
     * and onServiceConnected or refreshList clear it after acting.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when the base class is asked for a retained instance and reset on every onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that startRefreshAnimation ran before the refresh menu item existed.
     * onCreateOptionsMenu replays the animation when it sees this flag, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists. When false,
     * onCreateOptionsMenu removes the item and refreshItem stays null, so the animation calls only
     * record or clear the pending flag.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It decides
     * whether onPrepareDialog fills the dialog, and in onCreate a true value makes the playlist
     * load pass a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceLookup.getId, and both share
     * actions use it to name the app when no track text exists.
     */
    int appNameResId = -1;
    /**
     * Sound type and track of a set-as-sound request that waits on a permission; -1 means none.
     * They are kept across the storage permission request, the rationale dialog and the
     * write-settings screen, and reset once the request completes or is refused.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode, read again from PodcastPreferences in each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These switches gate the ringtone, notification and alarm actions in onContextItemSelected;
     * while one is false its menu group is ignored.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled adds the share context entry and lets group 4 act; shareActionEnabled keeps the
     * toolbar share item, which onCreateOptionsMenu pins as an always-shown action.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink task applies on its next run; it is inverted after every run.
     */
    private boolean currentTimeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create
     * so recreation does not replay it; -1 means none. It wins over autoPlayFirstTrack and is
     * consumed once by whichever of onServiceConnected or refreshList first has both playlist and
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles the playlist with the service after binding. If the service already holds a
     * non-empty playlist that is the same as ours, this screen adopts the service's instance; if
     * it holds nothing, it receives ours; a different playlist in the service is left playing
     * untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder holding the service; any other binder
            // type makes this cast throw ClassCastException.
            Podcast_1598721671_067c6ce8b0.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast_1598721671_067c6ce8b0.this.audioServiceBound = true;
            Podcast_1598721671_067c6ce8b0.isPlayerBarEnabled();
            // Nothing is reconciled while the playlist has not loaded yet; PlaylistManagerReceiver
            // pushes it to the service once it arrives.
            if (Podcast_1598721671_067c6ce8b0.this.playlist != null && Podcast_1598721671_067c6ce8b0.this.audioService != null) {
                Playlist l_playlist = Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist();
                if (l_playlist != null && l_playlist.size() != 0) {
                    if (Podcast_1598721671_067c6ce8b0.this.playlist.isSamePlaylist(l_playlist)) {
                        // Taking the service's object keeps the current index and playback state
                        // identical to what is actually playing, and the adapter is pointed at the
                        // same object so the rows reflect it.
                        Podcast_1598721671_067c6ce8b0.this.playlist = l_playlist;
                        // 2 is the PLAYER_TYPE value every intent from this screen carries, so the
                        // service field and the intents agree.
                        Podcast_1598721671_067c6ce8b0.this.audioService.playerType = 2;
                        // isServiceUpdateEnabled returns true, so this marks the service active.
                        Podcast_1598721671_067c6ce8b0.this.audioService.setActive(Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled());
                        Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
                        PlaylistAdapter l_adp = (PlaylistAdapter) Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
                        if (l_adp != null) {
                            l_adp.setPlaylist(l_playlist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by ours, ready for the play
                    // intents this screen sends.
                    Podcast_1598721671_067c6ce8b0.this.audioService.setPlaylist(Podcast_1598721671_067c6ce8b0.this.playlist);
                    Podcast_1598721671_067c6ce8b0.this.audioService.playerType = 2;
                    Podcast_1598721671_067c6ce8b0.this.audioService.setActive(Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled());
                }
                Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
                // The status scan finds nothing to do until cacheService is bound as well; the
                // cache connection starts it again when that happens.
                Podcast_1598721671_067c6ce8b0.this.startCacheStatusTask();
                // Auto play runs here only if the list already exists when the service connects;
                // otherwise refreshList does it after the playlist arrives. For example an
                // AutoPlayTrack of 3 plays index 3, then both requests are cleared so neither path
                // repeats it.
                if (Podcast_1598721671_067c6ce8b0.this.autoPlayTrack >= 0) {
                    Podcast_1598721671_067c6ce8b0.this.playTrack(Podcast_1598721671_067c6ce8b0.this.autoPlayTrack);
                    Podcast_1598721671_067c6ce8b0.this.autoPlayTrack = -1;
                    Podcast_1598721671_067c6ce8b0.this.autoPlayFirstTrack = false;
                } else if (Podcast_1598721671_067c6ce8b0.this.autoPlayFirstTrack) {
                    Podcast_1598721671_067c6ce8b0.this.playTrack(0);
                    Podcast_1598721671_067c6ce8b0.this.autoPlayFirstTrack = false;
                }
            }
            // Rebuilding the options menu lets onPrepareOptionsMenu show or hide the
            // go-to-current-track item now that the service is known.
            Podcast_1598721671_067c6ce8b0.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1598721671_067c6ce8b0.this.audioServiceBound = false;
        }
    };
    /**
     * After the cache service binds, it selects and preloads the cache state files, reactivates
     * the audio service if it plays this playlist, hands the cache service to the list adapter so
     * rows show download state, and starts a status scan.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Podcast_1598721671_067c6ce8b0.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Podcast_1598721671_067c6ce8b0.this.cacheServiceBound = true;
            // The shared audio_cache.dat is made current and this screen's own cache file is
            // preloaded; a LOADED broadcast naming either file triggers another scan in
            // AudioCacheServiceReceiver.
            Podcast_1598721671_067c6ce8b0.this.cacheService.setCurrentFile("audio_cache.dat");
            Podcast_1598721671_067c6ce8b0.this.cacheService.preloadFile("Podcast_1598721671_067c6ce8b0_cache.dat");
            Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
            if (Podcast_1598721671_067c6ce8b0.this.audioService != null && Podcast_1598721671_067c6ce8b0.this.playlist != null
                    && Podcast_1598721671_067c6ce8b0.this.playlist.isSamePlaylist(Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist())) {
                Podcast_1598721671_067c6ce8b0.this.audioService.setActive(true);
            }
            // The adapter does not exist yet if the playlist has not arrived; refreshList then
            // passes the cache service when it creates the adapter.
            PlaylistAdapter l_adp = (PlaylistAdapter) Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
            if (l_adp != null) {
                l_adp.setCacheService(Podcast_1598721671_067c6ce8b0.this.cacheService);
            }
            Podcast_1598721671_067c6ce8b0.this.startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast_1598721671_067c6ce8b0.this.cacheServiceBound = false;
            // The snapshot is dropped and the adapter is given null, cast to CacheSnapshot to pick
            // that overload, so rows stop showing stale download state.
            Podcast_1598721671_067c6ce8b0.this.audioCache = null;
            Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
            PlaylistAdapter l_adp = (PlaylistAdapter) Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
            if (l_adp != null) {
                l_adp.setCacheService((CacheSnapshot) null);
            }
        }
    };
    // Toggles the current time label on and off.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTimeText has found the time view. Each run applies the
            // current flag and then inverts it, so successive runs alternate visible and
            // invisible.
            if (Podcast_1598721671_067c6ce8b0.this.currentTimeView != null) {
                if (Podcast_1598721671_067c6ce8b0.this.currentTimeVisible) {
                    Podcast_1598721671_067c6ce8b0.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Podcast_1598721671_067c6ce8b0.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Podcast_1598721671_067c6ce8b0.this.currentTimeVisible = !Podcast_1598721671_067c6ce8b0.this.currentTimeVisible;
            }
        }
    });
    /**
     * Polls the service's position into the seek bar and time label, then reposts itself every
     * 1000 ms while the service reports playing; once playback pauses or stops the chain ends and
     * has to be posted again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1598721671_067c6ce8b0.this.audioService != null) {
                if (Podcast_1598721671_067c6ce8b0.this.seekBar != null) {
                    int l_position = Podcast_1598721671_067c6ce8b0.this.audioService.getCurrentPosition();
                    // -1 means the service has no position: the label reads 0:00 and the bar gets
                    // -1, which ProgressBar clamps to its minimum.
                    if (l_position != -1) {
                        Podcast_1598721671_067c6ce8b0.this.seekBar.setProgress(l_position);
                        Podcast_1598721671_067c6ce8b0.this.setCurrentTimeText(Podcast_1598721671_067c6ce8b0.formatTime(l_position));
                    } else {
                        Podcast_1598721671_067c6ce8b0.this.seekBar.setProgress(l_position);
                        Podcast_1598721671_067c6ce8b0.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast_1598721671_067c6ce8b0.this.audioService.isPlaying()) {
                        // Posting through the seek bar keeps the next run on the main thread that
                        // owns the views.
                        Podcast_1598721671_067c6ce8b0.this.seekBar.postDelayed(Podcast_1598721671_067c6ce8b0.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Podcast_1598721671_067c6ce8b0.isPlayerBarEnabled();
            }
        }
    };

    /**
     * The requestCode keeps separate PendingIntents apart. Same-action intents that differ
     * only in extras would otherwise collapse into one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // With flag 0, a matching PendingIntent that already exists for this request code is
        // returned with its old extras; the caller in onContextItemSelected passes a fresh code
        // from IdGenerator for each request.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds the service intent that plays the given track of this playlist. It also carries a
     * PendingIntent that reloads the playlist JSON, so the service can restore the playlist if it
     * has lost it.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // Without a playlist no PLAYLIST_ID is sent, and the service gets only the index, the
            // player type and the manager prefix.
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1598721671_067c6ce8b0_PlaylistManager.getActionPrefix());
        // An empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }
        Intent l_loadIntent = Podcast_1598721671_067c6ce8b0_PlaylistManager.createLoadIntent(context, "Podcast_1598721671_067c6ce8b0_playlist.json");
        // The reload request is wrapped in its own PendingIntent with a fresh IdGenerator code, so
        // it does not merge with others made from the same manager intent.
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), l_loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share line "title (artist, album, date) uri", omitting missing parts and the
     * parentheses when none exist, then formats it into the listening_to string. For example title
     * "Ep 5", no artist, album "Talks" and a date give "Ep 5 (Talks, <short date>) <uri>". Without
     * a title only the URI is used; with neither, an empty string is formatted.
     */
    private String getShareText(AudioItem audioItem) {
        String l_text = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            String l_line = audioItem.title;
            boolean l_hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
            boolean l_hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
            boolean l_hasDate = audioItem.date != null && audioItem.date.length() > 0;
            if (l_hasArtist || l_hasAlbum || l_hasDate) {
                l_line = l_line + " (";
                if (l_hasArtist) {
                    l_line = l_line + audioItem.artist;
                    if (l_hasAlbum) {
                        l_line = l_line + ", " + audioItem.album;
                    }
                    if (l_hasDate) {
                        // Dates are parsed by DateParser and rendered as an abbreviated,
                        // locale-formatted date without the time.
                        l_line = l_line + ", " + DateUtils.formatDateTime(this, DateParser.parse(audioItem.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (l_hasAlbum) {
                    l_line = l_line + audioItem.album;
                    if (l_hasDate) {
                        l_line = l_line + ", " + DateUtils.formatDateTime(this, DateParser.parse(audioItem.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (l_hasDate) {
                    l_line = l_line + DateUtils.formatDateTime(this, DateParser.parse(audioItem.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                l_line = l_line + ")";
            }
            // l_line always starts with a non-empty title here, so this branch always adds a space
            // before the URI.
            if (l_line.length() > 0) {
                l_text = l_line + " ";
            } else {
                l_text = l_line;
            }
            l_text = l_text + audioItem.uri;
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            l_text = audioItem.uri;
        }
        return getString(R.string.listening_to, l_text);
    }

    /**
     * Completes a set-as-sound request once external storage may be written. The request is stored
     * first; without the permission it asks directly, or first shows a rationale dialog when
     * Android advises one, using the sound type 1 to 3 as request code so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // Anything but PERMISSION_GRANTED means the permission is missing. The pending fields stay
        // set so the permission callback can finish the action.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any button other than the positive one, or a cancel,
                            // drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields survive this request;
                                // onRequestPermissionsResult reads pendingTrackIndex and then
                                // clears both.
                                ActivityCompat.requestPermissions(Podcast_1598721671_067c6ce8b0.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast_1598721671_067c6ce8b0.this.pendingSoundType);
                                return;
                            default:
                                Podcast_1598721671_067c6ce8b0.this.pendingSoundType = -1;
                                Podcast_1598721671_067c6ce8b0.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1598721671_067c6ce8b0.this.pendingSoundType = -1;
                        Podcast_1598721671_067c6ce8b0.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Sound types 1 and 2 pass through unchanged, while type 3 becomes 4, the value setAsSound
        // and getSoundTypeName use for the alarm sound. Any other value sets nothing but still
        // clears the request.
        switch (soundType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file with a maximum
     * age in milliseconds, 86400000 (24 hours) in the normal case; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.action.LOAD",
                null, this, Podcast_1598721671_067c6ce8b0_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1598721671_067c6ce8b0_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from a stream info callback, which may not run on the main thread, so the dialog work
     * is posted to the handler. Task and item are cleared at once so the fetch no longer counts as
     * pending; the posted runnable swaps progress dialog 3 for info dialog 2 with fresh text and
     * scroll position 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1598721671_067c6ce8b0.this.removeDialog(3);
                    Podcast_1598721671_067c6ce8b0.this.setTrackInfo(audioItem, metadata);
                    Podcast_1598721671_067c6ce8b0.this.trackInfoScrollY = 0;
                    Podcast_1598721671_067c6ce8b0.this.showingTrackInfo = true;
                    Podcast_1598721671_067c6ce8b0.this.showDialog(2);
                    Podcast_1598721671_067c6ce8b0.this.isNotLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its enum name as
     * REPEAT_MODE in the private "com.callara.SoundBoardActivity" preferences file with a
     * synchronous commit. A non-empty message is shown in one reused Toast, so quick repeated taps
     * replace its text instead of queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences l_prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (l_prefs != null) {
            SharedPreferences.Editor l_editor = l_prefs.edit();
            if (l_editor != null) {
                l_editor.putString("REPEAT_MODE", repeatMode.name());
                l_editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields for a live stream. With stream info, a non-empty song title is
     * appended below the item title after two line separators, and the status field lists online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. With null or
     * empty info only the item title remains; artist, album and year are blanked in both cases.
     */
    private void setTrackInfo(AudioItem audioItem, StreamInfo metadata) {
        String l_status;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String l_separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + l_separator + l_separator + metadata.getSongTitle() : audioItem.title;
            l_status = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(l_separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(l_separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(l_separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(l_separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            l_status = "";
        }
        this.trackInfoShoutcast = l_status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * One listener serves both buttons, so it tells OK (BUTTON_POSITIVE) from Cancel by its which
     * argument; the separate cancel listener covers dismissal by cancelling, such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isPlayerBarEnabled() {
        return false;
    }

    /**
     * False when the given cache service is null or the name is null or empty, so callers treat the
     * file as missing.
     */
    private boolean cachedFileExists(AudioCacheService l_cacheService, String fileName) {
        return l_cacheService != null && fileName != null && fileName.length() > 0
                && new File(l_cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URI or one equal to the URL recorded after a stream failure, in which case
     * onPrepareDialog skips the network fetch.
     */
    private boolean isNotLastBadUrl(String uri) {
        return uri != null && !uri.equals(this.lastBadUrl);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Starts the write-settings step of a set-as-sound request. After storing the request, OK
     * opens the system screen that lets package com.callara modify system settings, with request
     * code 50; onActivityResult then re-checks the grant and continues with the storage permission
     * step. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callara"));
                        Podcast_1598721671_067c6ce8b0.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Podcast_1598721671_067c6ce8b0.this.pendingSoundType = -1;
                        Podcast_1598721671_067c6ce8b0.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast_1598721671_067c6ce8b0.this.pendingSoundType = -1;
                Podcast_1598721671_067c6ce8b0.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Pushes a newly loaded or expanded playlist to the service while carrying over what is
     * playing. A service holding a different playlist is left alone. For a differing copy of the
     * same playlist the current index is copied: from the service's index when that entry is its
     * current item, otherwise by finding the current item in the new list, first as an object,
     * then by URI. Example: service index -1 with its current item's URI at position 4 of the new
     * list gives index 4.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist l_servicePlaylist = this.audioService.getPlaylist();
            if (l_servicePlaylist != null) {
                if (!l_servicePlaylist.isEqualTo(this.playlist)) {
                    if (!l_servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int l_index = l_servicePlaylist.getCurrentIndex();
                    if (l_index == -1 || !AudioItem.areSame(l_servicePlaylist.getItem(l_index), this.audioService.getCurrentItem())) {
                        AudioItem l_item = this.audioService.getCurrentItem();
                        if (l_item != null) {
                            l_index = newPlaylist.indexOf(l_item);
                            if (l_index == -1) {
                                l_index = newPlaylist.indexOfUri(l_item.uri);
                            }
                        } else {
                            l_index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(l_index)) {
                        newPlaylist.setCurrentIndex(l_index);
                    }
                }
                // The playback state is copied even when the lists were already equal, so rows
                // keep showing playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for the instance state and shows it in the title view. The view is looked up
     * lazily because onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    /**
     * Starts the track at index. The item comes from the adapter, so nothing happens before the
     * adapter exists or without a bound service. The service gets this playlist, then a play
     * intent with TRACK_INDEX and, when the cache service holds a saved position of 0 or more for
     * the URI, SEEK_TO to resume there. The service is started as well as bound, so playback
     * continues after this screen unbinds.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter l_adp = (PlaylistAdapter) this.mRecyclerView.getAdapter();
        AudioItem l_item;
        if (l_adp != null) {
            l_item = l_adp.getItem(index);
        } else {
            l_item = null;
        }
        if (l_item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent l_intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            l_intent.putExtra("com.callara.extra.TRACK_INDEX", index);
            if (this.cacheService != null) {
                int l_position = this.cacheService.getPosition(l_item.uri);
                if (l_position >= 0) {
                    l_intent.putExtra("com.callara.extra.SEEK_TO", l_position);
                }
            }
            startService(l_intent);
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(l_intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream, and telephony for ringtones (type 1), toasting the first failure. Then
     * SetRingtoneService receives the item, the playlist folder and the type; its result comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem l_item;
                if (this.playlist.isValidIndex(index)) {
                    l_item = this.playlist.getItem(index);
                } else {
                    l_item = null;
                }
                if (l_item != null) {
                    if (l_item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", l_item);
                    intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isServiceUpdateEnabled() {
        return true;
    }

    /**
     * Repeat mode that PlaylistManagerReceiver applies to every loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its display string: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException, so 3, the alarm's request code, has to be
     * converted to 4 before it reaches here.
     */
    private String getSoundTypeName(int soundType) {
        int l_resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    l_resId = R.string.ringtone;
                    break;
                case 2:
                    l_resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            l_resId = R.string.alarm_sound;
        }
        return getString(l_resId);
    }

    private static boolean isLoadNotificationEnabled() {
        return false;
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Has the playlist manager rebuild the playlist from the track resource arrays. An empty shell
     * with the same id, modes and item class as onCreate's direct build is handed over through the
     * manager's static current playlist; the service expands it, saves the JSON file and answers
     * with PLAYLIST_EXPANDED, or with ERROR, whose ERROR_EXPANDING status stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1598721671_067c6ce8b0_PlaylistManager.class);
        Playlist.PlaylistBuilder l_builder = new Playlist.PlaylistBuilder(this);
        l_builder.id = "Podcast_1598721671_067c6ce8b0/podcast_playlist_30";
        l_builder.source = Playlist.PlaylistSource.MANUAL;
        l_builder.shuffleMode = getShuffleMode();
        l_builder.repeatMode = Playlist.RepeatMode.OFF;
        l_builder.itemClassName = "com.callara.Podcast_1598721671_067c6ce8b0_Episode";
        Podcast_1598721671_067c6ce8b0_PlaylistManager.setCurrentPlaylist(l_builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1598721671_067c6ce8b0_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1598721671_067c6ce8b0_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1598721671_067c6ce8b0_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1598721671_067c6ce8b0_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1598721671_067c6ce8b0_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on first use with this screen as click
     * and context menu listener, later only given the new playlist and, when bound, the cache
     * service. The saved scroll position is reapplied. A pending auto-play request then starts
     * only if the service is stopped, or paused on another playlist; a paused session of this same
     * playlist is left alone.
     */
    private void refreshList() {
        if (this.mRecyclerView == null) {
            return;
        }
        if (this.mRecyclerView.getAdapter() == null) {
            this.mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService,
                    R.layout.podcast_list_row_podcast_1598721671_067c6ce8b0));
        } else {
            PlaylistAdapter l_adp = (PlaylistAdapter) this.mRecyclerView.getAdapter();
            if (l_adp != null) {
                l_adp.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    l_adp.setCacheService(this.cacheService);
                }
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean l_isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !l_isSamePlaylist), since && binds
                // tighter than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !l_isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean l_isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !l_isSamePlaylist) {
                    playTrack(0);
                }
            }
            // The requests are consumed only when both playlist and service exist; otherwise they
            // wait for onServiceConnected.
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * Yields SEQUENTIAL as the shuffle mode for the playlists this screen builds or receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode l_shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (l_shuffleMode == null) {
            if (this.playlist != null) {
                l_shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                l_shuffleMode = this.audioService.getShuffleMode();
            } else {
                l_shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return l_shuffleMode;
    }

    /**
     * Scrolls to the row saved as "listIndex" by saveListState in this activity's own preferences,
     * or to row 0, the top, when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences l_prefs = getPreferences(Context.MODE_PRIVATE);
        if (l_prefs != null) {
            int l_index = l_prefs.getInt("listIndex", 0);
            if (this.mLayoutManager != null) {
                this.mLayoutManager.scrollToPosition(l_index);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1 (no row fully visible, for example an empty list), together with the playlist's playback
     * state name and current index. Runs on every onPause and before a manual refresh.
     */
    private void saveListState() {
        if (this.mLayoutManager != null) {
            int l_index = this.mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (l_index == -1) {
                l_index = 0;
            }
            SharedPreferences l_prefs = getPreferences(Context.MODE_PRIVATE);
            if (l_prefs != null) {
                SharedPreferences.Editor l_editor = l_prefs.edit();
                if (l_editor != null) {
                    l_editor.putInt("listIndex", l_index);
                    if (this.playlist != null) {
                        l_editor.putString("playerState", this.playlist.playbackState.name());
                        l_editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    l_editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this screen; prev, next and
     * AudioServiceReceiver use it to decide whether playback concerns this list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings has no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A new task is started each time. An earlier task is cancelled first, so only the last one
     * runs on; onStop cancels it.
     */
    private void startCacheStatusTask() {
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
        }
        this.cacheStatusTask = new CacheStatusTask();
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.execute(new Void[0]);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager l_telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is taken as "has telephony". PHONE_TYPE_NONE
        // means no telephony.
        return l_telephony == null || l_telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request,
     * which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        boolean l_pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            l_pending = false;
        } else {
            l_pending = true;
        }
        this.startProgressWhenActionReady = l_pending;
    }

    /**
     * Collapses the action view and drops any pending request, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * The playlist travels to the manager through its static current playlist, so that is set
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.action.SAVE",
                null, this, Podcast_1598721671_067c6ce8b0_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1598721671_067c6ce8b0_playlist.json");
        Podcast_1598721671_067c6ce8b0_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for index. FLAG_ACTIVITY_CLEAR_TOP reuses an episode
     * screen that is already on the stack. The playlist goes through the manager's static field,
     * and an interstitial ad may show before the launch.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        Intent l_intent = new Intent(this, Podcast_1598721671_067c6ce8b0_Episode.class);
        l_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        l_intent.putExtra("TRACK_INDEX", index);
        Podcast_1598721671_067c6ce8b0_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, l_intent));
    }

    /**
     * Builds the long-press menu for row index. Each entry uses the row index as its item id and a
     * group id that onContextItemSelected dispatches on. Without a cache service only share can
     * appear. Items that still need fetching (remote, not a local file, not downloaded) get
     * download, cancel, stream and transport entries; others get play, pause, stop, rewind and
     * delete driven by the playlist's playback state.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem l_item = this.playlist.getItem(index);
            if (l_item != null) {
                menu.setHeaderTitle(l_item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.cacheService != null) {
                // Starts true and is cleared unless the service plays this playlist and index is
                // its current track.
                boolean l_isCurrent = true;
                if (l_item != null && l_item.isRemote() && !l_item.isLocalFile() && !this.cacheService.isDownloaded(l_item.uri)) {
                    if (downloadsEnabled) {
                        String l_uri = l_item.uri;
                        CacheItem.CacheState l_state;
                        boolean l_canDownload;
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing. A STREAMING item passes, but then only plain download (group
                        // 12) is added, not download and play (group 11).
                        if (this.cacheService != null && (l_state = this.cacheService.getStatus(l_uri)) != CacheItem.CacheState.QUEUED
                                && l_state != CacheItem.CacheState.DOWNLOADING && l_state != CacheItem.CacheState.DOWNLOADED
                                && l_state != CacheItem.CacheState.PLAYING) {
                            l_canDownload = true;
                        } else {
                            l_canDownload = false;
                        }
                        if (l_canDownload) {
                            if (this.cacheService.getStatus(l_item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.cacheService != null && this.cacheService.getStatus(l_item.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState l_state;
                    boolean l_canStream;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing; NONE, QUEUED, PAUSED or STOPPED items get it.
                    if (this.cacheService != null && (l_state = this.cacheService.getStatus(l_item.uri)) != CacheItem.CacheState.STREAMING
                            && l_state != CacheItem.CacheState.DOWNLOADING && l_state != CacheItem.CacheState.DOWNLOADED
                            && l_state != CacheItem.CacheState.PLAYING) {
                        l_canStream = true;
                    } else {
                        l_canStream = false;
                    }
                    if (l_canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        l_isCurrent = false;
                    }
                    if (l_isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current track while playing or paused, with rewind once
                    // its position is above 0; for any other row rewind appears when the cache
                    // service holds a position above 0 for the URI.
                    if (l_isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getPosition(l_item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(index)) {
                        l_isCurrent = false;
                    }
                    AudioService.PlaybackState l_playbackState = this.playlist.playbackState;
                    // Play is hidden only for the current track while it is Playing. Example: a
                    // Paused current track gets play and stop but not pause, which needs Playing
                    // or Preparing.
                    if (!l_isCurrent || l_playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (l_isCurrent) {
                        if (l_playbackState == AudioService.PlaybackState.Playing || l_playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (l_playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.cacheService.getPosition(l_item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete needs a downloaded copy in the cache.
                    if (l_item != null && this.cacheService.isDownloaded(l_item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, whether or not the cache service is bound.
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1598721671_067c6ce8b0_activity_title);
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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // settings screen. The result code is ignored; canWriteSettings checks the grant directly,
        // and the request resumes only if both pending values are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    setSoundWithPermission(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service as intents, play
     * carrying the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service only while it plays this playlist; otherwise they just move the local playlist's
     * current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter l_adp = this.mRecyclerView.getAdapter();
                    if (l_adp != null) {
                        l_adp.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter l_adp2 = this.mRecyclerView.getAdapter();
                    if (l_adp2 != null) {
                        l_adp2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode l_shuffleModeInternal = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode l_shuffleModeInternal2 = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode l_PlaylistRepeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode; a missing playlist or mode counts as OFF.
                switch (l_PlaylistRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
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
     * Dispatches on group id, with the item id as playlist index: 6 track info, 1 to 3 ringtone,
     * notification and alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 14
     * and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. An item id of -1 and unknown groups go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem l_item = this.playlist.getItem(itemId);
                if (l_item != null) {
                    this.trackInfoItem = l_item;
                    // Dialog 3 shows progress; onPrepareDialog starts the fetch for trackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Setting a sound is gated by the feature switch, then by write-settings access,
                // then inside setSoundWithPermission by the storage permission.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent l_shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem l_item = this.playlist.getItem(itemId);
                        if (l_item != null) {
                            String l_text = getShareText(l_item);
                            // An empty share text falls back to listening_to with the app name.
                            String l_shareText = l_text.length() == 0
                                    ? getString(R.string.listening_to, ResourceLookup.getName(this, this.appNameResId)) : l_text;
                            l_shareIntent = new Intent(Intent.ACTION_SEND);
                            l_shareIntent.setType("text/plain");
                            l_shareIntent.putExtra(Intent.EXTRA_TEXT, l_shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (l_shareIntent != null) {
                        startActivity(l_shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem l_item = this.playlist.getItem(itemId);
                    if (l_item != null && l_item.isRemote() && !l_item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent apart from those of other
                        // tracks. The cache service fires it after the download so the track
                        // plays; when the service is not bound the same request goes out as a
                        // DOWNLOAD intent with AUTOPLAY.
                        int l_requestCode = IdGenerator.nextId();
                        PendingIntent l_playIntent = createPlayPendingIntent(this, this.playlist, itemId, l_item.title, l_requestCode);
                        if (l_playIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(l_item.uri, false, true, l_playIntent);
                            } else {
                                Intent l_downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                l_downloadIntent.putExtra("com.callara.extra.FROM_URI", l_item.uri);
                                l_downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                l_downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", l_playIntent);
                                startService(l_downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem l_item = this.playlist.getItem(itemId);
                    // Only remote, non-live items are downloaded; others are ignored.
                    if (l_item != null && l_item.isRemote() && !l_item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent l_downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            l_downloadIntent.putExtra("com.callara.extra.FROM_URI", l_item.uri);
                            l_downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(l_downloadIntent);
                        } else {
                            this.cacheService.download(l_item.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem l_item = this.playlist.getItem(itemId);
                    if (l_item != null) {
                        this.cacheService.cancelDownload(l_item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is still the service's current track of
                // this playlist, since the menu may have been built before playback moved on.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the current track seeks the service to 0 and calls the cache service's
                // setLevel with 0 for the URI; for any other track only the cache call is made,
                // which needs the cache service. The list is redrawn when either happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean l_changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setLevel(this.playlist.getUri(itemId), 0);
                        }
                        l_changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setLevel(this.playlist.getUri(itemId), 0);
                        l_changed = true;
                    }
                    if (l_changed) {
                        RecyclerView.Adapter l_adp = this.mRecyclerView.getAdapter();
                        if (l_adp != null) {
                            l_adp.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem l_item = this.playlist.getItem(itemId);
                    if (l_item != null) {
                        if (this.cacheService == null) {
                            Intent l_deleteIntent = new Intent("com.callara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            l_deleteIntent.putExtra("com.callara.extra.FROM_URI", l_item.uri);
                            startService(l_deleteIntent);
                        } else {
                            this.cacheService.deleteDownload(l_item.uri);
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
     * Sets up the list, restores dialog and menu state, then obtains the playlist. If the manager
     * is not already loading one, an expandable playlist is requested from the manager, while a
     * plain one is built from the track arrays and shown at once. If it is loading, for example
     * after recreation, the screen waits for its broadcast and resumes the refresh animation while
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1598721671_067c6ce8b0_activity_title);
        this.mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.mRecyclerView.setHasFixedSize(true);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mRecyclerView.setLayoutManager(this.mLayoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = ResourceLookup.getId(this);
        }
        boolean l_gettingTrackInfo;
        // A pending fetch, seen as a saved trackInfoItem, counts as getting track info just like
        // an open info dialog.
        if (savedInstanceState != null) {
            l_gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = l_gettingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                l_gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            l_gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh create, so the auto-play request is not repeated
        // after recreation.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        if (!Podcast_1598721671_067c6ce8b0_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1598721671_067c6ce8b0_track_types,
                    R.array.Podcast_1598721671_067c6ce8b0_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours) normally and 0 when an info dialog was
                // open or its fetch pending.
                loadPlaylist(!this.showingTrackInfo && !l_gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder l_builder = new Playlist.PlaylistBuilder(this);
                l_builder.id = "Podcast_1598721671_067c6ce8b0/podcast_playlist_30";
                Playlist.PlaylistBuilder l_resBuilder = l_builder.addTracks(this, R.array.Podcast_1598721671_067c6ce8b0_track_files,
                        R.array.Podcast_1598721671_067c6ce8b0_track_titles,
                        R.array.Podcast_1598721671_067c6ce8b0_track_descriptions,
                        R.array.Podcast_1598721671_067c6ce8b0_track_types);
                l_resBuilder.source = Playlist.PlaylistSource.MANUAL;
                l_resBuilder.shuffleMode = getShuffleMode();
                l_resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                l_resBuilder.itemClassName = "com.callara.Podcast_1598721671_067c6ce8b0_Episode";
                this.playlist = l_resBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the flags come from the saved state instead.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1598721671_067c6ce8b0_track_types, R.array.Podcast_1598721671_067c6ce8b0_track_files);
            }
            if (Podcast_1598721671_067c6ce8b0_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display l_display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (l_display != null) {
            this.displayRotation = l_display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog l_dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                l_dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK or cancel marks the dialog closed, so the saved state and onCreate's
                        // load age no longer treat it as showing.
                        Podcast_1598721671_067c6ce8b0.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1598721671_067c6ce8b0.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog l_progressDialog = new ProgressDialog(this);
                l_dialog = l_progressDialog;
                l_progressDialog.setMessage(getString(R.string.getting_track_info));
                l_progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog, when a fetch task exists, stops the fetch and
                // removes the dialog, so the next showDialog(3) creates a fresh one and
                // onPrepareDialog starts a new fetch.
                l_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast_1598721671_067c6ce8b0.this.trackInfoTask != null) {
                            Podcast_1598721671_067c6ce8b0.this.trackInfoTask.cancel(true);
                            Podcast_1598721671_067c6ce8b0.this.trackInfoTask = null;
                            Podcast_1598721671_067c6ce8b0.this.trackInfoItem = null;
                            Podcast_1598721671_067c6ce8b0.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                l_dialog = super.onCreateDialog(id);
                break;
        }
        return l_dialog;
    }

    /**
     * Inflates the options menu, pins share as an always-shown action or removes it, and keeps the
     * refresh item only when needRefreshAction holds. A refresh animation requested before this
     * point is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater l_inflater = getMenuInflater();
        l_inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem l_item = menu.findItem(R.id.share);
            if (l_item != null) {
                l_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (l_item != null) {
                    l_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    l_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(l_inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled and the references to the pending item and the service
        // are dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; anything left unhandled, including the shuffle items, falls through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // Opens the episode screen for the current index under the same condition
                // onPrepareOptionsMenu uses to show this item; otherwise a toast says there is no
                // current track.
                if (this.playlist != null && this.audioService != null) {
                    boolean l_isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int l_currentIndex = this.playlist.getCurrentIndex();
                    if (l_isPlayingCurrentPlaylist && l_currentIndex != -1) {
                        Intent l_intent = new Intent(this, Podcast_1598721671_067c6ce8b0_Episode.class);
                        l_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        l_intent.putExtra("TRACK_INDEX", l_currentIndex);
                        Podcast_1598721671_067c6ce8b0_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(l_intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    // Menu repeat choices pass a null message, so no toast is shown.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String l_text = "";
                // Share prefers what the service is playing, which may belong to another playlist:
                // its now-playing text, skipped when it equals the no_track text, followed by the
                // item URI. Otherwise the playlist's current item is described by getShareText,
                // and an empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasActiveTrack()) {
                    String l_title = this.audioService.getNowPlayingText();
                    if (l_title != null && l_title.length() > 0 && !l_title.equals(getString(R.string.no_track))) {
                        l_text = getString(R.string.listening_to, l_title);
                    }
                    AudioItem l_item = this.audioService.getCurrentItem();
                    if (l_item != null) {
                        if (l_text.length() > 0) {
                            l_text = l_text + " ";
                        }
                        l_text = l_text + l_item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    l_text = getShareText(this.playlist.getCurrentItem());
                }
                String l_shareText = l_text.length() == 0
                        ? getString(R.string.listening_to, ResourceLookup.getName(this, this.appNameResId)) : l_text;
                Intent l_shareIntent = new Intent(Intent.ACTION_SEND);
                l_shareIntent.setType("text/plain");
                l_shareIntent.putExtra(Intent.EXTRA_TEXT, l_shareText);
                startActivity(l_shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode l_shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode l_shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Every pause saves the scroll position and playback state.
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: the title, or a no-title text, then for each
     * of artist, album, year, stream status and description its heading, line and text are shown
     * when the value is non-empty and set GONE otherwise. Dialog 3 starts the fetch for
     * trackInfoItem, choosing Downloader for live streams, AssetInfoTask for bundled assets and
     * StreamInfoTask for other items.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The views are rewritten only while the dialog is marked showing; otherwise they keep
            // their earlier text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView l_titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (l_titleText != null) {
                    l_titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View l_artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View l_artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView l_artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (l_artistHeading != null) {
                        l_artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (l_artistLine != null) {
                        l_artistLine.setVisibility(View.VISIBLE);
                    }
                    if (l_artistText != null) {
                        l_artistText.setText(this.trackInfoArtist);
                        l_artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (l_artistHeading != null) {
                        l_artistHeading.setVisibility(View.GONE);
                    }
                    if (l_artistLine != null) {
                        l_artistLine.setVisibility(View.GONE);
                    }
                    if (l_artistText != null) {
                        l_artistText.setVisibility(View.GONE);
                    }
                }
                View l_albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View l_albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView l_albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (l_albumHeading != null) {
                        l_albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (l_albumLine != null) {
                        l_albumLine.setVisibility(View.VISIBLE);
                    }
                    if (l_albumText != null) {
                        l_albumText.setText(this.trackInfoAlbum);
                        l_albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (l_albumHeading != null) {
                        l_albumHeading.setVisibility(View.GONE);
                    }
                    if (l_albumLine != null) {
                        l_albumLine.setVisibility(View.GONE);
                    }
                    if (l_albumText != null) {
                        l_albumText.setVisibility(View.GONE);
                    }
                }
                View l_yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View l_yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView l_yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (l_yearHeading != null) {
                        l_yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (l_yearLine != null) {
                        l_yearLine.setVisibility(View.VISIBLE);
                    }
                    if (l_yearText != null) {
                        l_yearText.setText(this.trackInfoYear);
                        l_yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (l_yearHeading != null) {
                        l_yearHeading.setVisibility(View.GONE);
                    }
                    if (l_yearLine != null) {
                        l_yearLine.setVisibility(View.GONE);
                    }
                    if (l_yearText != null) {
                        l_yearText.setVisibility(View.GONE);
                    }
                }
                View l_shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View l_shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView l_shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (l_shoutcastHeading != null) {
                        l_shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (l_shoutcastLine != null) {
                        l_shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (l_shoutcastText != null) {
                        l_shoutcastText.setText(this.trackInfoShoutcast);
                        l_shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (l_shoutcastHeading != null) {
                        l_shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (l_shoutcastLine != null) {
                        l_shoutcastLine.setVisibility(View.GONE);
                    }
                    if (l_shoutcastText != null) {
                        l_shoutcastText.setVisibility(View.GONE);
                    }
                }
                View l_descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View l_descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView l_descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (l_descriptionHeading != null) {
                        l_descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (l_descriptionLine != null) {
                        l_descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (l_descriptionText != null) {
                        l_descriptionText.setText(this.trackInfoDescription);
                        l_descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView l_scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (l_scrollView != null) {
                            // Restores the scroll position saved with the instance state.
                            l_scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    l_scrollView.scrollTo(0, Podcast_1598721671_067c6ce8b0.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (l_descriptionHeading != null) {
                        l_descriptionHeading.setVisibility(View.GONE);
                    }
                    if (l_descriptionLine != null) {
                        l_descriptionLine.setVisibility(View.GONE);
                    }
                    if (l_descriptionText != null) {
                        l_descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem l_item = this.trackInfoItem;
            if (l_item != null) {
                if (l_item.type.isLiveStream()) {
                    // A live stream URL that failed before is not fetched again; the dialog opens
                    // at once with empty stream info. Example: a first try fails with code -3,
                    // lastBadUrl becomes that URL, and the next request goes straight to
                    // showTrackInfo.
                    if (isNotLastBadUrl(l_item.uri)) {
                        this.trackInfoItem = l_item;
                        Downloader.DownloadListener l_streamListener = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                Podcast_1598721671_067c6ce8b0.this.showTrackInfo(l_item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Only codes -1 and -3 record the url as the last bad one.
                                if (errorCode == -1 || errorCode == -3) {
                                    Podcast_1598721671_067c6ce8b0.this.lastBadUrl = url;
                                }
                            }
                        };
                        Downloader l_streamTask = new Downloader(l_streamListener);
                        this.trackInfoTask = l_streamTask;
                        l_streamTask.execute(new String[]{l_item.uri});
                        return;
                    }
                    showTrackInfo(l_item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = l_item;
                TrackInfoListener l_listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // No tags (null) leave the fields empty.
                        final String title = trackInfo != null ? trackInfo.title : null;
                        final String album = trackInfo != null ? trackInfo.album : "";
                        final String artist = trackInfo != null ? trackInfo.artist : "";
                        final String year = trackInfo != null ? trackInfo.year : "";
                        // Clearing task and item right away means onSaveInstanceState no longer
                        // saves this fetch as pending.
                        Podcast_1598721671_067c6ce8b0.this.trackInfoTask = null;
                        Podcast_1598721671_067c6ce8b0.this.trackInfoItem = null;
                        if (Podcast_1598721671_067c6ce8b0.this.handler != null) {
                            Podcast_1598721671_067c6ce8b0.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1598721671_067c6ce8b0.this.removeDialog(3);
                                    // A missing or empty tag title falls back to the playlist
                                    // item's own title.
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoTitle = title != null && title.length() > 0 ? title : l_item.title;
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoAlbum = album;
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoArtist = artist;
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoYear = year;
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoShoutcast = "";
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoDescription = l_item.description;
                                    Podcast_1598721671_067c6ce8b0.this.trackInfoScrollY = 0;
                                    Podcast_1598721671_067c6ce8b0.this.showingTrackInfo = true;
                                    Podcast_1598721671_067c6ce8b0.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (l_item.isAsset()) {
                    AssetInfoTask l_assetTask = new AssetInfoTask(l_listener);
                    this.trackInfoTask = l_assetTask;
                    try {
                        String l_uri = l_item.uri;
                        String l_folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set: folder "audio"
                        // and URI "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder opens the
                        // URI as it is.
                        String l_path = l_folder != null && !"".equals(l_folder) ? l_folder + "/" + l_uri : l_uri;
                        l_assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(l_path)});
                        return;
                    } catch (IOException e) {
                        // openFd throws when the asset is missing or stored compressed. The
                        // pending state is cleared and the progress dialog removed on the main
                        // thread, so it does not stay up with nothing left to close it.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast_1598721671_067c6ce8b0.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask l_remoteTask = new StreamInfoTask(l_listener);
                this.trackInfoTask = l_remoteTask;
                l_remoteTask.execute(new String[]{l_item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast_1598721671_067c6ce8b0.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The go-to-current-track item is visible only while the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goto_current_track = menu.findItem(R.id.goto_current_track);
        if (goto_current_track != null) {
            boolean l_hasCurrentTrack = false;
            if (this.playlist != null && this.audioService != null) {
                boolean l_isPlayingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int l_currentIndex = this.playlist.getCurrentIndex();
                if (l_isPlayingCurrentPlaylist && l_currentIndex != -1) {
                    l_hasCurrentTrack = true;
                }
            }
            goto_current_track.setVisible(l_hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type 1 to 3 passed by setSoundWithPermission; a grant sets
     * that sound for pendingTrackIndex, with 3 mapped to alarm type 4. The pending request is
     * cleared whatever the result, including for codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists the ad state is reset and the manager status decides the
        // reload: EXPANDED repeats the expansion, SAVED reloads the JSON file with a 24-hour
        // maximum age, and other states keep the current list.
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus l_status = Podcast_1598721671_067c6ce8b0_PlaylistManager.getStatus(this);
            if (l_status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (l_status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured from the dialog only
     * while it is showing; otherwise no offset is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View l_scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (l_scrollView != null) {
                this.trackInfoScrollY = l_scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START action, starts and binds the cache service, and
     * registers four local receivers for cache, playback, ringtone and playlist manager
     * broadcasts. Each step is skipped when already done, and onStop undoes them, so they pair one
     * to one across start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent l_intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            l_intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(l_intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it outlives this binding and can
            // finish downloads after onStop.
            startService(intent);
            // BIND_IMPORTANT asks Android to treat the cache service as important as this client
            // while the binding lasts.
            bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.setCurrentFile("audio_cache.dat");
            this.cacheService.preloadFile("Podcast_1598721671_067c6ce8b0_cache.dat");
        }
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it within this process arrive.
        if (this.cacheServiceReceiver == null) {
            IntentFilter l_filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            l_filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            l_filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            l_filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            l_filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            l_filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            l_filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            l_filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.cacheServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheServiceReceiver, l_filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter l_filter2 = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            l_filter2.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            l_filter2.addAction("com.callara.broadcast.POSITION_CHANGED");
            l_filter2.addAction("com.callara.broadcast.TRACK_CHANGED");
            l_filter2.addAction("com.callara.broadcast.ERROR");
            l_filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, l_filter2);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter l_filter3 = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            l_filter3.addAction("com.callara.SetRingtoneService.ERROR");
            l_filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, l_filter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter l_filter4 = new IntentFilter("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            l_filter4.addAction("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            l_filter4.addAction("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            l_filter4.addAction("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            l_filter4.addAction("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.ERROR");
            l_filter4.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, l_filter4);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the scan,
     * unbinds the audio service, detaches the cache service from the adapter before saving the
     * cache and unbinding, unregisters the receivers and drops view references. Detaching first
     * means the adapter no longer reads from a service this screen has released.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Podcast_1598721671_067c6ce8b0_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        PlaylistAdapter l_adp = (PlaylistAdapter) this.mRecyclerView.getAdapter();
        if (l_adp != null) {
            l_adp.setCacheService((CacheSnapshot) null);
        }
        // The cache is saved while the service reference is still held; the field is nulled only
        // after unbinding below.
        AudioCacheService.saveCache(this, this.cacheService);
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }
        if (this.cacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping the animation also clears any pending request, so the next start begins with it
        // off.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRes, int toolbarRes) {
        // -1 means no swatch was found, and the last value is kept.
        if (swatchRes != -1) {
            this.toolbarSwatch = swatchRes;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String l_action = intent.getAction();
            if (!"com.callara.SetRingtoneService.RINGTONE_SET".equals(l_action)) {
                "com.callara.SetRingtoneService.ERROR".equals(l_action);
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's playlist with
     * the default repeat and shuffle modes, carry playback over through syncServicePlaylist,
     * redraw the list and rebuild the menu; LOADED also saves the list again. NOT_LOADED falls
     * back to expanding from resources, and ERROR with status ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean l_updateService = true;
            if ("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and holds no playlist or the same
                // one; by precedence this reads service == null || (has playlist && different). A
                // service playing another playlist is therefore left alone.
                if (Podcast_1598721671_067c6ce8b0.this.audioService == null || Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist() != null
                        && !Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist().isSamePlaylist(Podcast_1598721671_067c6ce8b0.this.playlist)) {
                    l_updateService = false;
                }
                Playlist.RepeatMode l_repeatMode = Podcast_1598721671_067c6ce8b0.getDefaultRepeatMode();
                Playlist.ShuffleMode l_shuffleMode = Podcast_1598721671_067c6ce8b0.this.getShuffleMode();
                Playlist l_loadedPlaylist = Podcast_1598721671_067c6ce8b0_PlaylistManager.getCurrentPlaylist();
                if (l_loadedPlaylist != null) {
                    Podcast_1598721671_067c6ce8b0.this.playlist = l_loadedPlaylist;
                    Podcast_1598721671_067c6ce8b0.this.playlist.repeatMode = l_repeatMode;
                    Podcast_1598721671_067c6ce8b0.this.playlist.shuffleMode = l_shuffleMode;
                    Podcast_1598721671_067c6ce8b0.this.syncServicePlaylist(Podcast_1598721671_067c6ce8b0.this.playlist);
                    Podcast_1598721671_067c6ce8b0.this.refreshList();
                    Podcast_1598721671_067c6ce8b0.this.savePlaylist();
                    // audioService is non-null here, since l_updateService stays true only when
                    // the check above found a service.
                    if (l_updateService) {
                        Podcast_1598721671_067c6ce8b0.this.audioService.setPlaylist(Podcast_1598721671_067c6ce8b0.this.playlist);
                        Podcast_1598721671_067c6ce8b0.this.audioService.playerType = 2;
                    }
                    Podcast_1598721671_067c6ce8b0.isLoadNotificationEnabled();
                    Podcast_1598721671_067c6ce8b0.isPlayerBarEnabled();
                    Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
                    Podcast_1598721671_067c6ce8b0.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1598721671_067c6ce8b0.this.expandPlaylist();
                return;
            }
            if ("com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast_1598721671_067c6ce8b0.this.audioService == null || Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist() != null
                        && !Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist().isSamePlaylist(Podcast_1598721671_067c6ce8b0.this.playlist)) {
                    l_updateService = false;
                }
                Playlist.RepeatMode l_repeatMode = Podcast_1598721671_067c6ce8b0.getDefaultRepeatMode();
                Playlist.ShuffleMode l_shuffleMode = Podcast_1598721671_067c6ce8b0.this.getShuffleMode();
                Playlist l_expandedPlaylist = Podcast_1598721671_067c6ce8b0_PlaylistManager.getCurrentPlaylist();
                if (l_expandedPlaylist != null) {
                    Podcast_1598721671_067c6ce8b0.this.playlist = l_expandedPlaylist;
                    Podcast_1598721671_067c6ce8b0.this.playlist.repeatMode = l_repeatMode;
                    Podcast_1598721671_067c6ce8b0.this.playlist.shuffleMode = l_shuffleMode;
                    Podcast_1598721671_067c6ce8b0.this.syncServicePlaylist(Podcast_1598721671_067c6ce8b0.this.playlist);
                    Podcast_1598721671_067c6ce8b0.this.refreshList();
                    if (l_updateService) {
                        Podcast_1598721671_067c6ce8b0.this.audioService.setPlaylist(Podcast_1598721671_067c6ce8b0.this.playlist);
                        Podcast_1598721671_067c6ce8b0.this.audioService.playerType = 2;
                    }
                    Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
                    Podcast_1598721671_067c6ce8b0.this.supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager had no playlist to hand over.
                Podcast_1598721671_067c6ce8b0.this.stopRefreshAnimation();
                return;
            }
            if (!"com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.callara.Podcast_1598721671_067c6ce8b0.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
                // one of its constants; a missing extra skips the check.
                String l_statusStr = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (l_statusStr != null) {
                    PlaylistStatus l_status = PlaylistStatus.valueOf(l_statusStr);
                    switch (l_status) {
                        case ERROR_EXPANDING:
                            Podcast_1598721671_067c6ce8b0.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors cache service events into the list: status changes redraw it, a deleted file
     * belonging to this playlist is announced in a toast, a LOADED event for one of this screen's
     * cache files restarts the status scan and redraws, and an ERROR shows its message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Podcast_1598721671_067c6ce8b0.isServiceUpdateEnabled();
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter l_adp = Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
                if (l_adp != null) {
                    l_adp.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                    String l_uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                    if (l_uri != null && l_uri.length() > 0 && Podcast_1598721671_067c6ce8b0.this.playlist != null
                            && Podcast_1598721671_067c6ce8b0.this.playlist.indexOfUri(l_uri) != -1) {
                        Toast.makeText(Podcast_1598721671_067c6ce8b0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                    String l_fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                    if (l_fileName != null && (l_fileName.equals("audio_cache.dat")
                            || l_fileName.equals("Podcast_1598721671_067c6ce8b0_cache.dat"))) {
                        Podcast_1598721671_067c6ce8b0.this.startCacheStatusTask();
                        RecyclerView.Adapter l_adp = Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
                        if (l_adp != null) {
                            l_adp.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.callara.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                    String l_error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (l_error != null && l_error.length() > 0) {
                        Toast.makeText(Podcast_1598721671_067c6ce8b0.this, l_error, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String l_uri = intent.getStringExtra("com.callara.extra.FROM_URI");
            if (l_uri != null && l_uri.length() > 0 && Podcast_1598721671_067c6ce8b0.this.playlist != null) {
                Podcast_1598721671_067c6ce8b0.this.playlist.indexOfUri(l_uri);
            }
        }
    }

    /**
     * Receives playback broadcasts, all ignored unless the service plays this playlist. State
     * changes redraw the list, position changes move the seek bar and time label when the bar
     * exists, and errors put their message into the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast_1598721671_067c6ce8b0.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter l_adp = Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
                if (l_adp != null) {
                    l_adp.notifyDataSetChanged();
                }
                return;
            }
            if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1598721671_067c6ce8b0.this.seekBar != null) {
                    int l_position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    Podcast_1598721671_067c6ce8b0.this.seekBar.setProgress(l_position);
                    Podcast_1598721671_067c6ce8b0.this.setCurrentTimeText(Podcast_1598721671_067c6ce8b0.formatTime(l_position));
                    return;
                }
                Podcast_1598721671_067c6ce8b0.isPlayerBarEnabled();
                return;
            }
            if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Podcast_1598721671_067c6ce8b0.isNowPlayingTextEnabled();
                return;
            }
            if (!"com.callara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.callara.broadcast.ERROR".equals(action)) {
                String l_error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (l_error != null) {
                    Podcast_1598721671_067c6ce8b0.this.setStatusText(l_error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on storage and the player state.
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once, so the loop works on the same playlist and cache service
            // even if the activity replaces them meanwhile.
            Playlist l_playlist = Podcast_1598721671_067c6ce8b0.this.playlist;
            AudioCacheService l_cacheService = Podcast_1598721671_067c6ce8b0.this.cacheService;
            boolean l_changed = false;
            if (l_playlist != null && l_cacheService != null) {
                // Readable storage decides whether downloaded files still count; download
                // permission decides whether queued items start.
                boolean l_storageReadable = StorageUtils.isExternalStorageAvailable();
                boolean l_storageWritable = StorageUtils.isDownloadAllowed();
                if (Podcast_1598721671_067c6ce8b0.this.audioService != null) {
                    boolean l_isThisPlaylist = l_playlist.isSamePlaylist(Podcast_1598721671_067c6ce8b0.this.audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty() and l_isThisPlaylist is false, so the current-track update
                    // below is skipped for every row.
                    AudioItem l_currentItem = l_isThisPlaylist ? Podcast_1598721671_067c6ce8b0.this.audioService.getCurrentItem() : AudioItem.empty();
                    int l_size = l_playlist.size();
                    l_changed = false;
                    // The loop stops early once the task is cancelled; l_changed records whether
                    // any cache entry changed, so onPostExecute redraws only then.
                    for (int i = 0; i < l_size && !isCancelled(); i++) {
                        AudioItem l_item = l_playlist.getItem(i);
                        if (l_item != null) {
                            String l_uri = l_item.uri;
                            boolean l_isCurrent = l_item.isSameAs(l_currentItem);
                            if (l_cacheService.containsEntry(l_uri)) {
                                CacheItem l_cacheItem = l_cacheService.getItem(l_uri);
                                // A downloaded flag without a readable file is cleared; a
                                // DOWNLOADED state without the flag gets the flag if the file
                                // exists and otherwise falls back to NONE.
                                if (l_cacheItem.downloaded) {
                                    if (!(l_storageReadable && Podcast_1598721671_067c6ce8b0.this.cachedFileExists(l_cacheService, l_cacheItem.fileName))) {
                                        l_cacheService.setFlag(l_uri, false);
                                        l_changed = true;
                                    }
                                } else if (l_cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (l_storageReadable && Podcast_1598721671_067c6ce8b0.this.cachedFileExists(l_cacheService, l_cacheItem.fileName)) {
                                        l_cacheService.setFlag(l_uri, true);
                                    } else {
                                        l_cacheService.setStatus(l_uri, CacheItem.CacheState.NONE);
                                    }
                                    l_changed = true;
                                }
                                CacheItem.CacheState l_state = l_cacheItem.state;
                                // Queued items start downloading when downloads are allowed, for
                                // remote non-live items only. A PLAYING or STREAMING mark on any
                                // item that is not the service's current track of this playlist
                                // becomes STOPPED.
                                if (l_storageWritable && l_state == CacheItem.CacheState.QUEUED) {
                                    if (l_item.isRemote() && !l_item.type.isLiveStream()) {
                                        l_cacheService.download(l_item.uri, false);
                                    }
                                } else if ((l_state == CacheItem.CacheState.PLAYING || l_state == CacheItem.CacheState.STREAMING) && (!l_isThisPlaylist || !l_isCurrent)) {
                                    l_cacheService.setStatus(l_uri, CacheItem.CacheState.STOPPED);
                                    l_changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it keeps its
                            // mark.
                            if (l_isThisPlaylist && l_isCurrent) {
                                AudioCacheService l_service;
                                CacheItem.CacheState l_newState;
                                if (Podcast_1598721671_067c6ce8b0.this.audioService.isPlaying()) {
                                    if (Podcast_1598721671_067c6ce8b0.this.audioService.isStreaming()) {
                                        l_service = l_cacheService;
                                        l_newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        l_service = l_cacheService;
                                        l_newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Podcast_1598721671_067c6ce8b0.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    l_service = l_cacheService;
                                    l_newState = CacheItem.CacheState.PAUSED;
                                }
                                l_service.setStatus(l_uri, l_newState);
                                l_changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags and DOWNLOADED states
                    // are reconciled; play marks are left as they are.
                    int l_size = l_playlist.size();
                    l_changed = false;
                    for (int i = 0; i < l_size && !isCancelled(); i++) {
                        AudioItem l_item = l_playlist.getItem(i);
                        if (l_item != null) {
                            String l_uri = l_item.uri;
                            if (l_cacheService.containsEntry(l_uri)) {
                                CacheItem l_cacheItem = l_cacheService.getItem(l_uri);
                                if (l_cacheItem.downloaded) {
                                    if (l_storageReadable && Podcast_1598721671_067c6ce8b0.this.cachedFileExists(l_cacheService, l_cacheItem.fileName)) {
                                        continue;
                                    }
                                    l_cacheService.setFlag(l_uri, false);
                                } else {
                                    if (l_cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (l_storageReadable && Podcast_1598721671_067c6ce8b0.this.cachedFileExists(l_cacheService, l_cacheItem.fileName)) {
                                        l_cacheService.setFlag(l_uri, true);
                                    } else {
                                        l_cacheService.setStatus(l_uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                l_changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1598721671_067c6ce8b0.this.playlist != null) {
                AudioCacheService l_service = Podcast_1598721671_067c6ce8b0.this.cacheService;
            }
            return l_changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns l_changed boxed as a Boolean.
            Boolean l_changed = (Boolean) result;
            if (!isCancelled() && l_changed && Podcast_1598721671_067c6ce8b0.this.mRecyclerView != null) {
                RecyclerView.Adapter l_adp = Podcast_1598721671_067c6ce8b0.this.mRecyclerView.getAdapter();
                if (l_adp != null) {
                    l_adp.notifyDataSetChanged();
                }
            }
        }
    }
}
