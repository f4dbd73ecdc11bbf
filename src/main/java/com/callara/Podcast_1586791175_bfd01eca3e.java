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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;
import com.callara.Playlist.AdvanceReason;
import com.callara.Playlist.PlaylistBuilder;
import com.callara.Playlist.PlaylistSource;
import com.callara.Playlist.RepeatMode;
import com.callara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as the click listener for the player buttons and as PlaylistAdapter's episode-click and
 * context-menu callback, so the adapter's rows route their taps back into this activity.
 */
public class Podcast_1586791175_bfd01eca3e extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Gates the download and download-and-play entries in populateContextMenu; it is static and
     * starts at Java's default of false.
     */
    private static boolean downloadEnabled;

    /**
     * Set from the binder in playerConnection and null until that service connects; most methods
     * check it for null before they touch the player, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Set from the binder in cacheConnection; onStop sets it back to null after unbinding, so code
     * running between onStop and the next connection must expect null.
     */
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows; it is replaced by the manager's playlist on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, and by the service's own instance in playerConnection when both share an
     * id.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * cacheServiceBinding is set just before bindService and cacheServiceBound once connected;
     * onStop clears both, and onStart checks both so it never binds twice while a bind is still
     * pending.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;

    private CacheSnapshot cacheSnapshot;

    /**
     * Last text shown in the title view; it is saved in instance state and shown again through
     * setTrackTitle when the activity is recreated.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Kept from onToolbarSwatchReady; a reported color of -1 leaves the earlier value in place.
     */
    private int toolbarColor;
    /**
     * The most recent cache sync pass, kept so onStop can cancel it.
     */
    private CacheSyncTask syncTask;

    private View trackInfoView;
    /**
     * -1 means not yet looked up; onCreate fills it through ResourceLookup.getId, and both share
     * actions pass it to ResourceLookup.getName for the fallback text.
     */
    int themeColor = -1;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live view and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track info strings below are filled by showTrackInfo or by the TrackInfoListener in
     * onPrepareDialog, read by onPrepareDialog case 2, and saved across recreation so an open
     * dialog comes back with the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched; non-null means a fetch is pending, and it is saved as
     * a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running details fetch, kept so cancelling the progress dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask; 
    /**
     * Uri of the last live stream whose query returned no info; differsFromLastBadHtml compares
     * against it so that stream is not queried again, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to build the list; it decides
     * whether onRestart reloads and onStop saves the playlist, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance, which the framework calls while the
     * activity is being recreated for a configuration change, until the next onPause clears it.
     */
    private boolean retainingInstance;

    /**
     * One Toast reused by setRepeatMode, so quick repeated taps change the text of the same toast
     * instead of queuing new ones.
     */
    private Toast toast = null;
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * These three start false; cases 1 to 3 of onContextItemSelected act only when the matching
     * flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * contextShareEnabled adds the share entry to each row's context menu, and optionsShareEnabled
     * keeps the share item in the toolbar.
     */
    private boolean contextShareEnabled=true;
    private boolean optionsShareEnabled=true;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and when it is restored as true onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none; whichever of
     * playerConnection or refreshAdapter first finds both the playlist and the service plays it,
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for the first track to play once the service connects; onCreate sets it to false.
     */
    private boolean playFirstOnConnect;


    /**
     * Null until onCreateOptionsMenu runs or when the refresh item was removed;
     * startRefreshProgress and stopRefreshProgress act on it only when set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Shared by all instances; isParentReachable asks it whether up navigation has a parent to go
     * to.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private int pendingPermissionType = -1;  // -1=none, 1=ringtone, 2=notification, 3=alarm

    /**
     * Playlist index the pending ringtone request applies to, -1 when none; it and
     * pendingPermissionType carry the request across the permission dialog and the system settings
     * screen.
     */
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode in every onStart and is STREAM before
     * the first one.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flips after every run, so the current time view alternates between visible and invisible
     * each time BlinkTimer runs the task.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    //  Updates the seek bar and time display once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service, so the bar and the time text follow the player; a
        // position of -1 shows 0:00.
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                setCurrentTimeText(position != -1 ? formatTime(position) : "0:00");
                // Reschedules itself 1000 ms later only while the service reports playing, so
                // pausing or stopping ends the loop until something posts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast_1586791175_bfd01eca3e.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Callers pass IdGenerator.nextId() as the request code because with flags of 0 an equal
     * intent under a request code already in use would return the earlier PendingIntent with its
     * old extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int id) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, id, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index and player type 2, adding the
     * playlist id only when a playlist is given and the title only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);

        if (playlist != null) intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1586791175_bfd01eca3e_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) intent.putExtra("com.callara.extra.TITLE", title);

        //  Set up a pending intent that will allow the service to load the saved playlist
        Intent loadIntent = Podcast_1586791175_bfd01eca3e_PlaylistManager.createLoadIntent(context, "Podcast_1586791175_bfd01eca3e_playlist.json");
        // A fresh request code keeps this load intent from matching one made by an earlier call.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586791175_bfd01eca3e_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch gave no color, so an earlier color stays.
        if (color != -1) toolbarColor = color;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities that count as parents, read from an array resource for the base
        // class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Types 1, 2 and 3 mean ringtone, notification and alarm sound. The request is recorded first
     * so the permission callbacks can finish it; without storage permission the method asks for it
     * and returns, and onRequestPermissionsResult then sets the sound. With permission it sets the
     * sound at once and clears the pending request.
     */
    private void applyRingtoneWithPermission(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, an explanation dialog comes first;
            // OK asks again with pendingPermissionType as the request code, and the Cancel button
            // or cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast_1586791175_bfd01eca3e.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The sound type doubles as the request code, so onRequestPermissionsResult can
                // tell which kind of sound to set.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            return;
        }

        // A type outside 1 to 3 sets nothing, but the pending request is still cleared below.
        switch (type) {
            case 1: setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Codes 1 to 3 come from applyRingtoneWithPermission. For example, code 2 with the first
     * result granted sets pendingItemIndex as the notification sound; a denial, or an empty
     * grantResults from an interrupted request, sets nothing. Other codes go to the superclass,
     * and the pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int ringtoneType;
                    switch (requestCode) {
                        case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; break;
                        case 3: ringtoneType = RingtoneManager.TYPE_ALARM; break;
                        default: ringtoneType = RingtoneManager.TYPE_RINGTONE; break;
                    }
                    setTrackAsSound(pendingItemIndex, ringtoneType);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or a touch outside the dialog reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist asks the manager for its status: EXPANDED starts a fresh
        // expansion, SAVED loads the saved file, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast_1586791175_bfd01eca3e_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours, passed as the largest age of the saved playlist file to
                // accept.
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list view, brings back the track info and title state from a saved bundle,
        // and then either builds the playlist from resources or asks the playlist manager for it,
        // unless the manager is already loading or expanding.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1586791175_bfd01eca3e_activity_title);

        //  Get the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count can change, but setHasFixedSize only promises that the RecyclerView's own
        // size does not depend on its content.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (themeColor == -1) {
            themeColor = ResourceLookup.getId(this);
        }

        // True when the dialog was showing or a fetch was pending before recreation; it forces the
        // later load to use a max age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);


            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back in statusText as well as showing it.
            if (statusText != null) setTrackTitle(statusText);
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        Intent intent = getIntent();
        // Read only on a fresh start, so rotating the screen does not replay the auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;


        // While the manager is already working, no new request is sent; its finishing broadcast
        // reaches PlaylistManagerReceiver once onStart has registered it.
        boolean playlistLoading = Podcast_1586791175_bfd01eca3e_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586791175_bfd01eca3e_track_types, R.array.Podcast_1586791175_bfd01eca3e_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: on a normal start maxAge is 86400000 (one day); after a rotation with
                // the track info dialog open it is 0.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            }
            else {  //  Inflate the playlist manually
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // The fixed id lets isSamePlaylist match this list with one the service already
                // holds.
                builder.id = "Podcast_1586791175_bfd01eca3e/podcast_playlist_13";
                builder = builder.addTracks(this,
                        R.array.Podcast_1586791175_bfd01eca3e_track_files,
                        R.array.Podcast_1586791175_bfd01eca3e_track_titles,
                        R.array.Podcast_1586791175_bfd01eca3e_track_descriptions,
                        R.array.Podcast_1586791175_bfd01eca3e_track_types);
                builder.source = PlaylistSource.MANUAL;
                // Order comes from getPlaybackOrder and repeat starts OFF for each newly built
                // list.
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = RepeatMode.OFF;
                builder.itemClassName = "com.callara.Podcast_1586791175_bfd01eca3e_Episode";
                playlist = builder.build();
                // Hands the built list to the adapter and runs any pending auto-play.
                refreshAdapter();
            }
        }
        else {
            // After recreation the saved playlistExpandable and needRefreshAction stand; only a
            // fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586791175_bfd01eca3e_track_types, R.array.Podcast_1586791175_bfd01eca3e_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress while an expansion is under way; if the menu does not
            // exist yet, startRefreshProgress only records the request.
            if (Podcast_1586791175_bfd01eca3e_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  Load ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //  Get display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // displayRotation stays -1 when no default display is returned.
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Inflates the list menu; the share item is pinned to the toolbar with an icon or removed, and
     * the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts the progress that was requested before this menu item existed.
            if (refreshing) startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the progress shown while they are fetched;
     * other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {  //  Track info
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK or cancel clears showingTrackInfo, so a recreated activity does
                            // not show the dialog again.
                            public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();
            }
            break;

            case 3: {  //  Getting audio info
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // builds a new dialog and onPrepareDialog starts a new fetch.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {  //  Fall back to default
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Case 2 fills the details dialog; case 3 starts the fetch whose result later replaces dialog
     * 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:  { //  Track info
                // Runs only while the dialog is meant to show and its view has been inflated by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    //  Set or hide title
                    String s;
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title string, so the title
                        // line never ends up blank.
                        if (trackTitle == null || trackTitle.length() <= 0)
                            s = getString(R.string.track_has_no_title);
                        else
                            s = trackTitle;
                        tv.setText(s);
                    }

                    //  Set or hide artist
                    View vheading = trackInfoView.findViewById(R.id.artist_heading);
                    View vline = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text together when
                    // the value is null or empty, and shows all three otherwise; album, year,
                    // broadcast info and description below follow the same rule.
                    if (trackArtist == null || trackArtist.length() <= 0) {
                        if (vheading != null) vheading.setVisibility(View.GONE);
                        if (vline != null) vline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else {
                        if (vheading != null) vheading.setVisibility(View.VISIBLE);
                        if (vline != null) vline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    //  Set or hide album
                    vheading = trackInfoView.findViewById(R.id.album_heading);
                    vline = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum == null || trackAlbum.length() <= 0) {
                        if (vheading != null) vheading.setVisibility(View.GONE);
                        if (vline != null) vline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else {
                        if (vheading != null) vheading.setVisibility(View.VISIBLE);
                        if (vline != null) vline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    //  Set or hide year
                    vheading = trackInfoView.findViewById(R.id.year_heading);
                    vline = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear == null || trackYear.length() <= 0) {
                        if (vheading != null) vheading.setVisibility(View.GONE);
                        if (vline != null) vline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else {
                        if (vheading != null) vheading.setVisibility(View.VISIBLE);
                        if (vline != null) vline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    //  Set or hide shoutcast info
                    vheading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vline = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                        if (vheading != null) vheading.setVisibility(View.GONE);
                        if (vline != null) vline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else {
                        if (vheading != null) vheading.setVisibility(View.VISIBLE);
                        if (vline != null) vline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    //  Set or hide description
                    vheading = trackInfoView.findViewById(R.id.description_heading);
                    vline = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);


                    if (trackDescription == null || trackDescription.length() <= 0) {
                        if (vheading != null) vheading.setVisibility(View.GONE);
                        if (vline != null) vline.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    else {
                        if (vheading != null) vheading.setVisibility(View.VISIBLE);
                        if (vline != null) vline.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; it restores the offset
                            // saved across recreation, which is 0 for freshly fetched info.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;

            case 3: { //  Getting track info
                // Copied into a final local because the callbacks below run later, after the field
                // may have been cleared.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // Live streams are queried through Downloader; other items go through
                    // AssetInfoTask for bundled assets or StreamInfoTask for everything else.
                    if (audioItem.type.isLiveStream()) {
                        // When the uri matches the last stream that returned nothing, no query is
                        // sent and the dialog opens with empty info.
                        if (differsFromLastBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    //  Remember a stream that returned nothing, so it isn't queried again
                                    if (result == null || result == StreamInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, result);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // The downloader follows an error with an empty StreamInfo, handled above.
                                }
                            };
                            // Kept in trackInfoTask so cancelling the progress dialog or onDestroy
                            // can stop it.
                            Downloader task = new Downloader(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                        else {
                            //  Same as last time, don't try to get it again.
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;

                        // Tags read from a file fill artist, album and year; when none could be
                        // read (null), those are left empty, as for a stream without metadata.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The result is applied through the main-thread handler, so the
                                // dialogs and fields change on the UI thread; artist, album and
                                // year come from the tags and broadcast info is cleared.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackTitle = audioItem.title;
                                            trackShoutcast = "";
                                            trackArtist = result != null ? result.artist : "";
                                            trackAlbum = result != null ? result.album : "";
                                            trackYear = result != null ? result.year : "";
                                            trackDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Bundled assets are opened from the APK's assets and read through a file
                        // descriptor.
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // The playlist folder, when set, is prefixed: folder podcast and
                                // uri ep1.mp3 open podcast/ep1.mp3; a null or empty folder uses
                                // the uri alone.
                                String fname = audioItem.uri;
                                String s = playlist != null ? playlist.folder : null;
                                if (s != null && !"".equals(s)) {
                                    fname = s + "/" + fname;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch below then shows the dialog with empty
                                // info.
                                AssetFileDescriptor afd = getAssets().openFd(fname);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any other non-live item is read through StreamInfoTask using its
                            // uri.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;

        }
    }

    /**
     * False for a null uri as well as for the remembered one, so a null uri is never queried.
     */
    private boolean differsFromLastBadHtml(String s) {
        return (s != null && !s.equals(lastBadHtml));
    }

    /**
     * Clears the pending fetch first, then on the main thread replaces the progress dialog with
     * the details dialog; artist, album and year are left empty because only tag reads fill them.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String shoutcast;
                    // A null or empty result shows just the item title and no broadcast section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = audioItem.title;
                        shoutcast = "";

                    }
                    else {
                        // Example: item title Show and song title Song give Show, two line
                        // separators, then Song; an empty song title leaves just Show.
                        trackTitle = (info.getSongTitle().length() > 0) ? (audioItem.title + newLine + newLine + info.getSongTitle()) : audioItem.title;

                        //  Broadcast
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // The broadcast text built above is five lines: online when status is non-zero
                    // and offline for 0, then current and unique listeners, peak listeners,
                    // maximum listeners and bitrate.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }



    /**
     * Set in onCreate from the default display and -1 until then.
     */
    private int displayRotation = -1;

    private static String formatTime(int position) {
        return TimeFormatter.formatTime(position);
    }

    /**
     * Builds the share text for one item. Example: title Episode 5, album Season 1, no artist and
     * no date give Episode 5 (Season 1) followed by a space and the uri; with only a date, the
     * date sits alone in the brackets. With no title the uri alone is used, and with neither the
     * text is empty. The result is always wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasDate;
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                //  We have a valid title, so include any other info we have
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasDate = date != null && date.length() > 0;
                // The bracketed part is added only when at least one of album, artist or date is
                // non-empty.
                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";

                    Date d;
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) title += ", " + artist;

                        if (hasDate) {
                            // Dates are parsed by DateParser and shown as an abbreviated date
                            // without the time.
                            d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasDate) {
                            d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {  //  Only the date is present
                        d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // A non-empty title gets a trailing space so the uri appended next is separated
                // from it.
                trackDescription = title.length() > 0 ? (title + " ") : title;
                trackDescription += item.uri;
            }
            else {  //  No title -- fall back on the url.
                // Without a title the uri stands in for the whole description.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }


    /**
     * Used before Android's write-settings permission has been granted: OK opens the system screen
     * for this package, request code 50, and onActivityResult takes over when the user returns;
     * Cancel or dismissing drops the pending request.
     */
    private void requestWriteSettingsThen(final int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.callara"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is pending, applyRingtoneWithPermission continues and may still ask
     * for storage permission; otherwise the request is dropped. The superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    applyRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still keeps
     * it.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        // Looked up lazily because onStop and playTrackAt set the cached view back to null.
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(s);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(s);
    }

    /**
     * True only with a service, a non-empty path, and an existing file at the service's full path
     * for it.
     */
    private boolean isCachedFileAvailable(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Makes index the current item, then, once the service is connected, gives it the playlist and
     * starts the PLAY action with that index. Without a service, or when the adapter has no item
     * at index, only the current index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.callara.extra.TRACK_INDEX", index);

                //  If a saved position exists, seek to it on start.
                if (cacheService != null) {
                    int seekPosition = cacheService.getPosition(item.uri);
                    // A negative saved position means none, so playback starts from the beginning.
                    if (seekPosition >= 0) startIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                }

                // The service is started as well as bound, so playback keeps going after onStop
                // unbinds it.
                startService(startIntent);
                titleView = null;

                // Binds only when no connection exists yet; playerConnection then adopts or hands
                // over the playlist.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has a phone; each failure
     * shows a toast naming the sound type. SetRingtoneService gets the item, the playlist folder
     * and the type, and its result comes back as a local broadcast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (!externalStorageMounted) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : (AudioItem) null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below Android 6.0 the permission is granted at install time, so the answer is true; from 6.0
     * the system is asked each time.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Saving on every pause keeps the scroll position for the next restoreListPosition.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private String getSoundTypeName(int ringtoneType) {
        int messageResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:                 messageResId = R.string.ringtone;              break;
            case RingtoneManager.TYPE_NOTIFICATION:             messageResId = R.string.notification_sound;    break;
            case RingtoneManager.TYPE_ALARM:                    messageResId = R.string.alarm_sound;           break;
            // Only the three RingtoneManager types are accepted; any other value throws
            // IllegalArgumentException.
            default:                                            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageResId);
    }

    /**
     * Opens the episode screen for the tapped row after any interstitial ad. The playlist is
     * published through the manager's static setCurrentPlaylist so the episode screen works with
     * the same list, and CLEAR_TOP reuses an existing episode screen in the task.
     */
    @Override
    public void onEpisodeClick(int position) {
        // A negative position means the adapter has no row for the tap, so nothing opens.
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast_1586791175_bfd01eca3e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast_1586791175_bfd01eca3e_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Every entry uses its group id as the action and the playlist index as its item id, which
     * onContextItemSelected reads back. An invalid index adds nothing; without a cache service
     * only the share entry is added. Remote items not yet downloaded get download, stream, pause,
     * stop and rewind entries; every other item gets play, pause, stop, rewind and delete.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null) {
                // True only when the service holds this same playlist and index is its current
                // item.
                boolean playingThisAudioItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        ? (playlist.isCurrentIndex(index))
                        : false;

                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadEnabled) {
                        CacheState downloadStatus = cacheService.getStatus(item.uri);
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play is further hidden while the
                        // item is streaming.
                        boolean showDownloadItem = downloadStatus != CacheState.QUEUED
                                && downloadStatus != CacheState.DOWNLOADING
                                && downloadStatus != CacheState.DOWNLOADED
                                && downloadStatus != CacheState.PLAYING;
                        if (showDownloadItem) {
                            if (cacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(item.uri) == CacheState.DOWNLOADING)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheState streamStatus = cacheService.getStatus(item.uri);
                    // Stream is hidden while the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheState.STREAMING
                            && streamStatus != CacheState.DOWNLOADING
                            && streamStatus != CacheState.DOWNLOADED
                            && streamStatus != CacheState.PLAYING;
                    if (canStream)
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    if (playingThisAudioItem && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    // Stop and rewind apply to the item the service is playing or has paused;
                    // rewind appears only once the position is past 0.
                    if (playingThisAudioItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getPosition(item.uri) > 0) {
                        // Otherwise rewind is offered when the cache holds a saved position past 0
                        // for the item.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Local and downloaded items use the state stored on the playlist instead of
                    // asking the service.
                    PlaybackState state = playlist.playbackState;

                    // Play is offered unless this very item is the one playing.
                    if (!playingThisAudioItem || state != PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }

                    if (playingThisAudioItem) {
                        if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);

                        if (state != PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache reports the item as downloaded.
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }

            }
            
            if (contextShareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id picks the action and the item id is the playlist index, both set in
     * populateContextMenu; an item id of -1 did not come from that menu and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;


        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 11: {  //  Download and play
                boolean downloadOK = false;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only remote items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // The pending intent plays this track once the download finishes, which is
                        // what makes this entry download and play.
                        PendingIntent pendingIntent = getPlayPendingIntent(this, playlist, index, audioItem.title, IdGenerator.nextId());
                        if (pendingIntent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            else {
                                // With no bound cache service, the download is requested by
                                // starting the service with the same uri and autoplay intent.
                                Intent startIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            downloadOK = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                if (downloadOK) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

            case 12: {  //  Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Downloads without autoplay, through the bound service or by starting it.
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false);
                        else {
                            Intent startIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }

            }
            break;

            case 13: {  //  Cancel download
                // Cancelling needs a bound cache service; without one the tap does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

            // Stream and play start the track the same way; the service decides how to fetch it.
            case 14:       //  Stream
            case 15: {     //  Play
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case 16: {      //  Pause
                // Pause and stop act only when the service holds this playlist and index is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            break;

            case 17: {       //  Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            break;

            case 18: {     //  Rewind
                boolean playingThisAudioItem = false;
                boolean refreshAfter = false;

                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For the track in the player, the player seeks to 0 and the saved cache
                    // position is reset; for any other track only the saved position is reset,
                    // which needs a bound cache service.
                    playingThisAudioItem = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisAudioItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        refreshAfter = true;
                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(index), 0);
                        }
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(index), 0);
                            refreshAfter = true;
                        }
                    }

                    // The list is redrawn so row positions show the reset.
                    if (refreshAfter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

            }
            break;

            case 19: {     //  Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes through the bound service or by starting it with the DELETE
                        // action.
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        }
                    }
                }
            }
            break;

            // Write-settings permission is checked first and storage permission second; each
            // missing step is asked for and the request resumes from its callback.
            case 1: {    //  Set as ringtone
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, index);
                    }
                    else {
                        requestWriteSettingsThen(1, index);
                    }
                }
            }
            break;

            case 2: {    //  Set as notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, index);
                    }
                    else {
                        requestWriteSettingsThen(2, index);
                    }
                }
            }
            break;

            case 3: {    //  Set as alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, index);
                    }
                    else {
                        requestWriteSettingsThen(3, index);
                    }
                }
            }
            break;

            // Shares plain text describing the item through ACTION_SEND.
            case 4: {    //  Share
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String trackDescription = buildTrackDescription(audioItem);

                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) startActivity(shareIntent);
                }

            }
            break;

            // Showing dialog 3 runs onPrepareDialog, which starts the fetch for trackInfoItem.
            case 6: {    //  Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Returns SEQUENTIAL, the value order starts with; the playlist and service are consulted only
     * when order is null.
     */
    private ShuffleMode getPlaybackOrder() {
        ShuffleMode order = ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = ShuffleMode.SEQUENTIAL;
        }
        return order;
    }
    
    /**
     * Applies the mode to the service and the playlist and writes its name to the shared
     * preferences file under REPEAT_MODE; commit writes the value before returning. A null or
     * empty hint, as from the options menu, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String hint) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(hint);
                toast.show();
            }
        }
    }

    /**
     * Play hands the service this playlist and starts the current index, or 0 without a playlist.
     * Prev and next go through the service when it holds this playlist; otherwise they only move
     * the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                ShuffleMode prevMode = getPlaybackOrder();
                if (prevMode == ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // prevMode is the playlist's current mode, so each tap selects the next one.
                RepeatMode prevMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF; with no playlist the cycle starts from OFF.
                switch (prevMode) {
                    case OFF:           setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));  break;
                    case ONE_TRACK:     setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));    break;
                    case ALL_TRACKS:    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));                 break;
                    default:            break;
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist with the same id as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true for the items handled here and defers to the superclass for the rest, including
     * both shuffle items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen for the playing track only when the service holds this
            // playlist and it has a current index; otherwise a toast says there is no current
            // track.
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1586791175_bfd01eca3e_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast_1586791175_bfd01eca3e_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }
                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding, so the reloaded list returns to
                // it in refreshAdapter.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.share: {
                String trackDescription = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder,
                // followed by the current item's uri.
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackDescription += getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackDescription.length() > 0) trackDescription += " ";
                        trackDescription += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active track in the service, the playlist's current item is
                    // described instead.
                    trackDescription = buildTrackDescription(playlist.getCurrentItem());
                }
                // An empty description falls back to listening_to with the name
                // ResourceLookup.getName returns.
                if (trackDescription.length() == 0) {
                    trackDescription = getString(R.string.listening_to, ResourceLookup.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // The repeat items apply only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                //  Left to the default handling
                break;

            case R.id.preferences: {
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
            }
            break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The go-to-current-track item shows only when the service holds this playlist with a current
     * index; playerConnection invalidates the menu so this runs again after the service connects.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enableCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackIndex != -1) enableCurrentTrack = true;
            }
            item.setVisible(enableCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll offset is read from the live dialog view only while the dialog shows; otherwise
     * no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = trackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the preferred play mode on every start, so a change made in preferences takes
        // effect when the user comes back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed;
        // playTrackAt later starts it so playback can outlive the binding.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        //  Create and start the Cache service.
        if (!cacheServiceBound && !cacheServiceBinding) {
            // The cache service is started and bound, so it survives the unbind in onStop;
            // BIND_IMPORTANT raises its priority while bound.
            cacheServiceBinding = true;
            Intent startIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheServiceBound) {
            // Already bound from an earlier start: the cache files are selected again, as
            // cacheConnection does on a new connection.
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1586791175_bfd01eca3e_cache.dat");
            }
        }

        //  Register the broadcast receiver for cache service events
        if (cacheReceiver == null) {
            // Each receiver is registered only when its field is null, and onStop sets the fields
            // back to null, so repeated starts never register a receiver twice.
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        //  Register the broadcast receiver for player events
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        //  Register the broadcast receiver for ringtone setter events
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        //  Register the broadcast receiver for PlaylistManager events
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves the playlist, cancels the sync pass, unbinds both services, unregisters all four
     * receivers and drops cached views; the next onStart sets them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // An expandable playlist is saved unless the manager is already saving or expanding
            // it.
            if (!Podcast_1586791175_bfd01eca3e_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        //  Unbind the audio service
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops its cache reference before the service is unbound.
        if (adapter != null) adapter.setCacheService((CacheSnapshot) null);

        //  Save and unbind the cache service
        AudioCacheService.saveCache(this, cacheService);
        // saveCache runs first, while the cacheService field still holds the bound service.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        //  Unregister the cache event listener
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        //  Unregister the audio event listener
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        //  Unregister the ringtone event listener
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        //  Unregister the playlist manager event listener
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // These views are looked up again when next needed.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // A pending details fetch is cancelled so its callback does not show dialogs on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Loads the content ad when the base class reports that a delayed ad load is due.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Evaluates to podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver turns into an expansion.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent startIntent = new Intent("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.LOAD", null, this, Podcast_1586791175_bfd01eca3e_PlaylistManager.class);
        startIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586791175_bfd01eca3e_playlist.json");
        startIntent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
    }

    /**
     * Publishes an empty template playlist for the manager to fill from the track resource arrays,
     * asks it to save the result to the playlist file, and shows refresh progress until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1586791175_bfd01eca3e_PlaylistManager.class);

        //  Set the playlist template starting point
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Podcast_1586791175_bfd01eca3e/podcast_playlist_13";
        builder.source = PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1586791175_bfd01eca3e_Episode";
        Podcast_1586791175_bfd01eca3e_PlaylistManager.setCurrentPlaylist(builder.build());

        startIntent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586791175_bfd01eca3e_track_files);
        startIntent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586791175_bfd01eca3e_track_titles);
        startIntent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586791175_bfd01eca3e_track_descriptions);
        startIntent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586791175_bfd01eca3e_track_types);
        startIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586791175_bfd01eca3e_playlist.json");
        startIntent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the playlist and, when
     * bound, the cache service. It then restores the scroll position and runs a pending auto-play
     * once the service is connected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        //  Set a new adapter, if not yet set.
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1586791175_bfd01eca3e);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) adapter.setCacheService(cacheService);
            }
        }
        restoreListPosition();


        //  Start the indicated track immediately if a track was requested for auto-play,
        //  or if auto-play of the first track was requested earlier
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another playlist, starts the
                // requested track; one playing, or paused on this playlist, is left alone. The
                // request is cleared either way.
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                playFirstOnConnect = false;
            }
        }
    }

    /**
     * Reads the per-activity preferences that saveListPosition writes; with nothing saved the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, including an empty list, and is stored
            // as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state and current track are saved next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //  Hands a newly loaded playlist to the audio service, keeping the current track if the service plays the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Each step needs a connected service and a non-null new list; when the service has no
        // playlist the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list matches the displayed one, no index matching is needed;
                // a service list with a different id is left alone and the method returns without
                // handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is still the one playing;
                    // otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        //  Set the new list index to position of the same item, if currently playing
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Example: the service plays an item at index 3 and the new list has
                            // it at 5, so the new list's current index becomes 5.
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // A search that found nothing, -1, leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied so the new list shows the right play or
                // pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Each call starts a new pass on AsyncTask's default executor.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        if (syncTask != null) syncTask.execute(new Void[0]);
    }

    /**
     * Takes the service from the binder, then either gives it this playlist when it has none, or
     * adopts its instance when it holds the same id so both share one object; a service playing
     * another playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            //  Get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            playerBound = true;

            if (playlist != null && audioService != null) {
                //  If the service already has a playlist of the same id, adopt it
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Sharing the service's instance means index and state changes made by
                        // either side are seen by the other.
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                // The cache state is synced again now that playback state is known.
                startCacheSync();

                // Runs any pending auto-play here when the service connects after the playlist is
                // ready; refreshAdapter covers the other order.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }

            //  Update the options menu
            supportInvalidateOptionsMenu();
        }

        // audioService keeps its last value here; only onDestroy sets it to null.
        public void onServiceDisconnected(ComponentName name) {
            //  Simply clear the flag, so we know that the bind has been broken.
            playerBound = false;
        }
    };

    /**
     * Selects and preloads the cache files, marks the service active when it plays this playlist,
     * gives the adapter the cache, and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            //  Get the service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast_1586791175_bfd01eca3e_cache.dat");


            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheService(cacheService);

            startCacheSync();
        }

        public void onServiceDisconnected(ComponentName name) {
            //  Simply clear the flag, so we know that the bind has been broken.
            cacheServiceBound = false;
            // The adapter loses its cache reference so rows stop reading download state.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheService((CacheSnapshot) null);
        }
    };



    ////////////////////////////////////////////////////////
    //
    //  Synchronize the cache state with the playlist
    //
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread while reading the activity's playlist and service fields.
         * The playlist and the cache service are read once into locals, as the main thread can
         * replace the playlist, and onStop clears the cache field, while a pass is under way.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any cache entry is corrected, which tells onPostExecute to redraw
            // the list.
            boolean changed = false;
            final Playlist playlist = Podcast_1586791175_bfd01eca3e.this.playlist;
            final AudioCacheService cacheService = Podcast_1586791175_bfd01eca3e.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Storage availability and the download permission are read once per pass, not
                // once per item.
                boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
                boolean downloadQueueEnabled = StorageUtils.isDownloadAllowed();

                // With a connected service the pass also fixes playback status and restarts queued
                // downloads; without one it only checks files.
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, current is an empty item, and
                    // thisTrack is only acted on together with playingThisPlaylist.
                    AudioItem current = playingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int audioCount = playlist.size();
                    // Each loop checks isCancelled so a cancel from onStop ends the pass early.
                    for (int i=0; i<audioCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean thisTrack = item.isSameAs(current);

                            //  We need to see if the item is in cache, and stream-able,
                            //    downloaded, etc.
                            if (cacheService.containsEntry(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                // An entry marked as downloaded whose file is gone, or whose
                                // storage is unavailable, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (!(hasExternalStorage && isCachedFileAvailable(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    //  If the underlying local file is no longer available, fix that.
                                    if (hasExternalStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        //  We have the file
                                        cacheService.setFlag(itemUri, true);
                                    }
                                    else {
                                        //  We don't have the file
                                        cacheService.setStatus(itemUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                //  Restart any queued items
                                CacheState status = cacheItem.state;
                                // Queued downloads restart only when StorageUtils allows
                                // downloading, and never for live streams, which cannot be cached.
                                if (downloadQueueEnabled && status == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status is left over unless it belongs
                                    // to the service's current track of this playlist, so it
                                    // becomes STOPPED.
                                    if (!playingThisPlaylist || !thisTrack) {
                                        cacheService.setStatus(itemUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (playingThisPlaylist && thisTrack) {
                                boolean stateChanged = true;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(itemUri, CacheState.STREAMING);
                                    else
                                        cacheService.setStatus(itemUri, CacheState.PLAYING);
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemUri, CacheState.PAUSED);
                                }
                                else {
                                    stateChanged = false;
                                }
                                if (stateChanged) changed = true;
                            }
                        }
                    }
                }
                else {
                    // With no service only the file checks run, with no queue restarts and no
                    // playback status changes.
                    int audioCount = playlist.size();
                    for (int i=0; i<audioCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;

                            //  We need to see if the item is in cache, and stream-able,
                            //    downloaded, etc.
                            if (cacheService.containsEntry(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (hasExternalStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        // A downloaded entry whose file exists needs no change, so
                                        // it skips the changed flag.
                                        continue;
                                    }
                                    cacheService.setFlag(itemUri, false);
                                }
                                else {
                                    // Entries neither flagged as downloaded nor in state
                                    // DOWNLOADED need no file check.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    //  If the underlying local file is no longer available, fix that.
                                    if (hasExternalStorage && isCachedFileAvailable(cacheService, cacheItem.fileName)) {
                                        //  We have the file
                                        cacheService.setFlag(itemUri, true);
                                    }
                                    else {
                                        //  We don't have the file
                                        cacheService.setStatus(itemUri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so the adapter can be notified directly; a cancelled pass skips
         * the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }





    /**
     * Expands the refresh item's action view while the manager works. Without the item yet,
     * refreshing is set so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else {
            refreshing = true;
        }
    }

    /**
     * Clears the deferred request as well, so a later menu creation does not start the progress
     * again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist and the intent only
     * names the file to write.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.action.SAVE", null, this, Podcast_1586791175_bfd01eca3e_PlaylistManager.class);
        startIntent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586791175_bfd01eca3e_playlist.json");
        Podcast_1586791175_bfd01eca3e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. A state change redraws the
     * list, a position change moves the seek bar once it exists, and an error message replaces the
     * title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.callara.extra.STATE");
                    intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                }
                else if ("com.callara.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorText != null) setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Status changes redraw the list, a deleted file shows a toast only when its uri is in this
     * playlist, loading either cache file starts a sync pass and redraws, and an error shows its
     * message when non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUri(url);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (url != null) {
                    if (url.length() > 0 && playlist != null && playlist.indexOfUri(url) != -1)
                        Toast.makeText(Podcast_1586791175_bfd01eca3e.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files this screen selected trigger a sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586791175_bfd01eca3e_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (s != null && s.length() > 0) Toast.makeText(Podcast_1586791175_bfd01eca3e.this, s, Toast.LENGTH_LONG).show();
            }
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
     * Loaded and expanded playlists replace the current one with repeat reset to OFF and shuffle
     * taken from getPlaybackOrder, are synced with the service and shown. A failed load starts an
     * expansion, and an error stops the progress only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    // Worked out against the old playlist before it is replaced; a service with no
                    // playlist counts as playing this one.
                    playingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                RepeatMode oldRepeat = RepeatMode.OFF;
                ShuffleMode oldShuffle = getPlaybackOrder();
                Playlist newPlaylist = Podcast_1586791175_bfd01eca3e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // The service is synced before the adapter refresh, so any auto-play in
                    // refreshAdapter sees the service's index and state.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved back to the file; the expanded branch below skips
                    // this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    playingThisPlaylist = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                RepeatMode oldRepeat = RepeatMode.OFF;
                ShuffleMode oldShuffle = getPlaybackOrder();
                Playlist newPlaylist = Podcast_1586791175_bfd01eca3e_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                // Expansion finished, so the progress stops even when no playlist was returned.
                stopRefreshProgress();
            }
            else if ("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.callara.Podcast_1586791175_bfd01eca3e.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the name matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
