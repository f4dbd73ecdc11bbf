/*
 * Runs the podcast episode list screen. It shows a playlist in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and sends both services play,
 * pause, stop and download requests as Intents or direct calls. The playlist is built straight
 * from the resource arrays, or, when Playlist.isExpandable says so, requested from the
 * Podcast38345_PlaylistManager service, whose local broadcasts PlaylistManagerReceiver turns into
 * a new playlist, a synced service playlist and a refreshed adapter. onStart binds both services
 * and registers four local receivers, and onStop undoes that. A background CacheSyncTask
 * reconciles each episode's cache entry with the files on disk and the current playback, and a
 * long-press menu offers per-episode actions, including ringtone actions behind write-settings and
 * storage permission steps.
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
 * The two PlaylistAdapter listener interfaces are implemented here, and refreshList passes this
 * activity to the adapter's constructor.
 */
public class Podcast38345 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text shown in the track title view. It is saved under "StatusText" and reapplied
     * through setStatusText in onCreate, so an error message from the audio service survives
     * recreation.
     */
    private String statusText;

    /**
     * Bound playback service, set in audioConnection.onServiceConnected and cleared only in
     * onDestroy. Many handlers check it for null because taps and broadcasts can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;       // true if successfully bound to the audio service
    /**
     * Set just before bindService in onStart and reset in onStop, so a second onStart while the
     * connection is still pending does not bind twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * Same bound and requested pair for the cache service. When onStart finds the cache already
     * bound, it only re-selects the cache files instead of binding again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the most recent sync is tracked here; startCacheSync replaces this reference, and
     * onStop cancels whatever it holds and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog. Its scroll view also
     * supplies the scroll offset that onSaveInstanceState stores.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog (id 2). fillTrackInfo or the TrackInfoListener writes
     * them, and they are persisted across recreation. A null or empty value hides that section's
     * heading, underline and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is parcelled
     * under "GettingTrackInfo" so that onCreate can tell a lookup was in flight. It is cleared
     * when a result arrives, when the dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata lookup, which is whichever of Downloader, AssetInfoTask or StreamInfoTask
     * was started. It is kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream info lookup failed or returned nothing. hasNewHtml compares against it, so
     * a live stream with the same URL shows empty info instead of being queried again. The field
     * is volatile, so a write from a listener callback is visible to the main thread whichever
     * thread performs it.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet looked up. onCreate fills it from ResourceLookup.getId, and the share
     * actions pass it to ResourceLookup.getName for their fallback message.
     */
    int themeIndex = -1;
    private CacheSnapshot cacheSnapshot;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;
    /**
     * Feature switches for the context menu. The ringtone, notification and alarm flags gate
     * groups 1, 2 and 3 in onContextItemSelected. shareAllowed both adds group 4 in
     * populateContextMenu and gates its handling.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar with its icon
     * or is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so Runnables posted through it run on
     * the main thread. The track info callbacks use it to touch dialogs and fields after
     * background lookups.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no default display is
     * returned.
     */
    private int rotation = -1;

    /**
     * While false, populateContextMenu leaves out the download-and-play (group 11) and download
     * (group 12) entries.
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    // Toggles the visibility of the current time text.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Guarded because currentTimeView is looked up lazily in setCurrentTimeText. The
                // flag flips after each run so consecutive runs alternate, and the first run hides
                // the text because blinkOn starts false.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service means there is no position. The bar still
                    // receives -1, but the label shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling happens only while playing, so the loop ends by itself on pause
                    // or stop. Something must post this Runnable again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast38345.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the fixed name and appends the suffix, giving "podcast_event".
     */
    private static String getEventPrefix() {
        String name = "Podcast";
        return (name.toLowerCase() + "_event");
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. The system compares request
     * codes when matching PendingIntents, so callers pass a fresh IdGenerator id to keep each
     * episode's intent distinct.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String description, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, description), 0);
    }

    /**
     * Creates a PLAY Intent for AudioService with these extras: the track index, player type 2,
     * the playlist id when there is a playlist, the playlist manager's action prefix and an
     * optional title. It also carries a nested PendingIntent that makes the playlist manager load
     * Podcast38345_playlist.json. The download-and-play menu action uses it through
     * pendingPlayIntent.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String description) {
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX", Podcast38345_PlaylistManager.getActionPrefix());
        // A null or empty description leaves the TITLE extra out entirely rather than sending a
        // blank one.
        if (description != null && !description.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", description);
        }
        Intent loadIntent = Podcast38345_PlaylistManager.createLoadIntent(context, "Podcast38345_playlist.json");
        // The nested PendingIntent takes its own new IdGenerator id, so it is not matched to one
        // created for another episode.
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds "title (artist, album, date) uri" and wraps it in the listening_to string. Parts
     * inside the parentheses are joined with ", ", and the parentheses appear only when at least
     * one of artist, album or date is non-empty. Example: title "Intro", empty artist, album "S1",
     * no date and uri "u" give "Intro (S1) u". With no title the text is just the uri; with
     * neither, the format argument is empty.
     */
    private String describeItem(AudioItem item) {
        String selection = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                selection = title;
                String episode = item.artist;
                String season = item.album;
                String date = item.date;
                boolean hasEpisode = (episode != null && episode.length() > 0);
                boolean hasSeason = (season != null && season.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);
                if (hasEpisode || hasSeason || hasDate) {
                    selection += " (";
                    if (hasEpisode) {
                        selection += episode;
                        if (hasSeason) {
                            selection += ", " + season;
                        }
                        if (hasDate) {
                            // The date string goes through DateParser and is then formatted for
                            // the device locale as a date with abbreviated names
                            // (FORMAT_ABBREV_ALL with FORMAT_SHOW_DATE).
                            Date dateObj = DateParser.parse(date);
                            selection += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasSeason) {
                        selection += season;
                        if (hasDate) {
                            Date dateObj = DateParser.parse(date);
                            selection += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date dateObj = DateParser.parse(date);
                        selection += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    selection += ")";
                }
                // The title was non-empty, so selection is non-empty here too, and a space always
                // separates the text from the uri.
                if (selection.length() > 0) {
                    selection += " ";
                }
                selection += item.uri;
            } else {
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    selection = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, selection);
    }

    /**
     * Playlist shown by the list. onCreate sets it. audioConnection replaces it with the service's
     * copy when both are the same playlist. PlaylistManagerReceiver replaces it when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe tracks that the playlist manager service must expand.
     * It is saved across recreation. onRestart uses it to reload or re-expand, and onStop uses it
     * to save.
     */
    private boolean playlistExpandable;
    /**
     * Episode index from the "AutoPlayTrack" extra of a fresh launch, -1 for none. refreshList or
     * audioConnection consumes it once, whichever first runs with both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, track 0 is played once both a playlist and the service are available, then the
     * flag is cleared.
     */
    private boolean autoPlayPending;

    /**
     * Sets up the list and restores saved dialog and refresh state, then chooses a playlist
     * source. If the playlist manager is idle, an expandable playlist is requested from file:
     * 86400000 ms (one day) is passed as the maximum age on a normal start, and 0 while track info
     * is showing or being restored. A plain playlist is built from the resource arrays at once. If
     * the manager is busy, only the flags and spinner are restored, and the playlist arrives later
     * by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38345_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeIndex starts at -1 on every new instance, so this lookup runs on each creation.
        if (themeIndex == -1) {
            themeIndex = ResourceLookup.getId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo becomes true both when the info dialog was showing and when a
            // lookup was still pending. In either case the playlist load below is requested with 0
            // instead of one day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplied through setStatusText, which finds the title view itself because
            // trackTitleView is still null at this point.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // progressRunning carries a refresh spinner that must start once the menu item exists;
            // onCreateOptionsMenu reads it.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch. After recreation the saved state wins, and the
        // extra is not applied a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // isLoadingOrExpanding reports a request from an earlier instance that is still in flight.
        // Sending another would duplicate the work, so the else branch waits for the broadcast
        // instead.
        if (!Podcast38345_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38345_track_types, R.array.Podcast38345_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // needRefreshAction is set before the options menu is created, so the refresh item
                // stays in the toolbar.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used in expandPlaylist, so playlists built by either path carry
                // the same identity.
                builder.id = "Podcast38345/podcast_playlist_47";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast38345_track_files,
                        R.array.Podcast38345_track_titles, R.array.Podcast38345_track_descriptions,
                        R.array.Podcast38345_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.callara.Podcast38345_Episode";
                playlist = resourceBuilder.build();
                // refreshList installs the adapter and may start auto-play if the audio service is
                // already bound.
                refreshList();
            }
        } else {
            // Only a fresh launch recomputes the flags; after recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38345_track_types,
                        R.array.Podcast38345_track_files);
            }
            // Expanding, as opposed to loading, shows the spinner. If the menu is not built yet,
            // startRefreshSpinner defers it through progressRunning.
            if (Podcast38345_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38345_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of -1 is ignored, and the previous toolbarColor stays.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is ignored, and canWriteSettings is checked again instead. If access was
     * granted, the remembered ringtone request continues to the storage permission step; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the current playlist to the service and starts it
     * at the playlist's current index, or at 0 with no playlist. Pause and stop only send the
     * service's action. Prev and next go through the service when it holds this playlist;
     * otherwise they move the playlist's own cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The player type is set to 2, both on the service and as the PLAYER_TYPE
                    // extra, as everywhere else this screen talks to AudioService.
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventPrefix();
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
                if (isPlayingPlaylist()) {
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
                if (isPlayingPlaylist()) {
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
                Playlist.ShuffleMode order = getPlaylistOrder();
                if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                    order = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                } else {
                    order = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap then selects ONE_TRACK and shows its
                // message.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Opens the episode screen for the tapped index, with FLAG_ACTIVITY_CLEAR_TOP, so an existing
     * instance in the task is reused and the activities above it are closed. The playlist is
     * passed through the static Podcast38345_PlaylistManager.setCurrentPlaylist rather than in the
     * Intent. The launch is handed to AdLoader.showInterstitial with an ActivityLauncher. Negative
     * indexes are ignored.
     */
    @Override
    public void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38345_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38345_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Supplies the shuffle mode given to playlists that are built, loaded or expanded here.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Repeat mode applied to every playlist that arrives from the playlist manager, replacing
     * whatever mode it was saved with.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE in the "com.callara.SoundBoardActivity" preferences with a synchronous commit.
     * The message goes into one reused Toast, so rapid taps replace its text instead of queuing
     * several toasts. A null or empty message, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.callara.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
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

    /**
     * Everything onCreate restores is written here under the same keys. The scroll offset is read
     * from the live dialog only while it is showing; otherwise the key is absent, and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. Each step is
     * guarded by its flag or null check, so a repeated onStart without an onStop does nothing
     * twice. The cache service is started as well as bound, so it keeps running after onStop
     * unbinds it. If it is already bound, only its cache files are re-selected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed, and the connection result arrives in
            // audioConnection.
            Intent intent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE
            );
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE |          // Automatically launch the service if not already started.
                            Context.BIND_ADJUST_WITH_ACTIVITY   // Adjust how aggressively the OS will try to maintain the service.
            );
        } else if (cacheBound && cacheService != null) {
            // These are the same two calls as in cacheConnection.onServiceConnected, so the cache
            // files are selected whichever way the service becomes available.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38345_cache.dat");
        }
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it within this app process reach them.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast38345.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Removes the share and refresh actions when they are disabled. When refresh is kept, its item
     * is remembered for startRefreshSpinner, and a spinner requested before the menu existed
     * (progressRunning) is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is shown only when the service holds this same playlist and
        // the playlist has a current index. audioConnection calls supportInvalidateOptionsMenu
        // after binding, so this check runs again.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean playingPlaylist = playlist.isSamePlaylist(audioPlaylist);
                int currentIndex = playlist.getCurrentIndex();
                if (playingPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unknown items, and repeat entries that did not set processed, fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so that restoreScrollPosition in
            // refreshList can return to it when the new playlist arrives.
            case R.id.refresh:    // ...with an indeterminate progress spinner
                saveListState();
                expandPlaylist();
                processed = true;
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Uses the same test as onPrepareOptionsMenu. If the test fails, a toast explains
            // instead, and the item still counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    boolean playingPlaylist = playlist.isSamePlaylist(audioPlaylist);
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast38345_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38345_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        processed = true;
                    }
                }
                if (!processed) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    processed = true;
                }
                break;
            // Share text prefers the service's now-playing text followed by the item uri. Next it
            // uses the playlist's current item through describeItem. Last it uses the listening_to
            // string with the theme name. The no_track text is never shared as a title.
            case R.id.share:
                processed = true;
                String message = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        message += getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeItem(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ResourceLookup.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.preferences:
                // intent was declared in the share case; the switch body is one scope, so the
                // variable is simply assigned here.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            // The repeat options need a playlist; without one they stay unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list state on every pause persists the scroll position and the current track
     * whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * lookup for pendingTrackItem: live streams ask Downloader for stream info unless the URL
     * failed before, assets read their file descriptor, and other items go through StreamInfoTask.
     * When a result arrives, the progress dialog is removed and dialog 2 is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title falls back to the track_has_no_title text instead of
                        // hiding the row.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out, when the restored offset can be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Copied into a final local so the listeners below capture this item even if
            // pendingTrackItem changes later.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // hasNewHtml is false for a null URL or for the one that failed last time. In
                    // that case empty stream info is shown without a network request.
                    if (hasNewHtml(item.uri)) {
                        final String url = item.uri;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo metadata) {
                                if (metadata != null) {
                                    showTrackInfo(item, metadata);
                                } else {
                                    // Don't ask this URL again for stream info
                                    lastBadHtml = url;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            }
                            @Override
                            public void onError(String badUrl, int errorCode) {
                                lastBadHtml = url;
                            }
                        };
                        pendingTrackItem = item;
                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[] {url});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // The listener posts to the handler, so removeDialog and showDialog run on the
                    // main thread. Artist, album and year come from the metadata or become empty,
                    // and the description comes from the item.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Assets may sit in a subfolder named by playlist.folder. For folder
                            // "audio" and uri "ep1.mp3" the file opened is "audio/ep1.mp3"; a null
                            // or empty folder opens the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            String file = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without a pending item, the dialog moves straight to dialog 2 with an empty item
                // and empty info.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), StreamInfo.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once, then posts the dialog swap to the main thread: dialog 3
     * is removed, the fields are filled, the scroll resets to the top and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title becomes the item title, a blank line, then the song title; for
     * example "My Station", line break, line break, "Song A". The shoutcast text then lists
     * status, current and unique listeners, peak, maximum and bitrate on separate lines. With null
     * or StreamInfo.empty(), the plain item title is used and the shoutcast text is empty. Artist,
     * album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastInfo;
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A status of 0 reads as offline, and any other value reads as online.
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URL other than the last failed one. After a failure on "s1" it returns
     * false for "s1" and true for "s2".
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the two managed dialogs, and onPrepareDialog fills them before every show.
     * Cancelling the progress dialog stops the running lookup and removes the dialog, so the next
     * showDialog(3) builds a fresh one. Closing the info dialog, by OK or by cancel, clears
     * showingTrackInfo so that it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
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
     * Loads the content ad again into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata lookup with interruption allowed and drops the pending item and
     * the service reference; the unbinding itself is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expanded playlist is expanded again; a saved one is loaded again.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast38345_PlaylistManager.readStatus(this);
            // The status is whatever the playlist manager last recorded. Any status other than
            // EXPANDED or SAVED leaves the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Uses the same one-day maximum age (86400000 ms) as a normal onCreate.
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down roughly in reverse of onStart. It saves an expanded playlist unless the manager
     * is already saving or expanding, cancels the cache sync and unbinds the audio service. It
     * then detaches the cache from the adapter, saves and unbinds the cache, and unregisters all
     * four receivers. The bind-requested flags are reset along with the bound flags, so the next
     * onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast38345_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot)null);
        }
        // saveCache runs before the unbind below, while cacheService still holds the bound
        // service; after that block the field would be null.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // trackTitleView is dropped so setStatusText looks it up again next time.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, or swaps in the current playlist and cache service, and
     * restores the saved scroll position. It then handles one pending auto-play once both a
     * playlist and the service exist. Because && binds tighter than ||, a track starts when the
     * service is stopped, or when it is paused on a different playlist. A playback that is already
     * playing is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38345));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean audioHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !audioHasPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is reset even when nothing was started, so the launch request is
                // used at most once.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean audioHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !audioHasPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to Podcast38345_playlist.json, then shows the spinner. PLAYLIST_EXPANDED, or an
     * ERROR broadcast with status ERROR_EXPANDING, stops the spinner. A playlist with the same id,
     * shuffle and repeat settings is published through setCurrentPlaylist before the request is
     * sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.callara.Podcast38345.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38345_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast38345/podcast_playlist_47";
        builder.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast38345_Episode";
        Podcast38345_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38345_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38345_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38345_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38345_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38345_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * True when the service is bound and holds the playlist shown here, whether or not it is
     * actually playing. The service receiver and prev/next use it to ignore other playlists.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and sends PLAY for the index.
     * If cacheService.getPosition returns 0 or more for the uri, that value goes along as SEEK_TO.
     * The item comes from the adapter, so nothing plays before refreshList has installed one.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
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
                int percentage = cacheService.getPosition(item.uri);
                if (percentage >= 0) {
                    intent.putExtra("com.callara.extra.SEEK_TO", percentage);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The same Intent also binds the service when no connection is held, so
            // audioConnection.onServiceConnected runs again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Save the first visible index and the playback state so the list can be restored later.
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row, for example an empty or not yet laid-out list, is saved as 0,
            // the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save the state in the preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state is stored by its enum name, and the current track as
                        // an index, which can be -1.
                        editor.putString("playerState", playlist.playbackState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }
                    editor.commit();
                }
            }
        }
    }

    // Restore the scroll position to the saved index (0 means the top of the list).
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Without the item, progressRunning
     * remembers the request, so onCreateOptionsMenu starts the spinner, and the request is saved
     * across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            // Started once the refresh menu item is available
            progressRunning = true;
        }
    }

    /**
     * Always clears progressRunning, so a stopped spinner is not restarted by the next menu
     * creation.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * The playlist to save travels through the static setCurrentPlaylist slot rather than in the
     * Intent; only the file name is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.callara.Podcast38345.PlaylistManager.action.SAVE", null, this, Podcast38345_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38345_playlist.json");
        Podcast38345_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. A PLAYLIST_NOT_LOADED answer makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.callara.Podcast38345.PlaylistManager.action.LOAD", null, this, Podcast38345_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast38345_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The text is remembered for onSaveInstanceState even when no title view is found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * execute() queues the new task on AsyncTask's default executor; the task captures the current
     * cacheService when it is constructed.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * gives for it exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Moves the current track of the given playlist to the track the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is simply handed over. If the service's
        // playlist is equal to the field playlist, only the playback state is copied. Otherwise
        // the service must hold the same playlist by identity, or the method returns. The index is
        // kept if it still points at the playing item; if not, it is looked up in newPlaylist by
        // item, then by uri. Example: playing item found at index 5 gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This also runs when the service held no playlist, so the bound service ends up
            // holding newPlaylist in every case that reaches here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * On connect, takes the service from the binder's serviceReference, selects the shared and
     * podcast cache files, reactivates playback if this playlist is the one the service holds,
     * gives the cache to the adapter and starts a sync. On disconnect, the adapter loses its cache
     * view, while cacheService keeps the old reference until onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38345_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot)null);
            }
        }
    };

    /**
     * When the service connects: if it holds no playlist or an empty one, this screen's playlist
     * is handed over. If it holds the same playlist, its instance replaces the local one. A
     * different playlist is left in the service untouched. Then the cache sync starts, a pending
     * auto-play fires and the options menu is rebuilt for the go-to-current-track item.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder)binder;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Adopting the service's instance means later getCurrentIndex and
                    // playbackState reads here see the values the service updates.
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                startCacheSync();
                // The track starts here without checking the service state, unlike refreshList,
                // which first checks whether the service is stopped or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Builds the long-press menu for one episode. The group id names the action and the item id
     * carries the episode index, which onContextItemSelected decodes. Remote, non-live items that
     * are not downloaded get download (11, 12), cancel (13), stream (14), pause (16), stop (17)
     * and rewind (18) entries, chosen by cache state and playback. Other items get play (15),
     * pause, stop, rewind and delete (19). Without a cache service, only share (4) can appear.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent = true;
                if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean canDownload = false;
                        String urlString = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheState currentState = cacheService.getStatus(urlString);
                            // Download is offered only when the cache state is none of QUEUED,
                            // DOWNLOADING, DOWNLOADED or PLAYING; download-and-play is
                            // additionally hidden while the item is STREAMING.
                            if (currentState != CacheItem.CacheState.QUEUED && currentState != CacheItem.CacheState.DOWNLOADING && currentState != CacheItem.CacheState.DOWNLOADED && currentState != CacheItem.CacheState.PLAYING) {
                                canDownload = true;
                            }
                        }
                        if (canDownload) {
                            if( cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING ) {
                                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canCancel = false;
                    String ourUri = item.uri;
                    if (cacheService != null && cacheService.getStatus(ourUri) == CacheItem.CacheState.DOWNLOADING) {
                        canCancel = true;
                    }
                    if (canCancel) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    ourUri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheState cacheState = cacheService.getStatus(ourUri);
                        // Stream is hidden while the item is already streaming, downloading,
                        // downloaded or playing.
                        if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        menu.add(14, index, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and the
                    // pressed row is its current index. For other rows, rewind appears only if the
                    // cache holds a saved position greater than 0 for the uri.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's own playbackState, which
                    // syncWithServicePlaylist copies from the service. Play stays available unless
                    // this very row is current and playing.
                    AudioService.PlaybackState currentState = playlist.playbackState;
                    if (!isCurrent || currentState != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // Pause is offered while playing or preparing, and stop in any state
                        // except Stopped.
                        if (currentState == AudioService.PlaybackState.Playing || currentState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (currentState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in populateContextMenu, using the item id as the episode
     * index. An item id of -1 or an unknown group goes to the superclass. Groups 1 to 3 set a
     * ringtone, notification or alarm sound after the write-settings check. Group 4 shares, 6
     * opens track info, 11 and 12 download with and without auto-play, 13 cancels, 14 and 15 play,
     * 16 pauses, 17 stops, 18 rewinds and 19 deletes.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId != -1) {
            processed = true;   // Unless the default case passes the selection on to the superclass
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            // Without write-settings access, the request is remembered and the
                            // user is asked to open the system settings screen; onActivityResult
                            // then resumes it.
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                String message = describeItem(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceLookup.getName(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // With a bound cache the deletion is a direct call; otherwise the
                                // same request goes to the cache service as a DELETE Intent
                                // through startService.
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 15:
                    playTrack(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Track info goes through the managed dialogs: showDialog(3) shows the
                            // progress dialog, and onPrepareDialog starts the lookup for
                            // pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the row the service is playing, the service seeks to 0 and the saved
                        // cache position is reset. For any other row only the saved position is
                        // reset, so playTrack sends no saved resume point.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setLevel(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThisPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct from earlier
                            // download-and-play requests for other episodes. It is handed to the
                            // cache service together with the download.
                            int requestCode = IdGenerator.nextId();
                            // The title is passed as the description, so buildPlayIntent adds it
                            // as the TITLE extra when it is non-empty.
                            PendingIntent playIntent = pendingPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemId);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                default:
                    processed = false;  // Let the superclass process it
                    break;
            }
        }
        return processed || super.onContextItemSelected(item);
    }

    /**
     * Synchronizes the cache state of each playlist item with the cache files and the current playback.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        // Taken on the main thread when the task is created, so the background work keeps its own
        // reference even after onStop clears the activity field.
        private final AudioCacheService cacheService = Podcast38345.this.cacheService;

        /**
         * Same test as the activity's cacheFileExists, evaluated against the service captured when
         * the task was created.
         */
        private boolean cacheFileExists(String fileName) {
            return cacheService != null && fileName != null && fileName.length() > 0
                    && new File(cacheService.getFilePath(fileName)).exists();
        }
        /**
         * This runs off the main thread, so it reads the activity fields once into locals. It
         * reconciles each cached entry with the files on disk and the service's playback.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            Playlist playlist = Podcast38345.this.playlist;
            AudioService audioService = Podcast38345.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean resumeDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service holds this playlist, currentItem is the item it plays.
                    // Otherwise it is AudioItem.empty(), and the current-item updates below are
                    // skipped because isPlaylist is false.
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled at each step, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean equalsCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.containsEntry(urlString)) {
                                CacheItem cacheItem = cacheService.getItem(urlString);
                                // Two markers are reconciled with the disk. The downloaded flag is
                                // cleared when storage or the file is gone. A DOWNLOADED state
                                // without the flag either gets the flag, when the file is present,
                                // or is reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setFlag(urlString, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(urlString, true);
                                    } else {
                                        cacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads are restarted for remote, non-live items when
                                // downloads are allowed. A PLAYING or STREAMING state left on an
                                // item that is not the service's current item of this playlist
                                // becomes STOPPED.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !equalsCurrentItem)) {
                                    cacheService.setStatus(urlString, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. If the service is neither,
                            // continue leaves the cache state as it was.
                            if (isPlaylist && equalsCurrentItem) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(urlString, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flag and the DOWNLOADED state are
                    // checked against the disk; continue skips the update mark for entries that
                    // already match.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            if (cacheService.containsEntry(urlString)) {
                                CacheItem cacheItem = cacheService.getItem(urlString);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(urlString, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setFlag(urlString, true);
                                    } else {
                                        cacheService.setStatus(urlString, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = Podcast38345.this.cacheService;
            }
            // updated tells onPostExecute whether the list needs redrawing.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so the adapter is notified there; a cancelled
            // task or a run with no change skips the redraw.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Accepts broadcast Intents from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the list. DELETED shows a toast only when the uri belongs to this
         * playlist. LOADED for either cache file reruns the sync and redraws. ERROR shows the
         * message that was sent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uriString);
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uriString) != -1) {
                        Toast.makeText(Podcast38345.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two files selected in onStart and cacheConnection trigger a resync;
                // loads of any other cache file are ignored.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast38345_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38345.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Accepts broadcast Intents from AudioService to do something useful with playback position, etc.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service holds this screen's playlist, so another
         * screen's playback never updates this list. STATE_CHANGED redraws the rows,
         * POSITION_CHANGED moves the seek bar and time label, and ERROR puts the message in the
         * track title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.callara.extra.STATE");
                int currentPlayerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int pos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Handles the answers to loadPlaylist, expandPlaylist and savePlaylist. A loaded or expanded
     * playlist is read from the static getCurrentPlaylist slot, given the default repeat mode and
     * the current shuffle mode, synced with the service and shown. A loaded playlist is saved
     * again, and an expansion stops the spinner. A NOT_LOADED answer triggers an expansion
     * instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when the service is bound and holds either no playlist or the
                // same playlist as the one shown before the swap. A service holding some other
                // playlist gives false, so that playback is not replaced.
                boolean wasPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Podcast38345_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Saving right after a load writes the playlist back with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean wasPlaying = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Podcast38345_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("com.callara.Podcast38345.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38345.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of the enum's constants.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        // Only a failed expansion is handled here; it stops the spinner that
                        // expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
            if ("com.callara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Before Android 6.0 (VERSION_CODES.M) there is no runtime write-settings grant, so the result
     * is true. From then on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean availability = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            availability = Settings.System.canWrite(this);
        } else {
            availability = true;
        }
        return availability;
    }

    /**
     * True when the device reports a phone type other than NONE, or when no TelephonyManager is
     * returned. setRingtone uses it to refuse type 1 without telephony.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean isAvailable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isAvailable;
    }

    /**
     * One listener handles both OK and Cancel by switching on the button constant it receives;
     * back or a touch outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Holds a ringtone request, with codes 1 to 3 and the episode index, across the write-settings
     * screen and the storage permission prompt; -1 means there is none.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry,
                        // and its result returns to onActivityResult with code 50.
                        intent.setData(Uri.parse("package:com.callara"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for type 1, a phone is available; each failure shows its
     * own toast. On success, SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneAvailable() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

    /** Request access to external storage using the specified request code, then assign the selected item as the
     *  designated system sound.  Request codes 1, 2 and 3 select the ringtone, the notification sound and the
     *  alarm sound.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
        // Without storage permission, the request stays in the pending fields and the method
        // returns; onRequestPermissionsResult finishes it. A rationale dialog is shown first when
        // the system says one is due.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38345.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                // The callback method gets the result of the request.
            }
            return;
        }
        // Request code 3 maps to ringtone type 4, matching getRingtoneTypeName, which accepts only
        // 1, 2 and 4.
        switch (requestCode) {
            case 1:
                setRingtone(index, 1);
                break;
            case 2:
                setRingtone(index, 2);
                break;
            case 3:
                setRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Callback for the result from {@link Podcast38345#setRingtoneWithPermission(int, int)
     * setRingtoneWithPermission} after requesting permissions. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The index comes from pendingRequestIndex, which was stored when the request
                    // started.
                    setRingtone(pendingRequestIndex, 1);
                } else {
                    // Permission denied or request cancelled
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, 2);
                } else {
                    // Permission denied or request cancelled
                }
                break;
            }
            case 3:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, 4);
                } else {
                    // Permission denied or request cancelled
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared after every result, including requests that were passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must map request
     * code 3 to type 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringID;
        switch (ringtoneType) {
            case 1:
                stringID = R.string.ringtone;
                break;
            case 2:
                stringID = R.string.notification_sound;
                break;
            case 4:
                stringID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringID);
    }

    /**
     * Storage counts as mounted only in the MEDIA_MOUNTED state; read-only media is reported as a
     * separate state and fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null when the menu is not built yet or refresh is hidden; in that case the spinner methods
     * only update progressRunning.
     */
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether dialog 2 is up. It is saved so that onCreate passes 0 instead of one day to the
     * playlist load while the dialog is being restored.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;    // Set to true in onRetainCustomNonConfigurationInstance(); set to false in onPause()
}
