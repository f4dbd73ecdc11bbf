/*
 * Activity that lists one podcast's episodes and drives playback, downloads, sharing, track info
 * and ringtone assignment for them. It talks to AudioService and AudioCacheService, which are
 * bound in onStart and unbound in onStop. It hears back from them and from
 * Podcast38389_PlaylistManager through local broadcast receivers registered in the same pair of
 * callbacks. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by the playlist manager, whose broadcasts install the result and hand it to the
 * audio service. Long-press entries are tagged in populateContextMenu with a group id that
 * onContextItemSelected switches on, with the row index as the item id. CacheSyncTask reconciles
 * cache entries with files on disk and with the player's state whenever a service connects or a
 * cache file finishes loading.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, episode-click and context-menu listener, so the adapter created
 * in refreshList is given this instance for all three roles. The view click handler serves the
 * transport, shuffle and repeat controls by view id.
 */
public class Podcast38389 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //--- statics ---
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Gates the Download and Download-and-play entries in populateContextMenu. It is static and
     * keeps the Java default of false until assigned, and while false neither entry is offered.
     */
    private static boolean downloadActionsEnabled;

    //--- static methods ---
    private static Intent buildPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title)
    {
        // Builds the explicit AudioService intent that a download-and-play later fires. It carries
        // the track index, player type 2, the playlist id rather than the list itself, the
        // manager's action prefix, an optional title, and a PendingIntent that asks the playlist
        // manager to load Podcast38389_playlist.json.
        Intent intent = new Intent(
                "com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra(
                "com.callara.extra.PLAYER_TYPE", 2);

        // A null playlist only leaves out the id extra; the track index and the other extras are
        // still sent.
        if (playlist != null) {
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra(
                "com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38389_PlaylistManager.getActionPrefix());

        // An empty title is treated like null and not put in the intent.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.callara.extra.TITLE", title);
        }

        Intent loadIntent = Podcast38389_PlaylistManager.createLoadIntent(
                context, "Podcast38389_playlist.json");
        // PendingIntents are matched by request code plus intent, so a fresh code from IdGenerator
        // keeps this load intent apart from earlier ones. With flags 0, a matching older one would
        // otherwise be returned with its old extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context, IdGenerator.nextId(), loadIntent, 0);
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code.
     * Download-and-play (group 11) passes IdGenerator.nextId() and hands the result to the cache
     * service as its autoplay intent.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context, Playlist playlist, int index, String title, int requestCode)
    {
        return PendingIntent.getService(
                context, requestCode,
                buildPlayIntent(context, playlist, index, title), 0);
    }

    //--- fields ---
    private LocalBroadcastManager localBroadcastManager;
    /**
     * startProgressWhenReady records a refresh-spinner request made while the refresh menu item
     * did not yet exist. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh
     * item at all. Both are saved and restored with the instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True when Playlist.isExpandable accepts the track arrays. In that case the list comes from
     * the playlist manager, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * List shown by the adapter. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, and when the bound service already holds the same playlist, in which case the
     * service's instance is adopted.
     */
    private Playlist playlist;
    private CacheSnapshot adapterSource;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * -1 means not yet looked up. onCreate fills it from ResourceLookup.getId, and both share
     * paths pass it to ResourceLookup.getName for their fallback text.
     */
    int defaultSwatchIndex = -1;
    private int toolbarSwatch;

    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved across recreation
     * so onPrepareDialog refills the dialog, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;

    /**
     * Each place that starts a sync cancels the previous task first, and onStop cancels and drops
     * it, so onPostExecute of a replaced task skips its redraw.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * pendingPermissionRequest and pendingTrackIndex carry a ringtone request (group 1, 2 or 3
     * plus the row index) across the rationale dialog, the runtime prompt and the system
     * write-settings screen. -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Reloaded from PodcastPreferences.getDefaultPlayMode in every onStart, so STREAM only holds
     * before the first start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so a new message replaces the text of the one
     * already shown instead of queueing another.
     */
    private Toast toast = null;

    private int uiFlagMask = -536870913;
    private int uiFlagMaskCopy = -536870913;

    private AudioService audioService;
    /**
     * audioBound turns true only in onServiceConnected. audioBindPending marks a bindService call
     * not yet answered, which stops onStart from binding twice and lets onStop unbind a binding
     * that never connected.
     */
    private boolean audioBound = false;
    private boolean audioBindPending = false;
    private AudioCacheService cacheService;
    /**
     * Same pair for the cache service. onStop unbinds only when cacheBound is set, and then clears
     * both flags and the service reference.
     */
    private boolean cacheBound, cacheBindPending;

    /**
     * Checked by onContextItemSelected for groups 1, 2 and 3. While a flag is false its group
     * returns without doing anything.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-row share entry (group 4) and its handler. showShareAction
     * decides whether the toolbar share item stays and is pinned as an action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped by the blink runnable after each run, so the current-time label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate and reapplied by onPrepareDialog, and it is reset to 0 whenever new
     * info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Text of the track-info dialog. The info callbacks fill it on the main thread and it is saved
     * with the instance state. A null or empty field hides its heading, divider and text, except
     * the title, which falls back to a placeholder.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Built in the constructor around the runnable that toggles the current-time label.
     */
    private BlinkTimer blinker;
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted from fetch callbacks touch dialogs and fields on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Last status message, saved with the instance state so onCreate can put it back into the
     * title view after recreation.
     */
    private String statusText;

    /**
     * Rotation of the default display read in onCreate; -1 until then or when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * playFirstPending asks for track 0 to start once a service and a list are both present.
     * autoPlayTrack holds the index from the launch intent's AutoPlayTrack extra, -1 when none.
     * Whichever of refreshList or the audio connection runs with both present consumes them.
     */
    private boolean playFirstPending;
    private int autoPlayTrack = -1;

    /**
     * pendingItem is the item whose info the progress dialog (id 3) is fetching. trackInfoTask is
     * the running fetch, kept so the dialog's cancel handler and onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed or returned nothing, saved with the
     * instance state. A request for the same URI skips the network and shows the dialog without
     * server details. It is volatile so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    //--- constructors ---
    public Podcast38389()
    {
        // Each run shows or hides the time label according to blinkVisible and then flips the
        // flag, so successive runs make the label blink. Nothing happens before currentTimeView
        // has been looked up.
        blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = ! blinkVisible;
                }
            }
        });
    }

    //--- overrides / overloads ---
    @Override
    public void populateContextMenu(ContextMenu menu, int index)
    {
        // A missing playlist or an out-of-range index leaves the menu completely empty, without
        // even a header.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        String url;

        // Every play, download and rewind entry depends on the cache service, so before it binds
        // only the share entry can appear.
        if (cacheService != null) {

            // This branch covers items playable without a download: a null item, a non-remote or
            // local-file item, or a remote one already downloaded. A remote item not yet
            // downloaded goes to the download and stream branch below.
            if (item == null || item.isRemote() == false || item.isLocalFile() ||
                    cacheService.isDownloaded(item.uri)
                    )
            {
                // handled means this row is the current track of the playlist the service holds.
                // The state comes from playlist.playbackState, which syncPlaylistWithService
                // copies from the service.
                boolean handled = (audioService != null) && playlist.isSamePlaylist(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                AudioService.PlaybackState playerState = playlist.playbackState;
                // For the current row while Paused the menu gets Play, Stop and, past position 0,
                // Rewind. While Playing it gets Pause and Stop instead of Play.
                if (!handled || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(15, index, 0,
                            R.string.audio_context_menu_play);
                }

                if (handled) {
                    if (playerState == AudioService.PlaybackState.Playing ||
                            playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getPosition(item.uri) > 0) {
                    // On a row that is not current, Rewind appears when the cache service reports
                    // a stored position above zero for the item's URI.
                    menu.add(18, index, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when a downloaded copy exists.
                if (item != null && cacheService.isDownloaded(item.uri)) {
                    menu.add(19, index, 0,
                            R.string.audio_context_menu_delete);
                }

            } else {
                CacheItem.CacheState cacheState;

                // Download and Download-and-play need downloadActionsEnabled and a cache status
                // other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Download-and-play is
                // hidden as well while the item is STREAMING, leaving plain Download.
                if (downloadActionsEnabled) {
                    url = item.uri;
                    boolean enable = (cacheService != null) &&
                            (cacheState = cacheService.getStatus(url)) != CacheItem.CacheState.QUEUED &&
                            cacheState != CacheItem.CacheState.DOWNLOADING &&
                            cacheState != CacheItem.CacheState.DOWNLOADED &&
                            cacheState != CacheItem.CacheState.PLAYING;
                    if (enable) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                url = item.uri;
                // Cancel download appears only while the cache status is DOWNLOADING.
                boolean downloading = (cacheService != null) && cacheService.getStatus(
                        url) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) {
                    menu.add(13, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                url = item.uri;
                // Stream appears unless the status is STREAMING, DOWNLOADING, DOWNLOADED or
                // PLAYING. Unlike the download test, a QUEUED item still gets it, and a STREAMING
                // one does not.
                boolean current = (cacheService != null) &&
                        (cacheState = cacheService.getStatus(url)) != CacheItem.CacheState.STREAMING &&
                        cacheState != CacheItem.CacheState.DOWNLOADING &&
                        cacheState != CacheItem.CacheState.DOWNLOADED &&
                        cacheState != CacheItem.CacheState.PLAYING;
                if (current) {
                    menu.add(14, index, 0,
                            R.string.audio_context_menu_stream);
                }

                // In this branch pause and stop read the live service state through isPlaying and
                // isPaused, rather than playlist.playbackState as the branch above does.
                boolean handled = (audioService != null) && playlist
                        .isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(
                        index);
                if (handled) {
                    if (audioService.isPlaying()) {
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop, and Rewind based on the player position, need a playing or paused
                    // service. A stopped current row falls back to the cached position to decide
                    // on Rewind.
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getPosition(item.uri) > 0) {
                    menu.add(18, index, 0,
                            R.string.audio_context_menu_rewind);
                }
            }
        }

        // Share does not depend on the cache service, so it is the only entry possible before that
        // service binds.
        if (shareEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Opens the episode detail screen for the tapped row. The intent carries only TRACK_INDEX, and
     * the list itself is handed over through Podcast38389_PlaylistManager.setCurrentPlaylist. The
     * launch is wrapped in an ActivityLauncher given to AdLoader.showInterstitial.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        // Negative indices are ignored; RecyclerView.NO_POSITION is -1.
        if (index < 0) {
            return;
        }

        Intent i = new Intent(this, Podcast38389_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing detail activity in the task, closing the
        // ones above it, instead of stacking another copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", index);

        Podcast38389_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, i));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38389_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. Whether permission was granted is read again through
     * canWriteSettings rather than from resultCode. If granted, the stored ringtone request
     * resumes; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result, code 50 included, still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport controls by view id. Play, pause and stop go to the bound service as start intents
     * built from its own action strings. Prev and next go to the service only when it holds this
     * playlist; otherwise they move the local cursor.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play needs a bound service. It hands this playlist to the service first, then asks for
        // the current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.callara.extra.TRACK_INDEX", index);
                startIntent.putExtra(
                        "com.callara.extra.PLAYER_TYPE",
                        2);

                startService(startIntent);

                String audioId = getAnalyticsEventName();
                String event = getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev is sent to the service. Otherwise only
            // the highlighted row moves and the adapter redraws, or a toast reports that no
            // playlist exists.
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent startIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(startIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlayOrder();
            int msgResId;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                msgResId = R.string.audio_shuffle_is_on;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                msgResId = R.string.audio_shuffle_is_off;
            }

            String msg = getString(msgResId);
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
            // mode reads as OFF, so the first tap selects ONE_TRACK and stores it in the service
            // and preferences.
            Playlist.RepeatMode mode =
                    playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the row index set by populateContextMenu, and the group id picks the action.
     * Unknown groups go to the base class. Every listed group returns true, even when its
     * preconditions fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // INVALID_POSITION (-1) cannot be a row index, so such items are passed to the base class
        // untouched.
        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 15: {
                playTrack(index);

                String audioId = getAnalyticsEventName();
                String event = getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause and stop (16 and 17) act only when the row is the service's current track
                // of this same playlist. The service is set to player type 2 and made active
                // before the intent is sent.
                boolean handled = (audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (handled) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }

            case 17: {
                boolean handled = (audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (handled) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent startIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;
            }

            case 18: {
                // Rewind (18) on the service's current row seeks the player to 0 and calls
                // setLevel(uri, 0) on the cache service. On any other row only setLevel runs. The
                // adapter redraws only when one of these happened, and nothing runs without both a
                // service and a playlist.
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    handled = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (handled) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setLevel(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        handled = true;
                        cacheService.setLevel(playlist.getUri(index), 0);
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    // Delete (19) calls the bound cache service directly. When it is not bound, a
                    // DELETE start intent with the URI is sent instead, so the request still
                    // reaches the service.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.callara.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.callara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Download (12) applies only to remote items that are not live streams.
                        // AUTOPLAY false in the fallback intent marks it apart from group 11.
                        if (audioItem.isRemote() &&
                                audioItem.type.isLiveStream() == false) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.callara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.callara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }

            case 13: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isRemote() &&
                                audioItem.type.isLiveStream() == false) {
                            // Download-and-play (11) builds the play PendingIntent first with a
                            // fresh request code. It is then given to the cache service with
                            // autoplay on, either by a direct startDownload call or as the
                            // AUTOPLAY_INTENT extra of a start intent.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPlayPendingIntent(
                                    this, playlist, index, audioItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.callara.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                            "com.callara.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                String audioId = getAnalyticsEventName();
                                String event = getActivityTitleForAnalytics();
                            } else {
                                // A null PendingIntent starts no download and shows the
                                // audio-service error toast instead.
                                Toast.makeText(
                                        this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }

            case 14: {
                // Stream (14) uses the same playTrack path as Play (15).
                playTrack(index);

                String audioId = getAnalyticsEventName();
                String event = getActivityTitleForAnalytics();
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        // Track info (6) records the item and opens the progress dialog.
                        // onPrepareDialog for id 3 then starts the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            case 4: {
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The per-row share text comes from buildTrackDescription. If it is empty,
                        // the text falls back to listening_to with the name looked up for
                        // defaultSwatchIndex.
                        String prompt = buildTrackDescription(audioItem);
                        if (prompt.length() == 0) {
                            prompt = getString(
                                    R.string.listening_to,
                                    ResourceLookup.getName(this, defaultSwatchIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, prompt);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 1:
            case 2:
            case 3: {
                // Groups 1 to 3 select ringtone, notification or alarm. The group id is reused as
                // the permission request code, and the row index rides along so the sound can be
                // set once permission arrives.
                boolean enabled = false;
                switch (groupId) {
                    case 1:
                        enabled = ringtoneEnabled;
                        break;
                    case 2:
                        enabled = notificationEnabled;
                        break;
                    case 3:
                        enabled = alarmEnabled;
                        break;
                }

                if (!enabled) {
                    break;
                }

                // Two permissions are involved: write-settings is checked here, and
                // setRingtoneWithPermission then checks external-storage writing.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(groupId, index);
                } else {
                    requestWriteSettingsPermission(groupId, index);
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Sets up the list and restores dialog, fetch and refresh state after recreation, then decides
     * where the playlist comes from. An expandable list is requested from the playlist manager; a
     * fixed one is built from the resource arrays and shown at once. If the manager is already
     * loading or expanding, no new request is made and the spinner is started when it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38389_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the adapter contents do not change its own
        // size, which suits the frequent notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSwatchIndex == -1) {
            defaultSwatchIndex = ResourceLookup.getId(this);
        }

        boolean haveSavedTrackInfoDescription = false;
        if (savedInstanceState != null) {
            boolean value = savedInstanceState.getBoolean(Bundle_ShowingTrackInfo);
            showingTrackInfo = value;

            lastBadHtml = savedInstanceState.getString(Bundle_LastBad7Html);

            // A saved pendingItem means a track-info fetch was interrupted by recreation. It
            // counts like an open dialog when the max age is chosen below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(Bundle_GettingTrackInfo);
            if (pendingItem != null) {
                haveSavedTrackInfoDescription = true;
            }

            trackInfoTitle = savedInstanceState.getString(Bundle_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(Bundle_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(Bundle_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(Bundle_TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(Bundle_TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(Bundle_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(
                    Bundle_TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(Bundle_StatusText);
            // Only non-null saved text is written back into the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    Bundle_StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(
                    Bundle_NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(
                    Bundle_PlaylistIsExpandable);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(
                    Bundle_ListenerAutoPlayTrack, -1);
            intent.getBooleanExtra(
                    Intent_FromNotification, false);
        }

        playFirstPending = false;

        // When the manager is already loading or expanding this playlist, no second request is
        // made.
        if (Podcast38389_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast38389_track_types,
                    R.array.Podcast38389_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 when the track-info dialog was open or being fetched, otherwise
                // 86,400,000 ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || haveSavedTrackInfoDescription ?
                        0L : 86400000L);
            } else {
                // The fixed list uses the same id, source, shuffle and repeat modes, and item
                // class as the list expandPlaylist hands to the manager.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(
                                this);
                builder.id =
                        "Podcast38389/podcast_playlist_51";
                builder = builder.addTracks(
                        this,
                        R.array.Podcast38389_track_files,
                        R.array.Podcast38389_track_titles,
                        R.array.Podcast38389_track_descriptions,
                        R.array.Podcast38389_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.callara" + ".Podcast38389_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only on a fresh start; a recreated activity already restored both flags from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast38389_track_types,
                                R.array.Podcast38389_track_files);
            }
            if (Podcast38389_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the cancelable progress shown while that info is
     * fetched. Managed dialogs are created once per id until removeDialog, so their contents are
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, drops the pending item
                // and removes the dialog, so the next request builds a fresh one. With no task
                // stored, the cancel changes nothing.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Shows share as a pinned action or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A spinner requested while refreshMenuItem was still null is
     * started here, since startRefreshProgress could only record that request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * When the base class signals a delayed ad load, the ad is loaded into the same container
     * onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adContainer);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference. Unbinding
     * has already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that build an intent are launched at the end and count as handled. Items that leave
     * handled false are passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll row is saved before a manual refresh, so restoreScrollPosition in
                // refreshList returns to it when the expanded list arrives.
                saveListState();
                expandPlaylist();

                String audioId = getAnalyticsEventName();
                String event = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                boolean isSamePlaylist = false;
                int idx = -1;
                // goto_current_track opens the detail screen only when the service holds this
                // playlist and it has a current index. onPrepareOptionsMenu applies the same test
                // for visibility.
                if (playlist != null && audioService != null) {
                    Playlist playimed = audioService.getPlaylist();
                    isSamePlaylist = playlist.isSamePlaylist(playimed);
                    idx = playlist.getCurrentIndex();
                }

                if (isSamePlaylist && idx != -1) {
                    intent = new Intent(this, Podcast38389_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", idx);

                    Podcast38389_PlaylistManager.setCurrentPlaylist(playlist);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // The repeat menu items set the mode directly and pass null as the message, so no
            // toast is shown.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            }

            // Toolbar share prefers what the service is playing: listening_to with the now-playing
            // text, unless it is empty or the no_track text, then a space and the item URI.
            // Example: now-playing text Ep 5 and URI a.mp3 give listening_to(Ep 5) followed by
            // a.mp3. Without an active track, the playlist's current row is described instead.
            case R.id.share: {
                String prompt = "";
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(
                            getString(R.string.no_track))) {
                        prompt = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (prompt.length() > 0) {
                            prompt += ' ';
                        }
                        prompt += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    prompt = buildTrackDescription(audioItem);
                }
                // The last fallback uses the name looked up for defaultSwatchIndex when neither
                // the service nor the playlist gave any text.
                if (prompt.length() == 0) {
                    prompt = getString(R.string.listening_to,
                            ResourceLookup.getName(this, defaultSwatchIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT, prompt);
                startActivity(sharingIntent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                }
                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        if (! handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll row, playback state and current index on every pause, and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * For dialog 2, copies the stored fields into the inflated view, showing each heading, divider
     * and text only for non-empty values. For dialog 3, starts the info fetch for pendingItem.
     * Live streams go through Downloader, assets through AssetInfoTask and the rest through
     * StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the flag is off or the view has not been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the
                    // title, unlike the other sections.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View divider = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                divider = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);

                    if ((descriptionText != null)) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would be limited by the old content height.
                            sv.post(new Runnable() {
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Live streams are queried over the network as Shoutcast, asset items are read from
            // the APK, and other items go through a stream info task.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is not queried again. It goes straight to
                    // the dialog with empty info, showing only its title and description.
                    boolean needCheck = differsFromLastBadHtml(item.uri);
                    if (needCheck) {
                        pendingItem = item;

                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null result records the URI as bad, so the next request for
                                // that stream skips the network.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                lastBadHtml = item.uri;
                                // onStreamInfo follows with StreamInfo.empty() and opens the dialog.
                            }
                        };

                        Downloader task = new Downloader(listener);
                        // Stored so that cancelling the progress dialog or onDestroy can cancel
                        // the download.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    // The listener clears the fetch fields at once but posts the
                                    // dialog swap to the handler, so removeDialog and showDialog
                                    // run on the main thread whichever thread delivers the result.
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoTitle = item.title;
                                                // Non-stream items carry no server details, so that
                                                // section is blanked and hidden. A null info blanks
                                                // artist, album and year as well.
                                                trackInfoShoutcast = "";
                                                trackInfoArtist = info != null ? info.artist : "";
                                                trackInfoAlbum = info != null ? info.album : "";
                                                trackInfoYear = info != null ? info.year : "";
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
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths get the playlist folder as a prefix when it is
                            // non-empty. For example, folder podcasts and URI ep1.mp3 open
                            // podcasts/ep1.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Podcast38389.this,
                                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(
                                    Podcast38389.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * goto_current_track is visible only with a playlist and a bound service that holds the same
     * playlist, and only when that playlist has a current index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean handled = (playlist != null) && (audioService != null);
            if (handled) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                int idx = playlist.getCurrentIndex();
                handled = playing && (idx != -1);
            }
            gotoItem.setVisible(handled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the context-menu groups passed through setRingtoneWithPermission. The
     * literals 1, 2 and 4 passed on are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM values.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, granted or denied, including codes
        // handled by the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to a stopped activity re-syncs an expandable list from the manager's stored
     * status. EXPANDED triggers a fresh expansion, and SAVED reloads the file with the same
     * 86,400,000 ms max age used at startup. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast38389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the framework keeps state across a configuration change; the next onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog text, fetch target, last failed stream and refresh flags under the same
     * Bundle_ keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only an unfinished fetch is saved, so onCreate can tell an interrupted fetch from none
        // by a null check.
        if (pendingItem != null) {
            outState.putParcelable(Bundle_GettingTrackInfo, pendingItem);
        }

        outState.putString(Bundle_LastBad7Html, lastBadHtml);

        outState.putBoolean(Bundle_ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // it is not written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(Bundle_TrackInfoScrollY, trackInfoScrollY);
            }
        }

        outState.putString(Bundle_TrackInfoTitle, trackInfoTitle);
        outState.putString(Bundle_TrackInfoAlbum, trackInfoAlbum);
        outState.putString(Bundle_TrackInfoArtist, trackInfoArtist);
        outState.putString(Bundle_TrackInfoYear, trackInfoYear);
        outState.putString(Bundle_TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(Bundle_TrackInfoDescription, trackInfoDescription);

        outState.putBoolean(Bundle_StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(Bundle_NeedRefreshAction, needRefreshAction);
        outState.putBoolean(Bundle_PlaylistIsExpandable, playlistExpandable);

        outState.putString(Bundle_StatusText, statusText);
    }

    /**
     * Reloads the play mode, binds both services and registers the four receivers. Each step is
     * guarded so a repeated onStart without onStop does not double them. With the cache already
     * bound, only the cache files are selected again, which the connection callback otherwise
     * does.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        if (! audioBound && ! audioBindPending) {
            audioBindPending = true;
            Intent startIntent = new Intent(
                    "com.callara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(
                    "com.callara.extra.PLAYER_TYPE",
                    2);
            // BIND_AUTO_CREATE creates the audio service for the binding without starting it;
            // playback is started later through startService calls.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBindPending) {
            cacheBindPending = true;
            Intent startIntent = new Intent(
                    "com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(startIntent);

            bindService(startIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // audio_cache.dat becomes the current cache file and Podcast38389_cache.dat is
            // preloaded. The LOADED receiver reacts to either file name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38389_cache.dat");
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction(
                    "com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction(
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction(
                    "com.callara.AudioCache.broadcast.DELETED");
            filter.addAction(
                    "com.callara.AudioCache.broadcast.LOADED");
            filter.addAction(
                    "com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction(
                    "com.callara.AudioCache.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter. Broadcasts without categories still match,
            // because a filter only rejects intents carrying categories it lacks.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                // LocalBroadcastManager keeps these broadcasts inside the app process.
                localBroadcastManager.registerReceiver(cacheServiceReceiver,
                        filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callara.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.callara.Podcast38389.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * sync, and unbinds the audio service. It then detaches the cache from the adapter, saves the
     * cache, unbinds it and unregisters the receivers. saveCache gets the service reference before
     * cacheService is set to null.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (! Podcast38389_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is unbound too, because bindService registers the connection before
        // it connects.
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            adapter.setCacheService((CacheSnapshot) null);
        }

        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = cacheBindPending = false;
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

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // trackTitleView is looked up again on demand by setStatusText.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh spinner and drops a request not yet replayed.
        stopRefreshProgress();
    }

    /**
     * -1 means no swatch and keeps the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int color) {
        if (swatchIndex != -1) {
            toolbarSwatch = swatchIndex;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //--- public inner classes ---
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        protected void onCancelled() {
        }

        /**
         * Runs in the background over every playlist item that has a cache entry. A downloaded
         * flag without its file is cleared; a DOWNLOADED status becomes the flag when the file
         * exists, or NONE when it does not. With a service bound, it also resubmits QUEUED
         * downloads, stops stale PLAYING or STREAMING entries, and writes the service's state onto
         * the current item. The result tells onPostExecute whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] bparams) {
            // The playlist field is read once, so a list swapped in by a broadcast during the run
            // does not mix two lists in one pass.
            Playlist playlist = Podcast38389.this.playlist;
            // Read once as well, because onStop may clear the field while this runs.
            AudioCacheService cacheService = Podcast38389.this.cacheService;
            boolean result = false;

            if (playlist != null && cacheService != null) {
                boolean hasExternalStorage =
                        StorageUtils.isExternalStorageAvailable();
                boolean hasNetworkConnection =
                        StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    Playlist playing = playlist.isSamePlaylist(audioService.getPlaylist()) ?
                            playlist : null;
                    // When the service holds another playlist, playing is null, which alone keeps
                    // the final block from touching any row, and AudioItem.empty() is compared
                    // instead of the service's item.
                    AudioItem audioItem = playing != null ? audioService.getCurrentItem() : AudioItem.empty();

                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        // Cancellation is checked before each item, so a newer sync or onStop
                        // stops the loop between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isPlaying = item.isSameAs(audioItem);

                            if (cacheService.containsEntry(itemKey)) {
                                CacheItem cacheItem = cacheService.getItem(itemKey);
                                if (cacheItem.downloaded) {
                                    // A file counts as present only with external storage
                                    // available and a non-empty file name whose path exists.
                                    // Without storage, every downloaded flag in this list is
                                    // cleared.
                                    boolean fileExists = hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (! fileExists) {
                                        cacheService.setFlag(itemKey, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        cacheService.setFlag(itemKey, true);
                                    } else {
                                        cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items are resubmitted only when downloading is allowed,
                                // and never for local items or live streams.
                                if (hasNetworkConnection && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && item.type.isLiveStream() == false) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else {
                                    // For example, an item left STREAMING from earlier while the
                                    // service now plays another track is set to STOPPED.
                                    if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) && (playing == null || ! isPlaying)) {

                                        cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and untouched while stopped.
                            if (playing != null && isPlaying) {
                                if (audioService.isPlaying()) {
                                    boolean isStreaming = audioService.isStreaming();
                                    cacheService.setStatus(itemKey, isStreaming ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and play states stay as stored.
                    int max = playlist.size();
                    for (int i = 0; i < max; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (cacheService.containsEntry(itemKey)) {
                                CacheItem cacheItem = cacheService.getItem(itemKey);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (! fileExists) {
                                        cacheService.setFlag(itemKey, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasExternalStorage && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        cacheService.setFlag(itemKey, true);
                                    } else {
                                        cacheService.setStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (Podcast38389.this.playlist != null) {
                    cacheService = Podcast38389.this.cacheService;
                }
            }

            return result;
        }

        /**
         * Only a run that was not cancelled and changed something redraws the list.
         */
        protected void onPostExecute(Object version) {
            if (! isCancelled()) {
                boolean modified = (Boolean) version;
                if (modified && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * A receiver for playlist manager broadcasts
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both install the manager's current playlist with repeat OFF and the
         * computed play order, sync it with the service and redraw. LOADED also saves it again.
         * EXPANDED stops the spinner even when no list was delivered. NOT_LOADED falls back to
         * expandPlaylist, and an ERROR with status ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // handled is computed before playlist is replaced, so it tests the service against
                // the old list. The service is given the new list when it had none, or when it
                // held the list being replaced.
                boolean handled = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist argv = Podcast38389_PlaylistManager.getCurrentPlaylist();
                if (argv != null) {
                    playlist = argv;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylistWithService runs before refreshList, so the new list already
                    // carries the service's current index and playback state when rows are bound.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    // savePlaylist also sets the manager's current playlist to this list before
                    // starting the SAVE request.
                    savePlaylist();

                    if (handled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so refresh and goto_current_track reflect the
                    // new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handled = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist argv = Podcast38389_PlaylistManager.getCurrentPlaylist();
                if (argv != null) {
                    playlist = argv;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (handled) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if ("com.callara.Podcast38389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.callara.Podcast38389.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra(
                        "com.callara.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * STATUS_CHANGE redraws the rows. DELETED shows a toast when the URI belongs to this list.
         * LOADED for either cache file starts a new sync and redraws. ERROR shows a non-empty
         * message as a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }

            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast38389.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(
                        "com.callara.extra.FILENAME");
                if (filename != null && (filename.equals(
                        "audio_cache.dat") ||
                        filename.equals(
                                "Podcast38389_cache.dat")
                )
                        ) {
                    // The previous sync is cancelled so only the newest one redraws when it
                    // finishes.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String em = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (em != null && em.length() > 0) {
                    Toast.makeText(Podcast38389.this, em, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so playback of
         * another list does not touch this screen's seek bar, rows or status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.callara.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.callara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and time label move only once a seek bar exists. The label is
                    // looked up on first use and formatted by TimeFormatter.
                    int pos = intent.getIntExtra(
                            "com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(
                                R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra(
                        "com.callara.extra.ERROR_MESSAGE");

                // A service error replaces the track title text and is kept in statusText for
                // recreation.
                if (extra != null) {
                    setStatusText(extra);
                }
            }
        }
    }

    //--- private methods ---
    private String buildTrackDescription(AudioItem item)
    {
        // Builds listening_to text from the title, an optional parenthesised album, artist and
        // date, and the URI. Example: title Ep 5, album A, no artist, a date and URI a.mp3 give Ep
        // 5 (A, date) a.mp3. With no title only the URI is used; a null item gives an empty
        // argument.
        String metadata = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        // A comma follows the album only when an artist follows it; the date adds
                        // its own comma after either, so album plus date reads album, date.
                        if (haveArtist) {
                            title += ", ";
                        }
                    }

                    if (haveArtist) {
                        title += artist;
                    }

                    if (haveYear) {
                        Date date = DateParser.parse(year);
                        if (haveAlbum || haveArtist) {
                            title += ", ";
                        }
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // The title is non-empty here, so the URI is joined to it with one space.
                metadata = (title.length() > 0 ? title + ' ' : title) + item.uri;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    metadata = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, metadata);
    }

    private boolean canWriteSettings()
    {
        // Before API 23, write-settings access is granted at install, so the answer is true. From
        // 23 on, the per-app setting is read through Settings.System.canWrite.
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    private boolean differsFromLastBadHtml(String url)
    {
        // True for a non-null URI that is not the last failed stream; a null URI is never checked.
        return url != null && ! url.equals(lastBadHtml);
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the list from the four resource arrays and to save
        // it to Podcast38389_playlist.json afterwards. An empty list with this screen's id,
        // source, modes and item class is set as the manager's current playlist first. The spinner
        // starts at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent(
                "com.callara.Podcast38389.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Podcast38389_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id =
                "Podcast38389/podcast_playlist_51";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara" + ".Podcast38389_Episode";
        Podcast38389_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38389_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38389_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38389_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38389_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38389_playlist.json");
        intent.putExtra(
                "com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing gives podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        if (playOrder == null) {
            playOrder = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playOrder;
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        // Maps a RingtoneManager type to its display string. Any other value throws, so callers
        // pass only the three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resId);
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE is refused a ringtone.
        TelephonyManager manager = (TelephonyManager) getSystemService(
                TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount is rejected.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds this playlist, in any playback state. Prev, next and the
        // audio receiver use it to decide whether the service or the local cursor is in charge.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved JSON file with the given max age.
        // PlaylistManagerReceiver handles the answer, and PLAYLIST_NOT_LOADED there triggers
        // expandPlaylist.
        Intent intent = new Intent(
                "com.callara.Podcast38389.PlaylistManager.action.LOAD",
                null, this, Podcast38389_PlaylistManager.class);
        intent.putExtra(
                "com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38389_playlist.json");
        intent.putExtra(
                "com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void playTrack(int index)
    {
        // Moves the playlist cursor first, then plays the adapter's item at that index. Without an
        // adapter item or a bound service, only the cursor moves.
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
            Intent startIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(
                    "com.callara.extra.TRACK_INDEX", index);

            if (cacheService != null) {
                int position = cacheService.getPosition(item.uri);
                // Only a stored position of zero or more is sent as SEEK_TO.
                if (position >= 0) {
                    startIntent.putExtra("com.callara.extra.SEEK_TO",
                            position);
                }
            }

            startService(startIntent);
            // trackTitleView is dropped so the next setStatusText looks the view up again.
            trackTitleView = null;

            // The service reference can outlive a lost connection, since onServiceDisconnected
            // clears only audioBound, so the same intent is used to bind again.
            if (! audioBound) {
                audioBindPending = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void refreshList()
    {
        // Creates the adapter on the first call. Later calls swap in the current playlist and,
        // when bound, the cache service. It then restores the saved scroll row and runs any
        // pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast38389);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheService(cacheService);
                }
            }
        }

        restoreScrollPosition();

        boolean handled;
        if (playlist != null && audioService != null) {
            // The launch index starts playing only when the service is stopped, or paused on
            // another list. It is cleared either way, so it fires at most once from here.
            if (autoPlayTrack >= 0) {
                handled = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service qualifies and a paused one only
                // when it holds another list; a playing service is not interrupted.
                if (audioService.isStopped() ||
                        audioService.isPaused() && ! handled) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                handled = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && ! handled) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // Stores the request, explains the need, and on OK opens the write-settings page for this
        // package with request code 50, which onActivityResult resumes. Any other button, or
        // cancelling, clears the pending pair.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.callara"));
                                startActivityForResult(intent,
                                        50);
                                break;
                            }

                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void restoreScrollPosition()
    {
        // Reads the row saved by saveListState from this activity's private preferences,
        // defaulting to row 0.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylist()
    {
        // The intent carries only the file name; the list itself goes through setCurrentPlaylist
        // just before the request is sent.
        Intent intent = new Intent(
                "com.callara.Podcast38389.PlaylistManager.action.SAVE",
                null, this, Podcast38389_PlaylistManager.class);
        intent.putExtra(
                "com.callara.PlaylistManager.extra.FILENAME",
                "Podcast38389_playlist.json");
        Podcast38389_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveListState()
    {
        // Stores the first fully visible row, or 0 when none is fully visible. With a playlist it
        // also stores the playback state's name and the current index. commit writes
        // synchronously.
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt(PREFS_LIST_INDEX, index);
                    if (playlist != null) {
                        ed.putString(PREFS_PLAYER_STATE,
                                playlist.playbackState.name());
                        ed.putInt(PREFS_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void setStatusText(String text)
    {
        // The text is stored even when the view cannot be found, so a recreation can still show
        // it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Applies the mode to the service and the playlist, each only if present, and stores its
        // name under REPEAT_MODE in a separate shared preferences file. A null or empty message
        // shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences p = getSharedPreferences(
                "com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString(PREFS_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // requestCode is the context-menu group (1 ringtone, 2 notification, 3 alarm) and is
        // reused as the runtime-permission request code, so onRequestPermissionsResult can tell
        // which sound type was asked for.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a rationale dialog comes first, and its OK asks again with
            // the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast38389.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale the system prompt is shown straight away, and its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // When permission is already granted, the group maps to its RingtoneManager type and
            // the sound is set now, then the pending pair is cleared.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Checks in order for mounted storage, a playlist and a valid index, then refuses live
        // streams, and refuses the ringtone type on devices without telephony. Notification and
        // alarm sounds pass that last test. The work goes to SetRingtoneService with the item, the
        // playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra(
                                "com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener posListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both OK and Cancel; the which argument tells them apart.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, posListener)
                .setNegativeButton(android.R.string.cancel, posListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // Clears the fetch state at once, then on the main thread closes the progress dialog and
        // fills the dialog fields for a stream.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;

                    // The comparison with StreamInfo.empty() is by reference, so only that object
                    // counts as no information.
                    boolean haveInfo = streamInfo != null && streamInfo != StreamInfo.empty();
                    if (haveInfo) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title goes under the stream title after a blank line.
                        String title = streamInfo.getSongTitle().length() > 0 ?
                                item.title + eol + eol + streamInfo.getSongTitle() : item.title;
                        trackInfoTitle = title;
                        // Any non-zero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, each on its own line.
                        shoutcastText = getString(streamInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    // Points the audio service at the given playlist, keeping the current track if it is the same list
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // When the service holds a list that is not equal to the field but is the same playlist as
        // the new one, the current track is carried over. The service's index is kept while it
        // still points at the service's item; otherwise the item is searched in the new list,
        // first as an item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (! currentPlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist is left alone, and its list is not
                    // replaced.
                    if (! currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || ! AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // -1 or an index outside the new list leaves the new list's own cursor
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The state is copied whenever the service has a list; populateContextMenu reads
                // it for current rows.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service with no list at all simply adopts the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void startRefreshProgress()
    {
        // The flag is set first and cleared only when the menu item exists, so a call made before
        // onCreateOptionsMenu leaves a request for it to replay.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshProgress()
    {
        // Also drops a request that onCreateOptionsMenu has not yet replayed.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //--- private variables ---
    private final static String Bundle_ShowingTrackInfo = "ShowingTrackInfo";
    /**
     * Keys shared by onSaveInstanceState and onCreate; each pair has to use the same constant for
     * a value to survive recreation.
     */
    private final static String Bundle_TrackInfoTitle = "TrackInfoTitle";
    private final static String Bundle_TrackInfoAlbum = "TrackInfoAlbum";
    private final static String Bundle_TrackInfoArtist = "TrackInfoArtist";
    private final static String Bundle_TrackInfoYear = "TrackInfoYear";
    private final static String Bundle_TrackInfoDescription = "TrackInfoDescription";
    private final static String Bundle_GettingTrackInfo = "GettingTrackInfo";
    private final static String Bundle_TrackInfoShoutcast = "TrackInfoShoutcast";
    private final static String Bundle_TrackInfoScrollY = "TrackInfoScrollY";
    private final static String Bundle_LastBad7Html = "LastBad7Html";
    private final static String Bundle_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private final static String Bundle_NeedRefreshAction = "NeedRefreshAction";
    private final static String Bundle_PlaylistIsExpandable = "PlaylistIsExpandable";
    private final static String Bundle_StatusText = "StatusText";

    /**
     * Keys in this activity's private preferences written by saveListState, except REPEAT_MODE,
     * which setRepeatMode writes to a separate shared file.
     */
    private final static String PREFS_CURRENT_TRACK = "currentTrack";
    private final static String PREFS_LIST_INDEX = "listIndex";
    private final static String PREFS_PLAYER_STATE = "playerState";
    private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Launch-intent extra that onCreate reads only on a fresh start to pick a track to auto-play.
     */
    private final static String Bundle_ListenerAutoPlayTrack = "AutoPlayTrack";

    private final static String Intent_FromNotification = "fromNotification";

    //--- private inner classes ---
    private ServiceConnection audioConnection = new ServiceConnection() {
        // A service with no list, or an empty one, receives this playlist. One that holds the same
        // playlist has its instance adopted, so the screen and the service share one cursor and
        // state. A service busy with another list keeps it. A cache sync then starts and any
        // pending auto-play runs.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If get() yields null, the playlist work is skipped and only the options menu is
            // refreshed.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(playing)) {
                    playlist = playing;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playing);
                    }
                }

                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the cache files, reactivates the audio service when it holds this playlist,
            // hands the cache to the adapter and starts a new sync.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38389_cache.dat");

            boolean restartPlay = (audioService != null) && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (restartPlay) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // The adapter loses its cache view, but cacheService itself stays set until onStop.
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService((CacheSnapshot) null);
            }
        }
    };

    private Runnable positionUpdater = new Runnable() {
        // Copies the service position into the seek bar and label, showing 0:00 when the position
        // is -1. It reposts itself after 1000 ms while the service is playing, so the loop ends
        // once playback pauses or stops until it is posted again.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(
                                    R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                    TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(
                                    R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };
}
