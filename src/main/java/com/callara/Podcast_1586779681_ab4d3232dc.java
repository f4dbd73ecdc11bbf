/*
 * Shows a podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks the PlaylistManager service to load or expand it.
 * The manager's answer arrives as a local broadcast, and PlaylistManagerReceiver then installs the
 * playlist, refreshes the list and hands the playlist to the audio service. onStart binds both
 * services and registers four local receivers, and onStop unbinds them, unregisters the receivers
 * and saves state. Context-menu, toolbar and button actions become service intents or direct
 * service calls, while a background CacheSyncTask brings each item's cache state in line with the
 * files on disk and the player.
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
 * Acts as its own click, episode-click and context-menu listener: the PlaylistAdapter created in
 * refreshList receives this object three times and calls back into onEpisodeClick and
 * populateContextMenu for each row.
 */
public class Podcast_1586779681_ab4d3232dc extends AndromoActivity
                            implements
                                View.OnClickListener,
                                PlaylistAdapter.EpisodeClickListener,
                                PlaylistAdapter.ContextMenuListener
{
    /**
     * Both of these are created in onCreate. Receivers, service connections and playTrack call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the id has not been looked up yet. onCreate fills it from ResourceLookup, and the
     * share actions use it to build the fallback "listening to" text when no track text is
     * available.
     */
    int fallbackTitleId = -1;

    /**
     * This is the playlist shown in the list. PlaylistManagerReceiver replaces it on load or
     * expand, and the audio connection replaces it with the service's instance when both describe
     * the same playlist. CacheSyncTask reads it from a worker thread.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so the reference survives the
     * unbind done in onStop. Most uses guard against null because the connection arrives
     * asynchronously after bindService.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection;
    private CacheSnapshot cacheSnapshot;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Holds the uri whose stream-info download last reported an error. isNewHtml compares against
     * it so the same uri is not fetched again. It is saved and restored through the instance
     * state. The field is volatile because the download listener may write it off the main thread.
     */
    volatile String lastBad7Html;
    /**
     * Set true just before showDialog(2) and cleared by the dialog's OK and cancel handlers. It is
     * saved in the instance state and decides whether onPrepareDialog fills the info view.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, reset to 0 for each new info request, and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state so onCreate can put the
     * same text back into the title view.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone request (code 1, 2 or 3, plus the
     * playlist position) across the permission dialogs and the system settings screen. -1 in
     * either field means no request is pending, and every exit path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private Toast toast = null;
    /**
     * Its runnable toggles the visibility of the elapsed-time label on each tick.
     */
    private BlinkTimer blinkTimer;
    /**
     * Polls the service position once a second while playing and reschedules itself only while the
     * service reports isPlaying.
     */
    private Runnable seekBarUpdater;
    private boolean blinkOn = false;
    /**
     * Created when the activity object is constructed, which happens on the main thread, so
     * runnables posted here from task callbacks update views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from the stored default play mode each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    /**
     * Static, so the value is shared by every instance of this activity. It gates the two download
     * entries in populateContextMenu.
     */
    private static boolean downloadEnabled;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These fields belong to the track-info dialog flow. trackInfoTask is the running fetch,
     * gettingTrackInfo is the item being fetched, and the trackInfo strings are what
     * onPrepareDialog(2) renders. All of them are written into the instance state so a recreated
     * activity can show the same dialog.
     */
    TrackInfoTask trackInfoTask;
    AudioItem gettingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * audioBound is true only between onServiceConnected and the unbind. audioBinding is true once
     * bindService has been issued. onStart checks both flags so a second bind is not issued while
     * a connection is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;

    /**
     * autoPlayFirst and autoPlayTrack describe a pending automatic start. autoPlayTrack holds the
     * index from the launching intent, and -1 means none. Whichever runs first, the audio
     * connection or refreshList, consumes the request and resets it.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    private boolean showShareAction = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is carried through the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the refresh menu item exists.
     * onCreateOptionsMenu replays it once the item has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Switches for the ringtone, notification, alarm and share context-menu entries.
     * onContextItemSelected checks them again before acting, so a disabled entry does nothing even
     * if it is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean playlistExpandable;
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private int swatchColor;

    /**
     * Shared by all instances. isParentReachable passes it the activity and a style name to decide
     * whether up navigation is offered.
     */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker
            = new AndromoActivity.NavigationHelper();

    // region Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the audio service's local broadcasts. Every action is ignored unless the
         * service is currently holding a playlist that isSamePlaylist matches with this activity's
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't respond to play state notifications unless they are from the activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            // A play-state change only needs the rows redrawn so their state icons update.
            // notifyDataSetChanged rebinds every visible row.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.callara.extra.STATE");
                intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);

                // Update flag images.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and relabel the elapsed time only while a
                // seek bar is attached. The time label is looked up once and then cached in
                // currentTimeView.
                if (seekBar != null)
                {
                    final int p = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(p);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatTime(p));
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
                // The error text goes through setTrackTitle, so it also lands in statusText and
                // survives recreation through the saved instance state.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the cache service's local broadcasts and turns download-state changes into list
     * refreshes, toasts or a new cache sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A status change for any item can change its row, so the whole list is rebound.
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // so deletions started from other screens stay silent here.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                    {
                        String text = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast_1586779681_ab4d3232dc.this, text, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null)
                {
                    // Only the two cache files this activity selects react here: the shared one
                    // set by setCurrentFile and the per-activity one passed to preloadFile. Once
                    // either has loaded, a fresh CacheSyncTask reconciles the entries and the list
                    // redraws straight away.
                    if (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1586779681_ab4d3232dc_cache.dat"))
                    {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                // Cache errors with an empty or missing message produce no toast.
                String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast_1586779681_ab4d3232dc.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registered in onStart for the two result actions that SetRingtoneService broadcasts after
     * setAsRingtone starts it.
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
     * Receives the PlaylistManager's results for the load, expand and save requests made by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the playlist was loaded, take it over, refresh the displayed list and save it.
            if ("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the field is replaced, so the comparison is made against
                // the playlist the service may already hold. A service with no playlist also
                // counts as playing this one, so it receives the new list.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always starts with repeat OFF and the activity's shuffle mode,
                // whatever values were stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Podcast_1586779681_ab4d3232dc_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field assignment and carries the
                    // service's current track and playback state into the new instance before the
                    // service receives it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A freshly loaded playlist is written back through the manager straight away.
                    savePlaylist();
                    if (playingThisPlaylist)
                    {
                        // The service receives the same instance the list shows, so index changes
                        // made by either side are visible to the other.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The menu is rebuilt so onPrepareOptionsMenu can re-check whether the
                    // go-to-current-track item should show.
                    supportInvalidateOptionsMenu();
                }
            }
            // If the playlist could not be loaded, expand it instead.
            else if ("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays. expandPlaylist asks the manager to save the result afterwards.
                expandPlaylist();
            }
            // If the playlist was expanded, get the current playlist and refresh the displayed list.
            else if ("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // This mirrors the loaded case but skips savePlaylist, because the expand intent
                // already carried SAVE_AFTER_EXPANDING set to true.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Podcast_1586779681_ab4d3232dc_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner started by expandPlaylist stops even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            }
            else if ("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.callara.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it stops the
                    // refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    }

    // endregion Broadcast receivers

    public Podcast_1586779681_ab4d3232dc()
    {
        // Both service connections and both timer runnables are built in the constructor because
        // they capture this activity and its fields.
        audioServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                // The service object is reached through the binder's serviceReference. get() can
                // return null, and the null check that follows then skips the playlist hand-off.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                audioBound = true;

                if (playlist != null && audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null && audioPlaylist.size() != 0)
                    {
                        // When the service already holds a non-empty copy of the same playlist,
                        // the activity adopts the service's instance so the current index and
                        // playback state match. A non-empty, different playlist is left alone and
                        // keeps playing.
                        if (playlist.isSamePlaylist(audioPlaylist))
                        {
                            playlist = audioPlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                ((PlaylistAdapter)adapter).setPlaylist(audioPlaylist);
                        }
                    }
                    else
                    {
                        // When the service has no playlist, or an empty one, it receives this
                        // activity's playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }

                    // Once the service is known, the cache sync can also update the current
                    // track's playing, streaming or paused state.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    // A specific track from the launching intent takes precedence over
                    // autoPlayFirst, and both requests are cleared once one of them runs. Example:
                    // AutoPlayTrack=4 plays index 4, then leaves autoPlayTrack=-1 and
                    // autoPlayFirst=false.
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

                // Runs even when no playlist was handed over, so the go-to-current-track menu item
                // reflects the new connection.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the bound flag drops here. The audioService reference and audioBinding keep
                // their values, so onStart will not rebind while audioBinding is still true.
                audioBound = false;
            }
        };

        cacheServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder)
            {
                // The shared cache file is selected as current, and then the per-activity file is
                // preloaded. When loading finishes, the service broadcasts LOADED with the file
                // name, and AudioCacheServiceReceiver starts a sync for either name.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");

                String filename = "Podcast_1586779681_ab4d3232dc_cache.dat";
                audioCacheService.preloadFile(filename);
                // If the audio service is playing this playlist, flag it as updated.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setActive(true);
                }
                // The adapter gets the cache service so rows can show download and position state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    ((PlaylistAdapter) a).setCacheService(audioCacheService);

                // An immediate sync runs against whatever entries are already in memory. A second
                // one follows when the LOADED broadcast arrives.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Clears the snapshot and detaches the adapter from the cache so rows stop
                // querying a service that is gone.
                cacheBound = false;
                cacheSnapshot = null;
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    ((PlaylistAdapter) a).setCacheService((CacheSnapshot) null);
            }
        };

        // The label is set from blinkOn before blinkOn flips. Since blinkOn starts false, the
        // first tick hides the label, the second shows it, and so on.
        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // Keeps the seek bar and elapsed time in step with the player while it plays.
        seekBarUpdater = new Runnable()
        {
            // A position of -1 from the service still goes to setProgress, but the label then
            // reads "0:00" instead of a formatted time.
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
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // The runnable reposts itself only while playing, so a pause ends the loop
                        // and something must post it again to restart.
                        if (audioService.isPlaying())
                            seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        };
    }

    // region AndromoActivity overrides

    @Override
    protected boolean isParentReachable()
    {
        // Up navigation depends on the shared helper deciding that a parent screen can be reached
        // for this activity.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Analytics label for this screen type.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title, taken from the same string resource onCreate uses for the toolbar.
        return getString(R.string.Podcast_1586779681_ab4d3232dc_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Returning false leaves window colouring to the base activity's default handling.
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // The episode list is not a detail screen.
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this to inflate the screen, which must contain the recycler,
        // track_title, time_current and contentAdLayout views used elsewhere.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The toolbar is enabled, so the options menu built below has somewhere to show.
        return true;
    }

    /**
     * The body is empty and super is not called, so leaving through the home button triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * -1 means no swatch colour was found, and in that case the previous swatchColor is kept.
     */
    @Override protected void onToolbarSwatchReady(int color, int index)
    {
        if (color != -1)
            swatchColor = color;
    }

    // endregion AndromoActivity overrides

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        // A PendingIntent that differs only in its extras matches an existing one. Callers
        // therefore pass a distinct requestCode, such as IdGenerator.nextId(), so one playlist
        // position does not overwrite another.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        // Player type 2 is the value this activity gives the audio service everywhere. The
        // playlist id is added only when a playlist exists, and the title only when it is
        // non-empty.
        Intent intent = new Intent("com.callara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.callara.extra.TRACK_INDEX", index);
        intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("com.callara.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.callara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586779681_ab4d3232dc_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("com.callara.extra.TITLE", title);
        // The play intent also carries a PendingIntent for the manager's load of this playlist's
        // JSON file. It gets its own fresh request code so it does not collide with other load
        // intents.
        Intent loadIntent = Podcast_1586779681_ab4d3232dc_PlaylistManager.createLoadIntent(context,
                "Podcast_1586779681_ab4d3232dc_playlist.json");
        intent.putExtra("com.callara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    private void loadPlaylist(long expireAfterMillis)
    {
        // The manager is handed the playlist file name and a maximum age. onCreate passes 0 or 24
        // hours, and onRestart passes 86,400,000 ms, which is 24 × 60 × 60 × 1000.
        Intent intent = new Intent("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.action.LOAD",
                null, this, Podcast_1586779681_ab4d3232dc_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779681_ab4d3232dc_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMillis);
        startService(intent);
    }

    @Override
    public void onStart()
    {
        // onStart binds both services and registers receivers. Every step is guarded so a start
        // that follows a stop without destruction repeats exactly the work onStop undid.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            Intent startIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
            // The START intent carries player type 2, and BIND_AUTO_CREATE creates the service if
            // it is not already running.
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds, so downloads continue while this screen is hidden.
            Intent startIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // If the cache service is still bound from an earlier start, the same two cache files
            // are selected again instead of rebinding.
            audioCacheService.setCurrentFile("audio_cache.dat");

            String filename = "Podcast_1586779681_ab4d3232dc_cache.dat";
            audioCacheService.preloadFile(filename);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start/stop pair registers and unregisters exactly once.
        // localBroadcastManager must already exist from onCreate.
        if (cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            // These five actions match the branches of AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // The actions carry this activity's own prefix, so only results from this activity's
            // playlist manager are received.
            IntentFilter filter = new IntentFilter("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onPause()
    {
        // The scroll position, playback state and current index are saved on every pause, so
        // restoreScrollPosition can return to the same place.
        super.onPause();

        saveListState();
        configChanging = false;
    }

    @Override
    public void onStop()
    {
        // Teardown order matters: the cache sync is cancelled first, then the audio service is
        // unbound, the adapter is detached from the cache, the cache is saved and its service
        // unbound, and finally the receivers are removed.
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Podcast_1586779681_ab4d3232dc_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // cancel(true) requests interruption, and the loop in doInBackground also checks
        // isCancelled on each item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound)
        {
            // audioService is deliberately left set here. Only onDestroy clears it.
            unbindService(audioServiceConnection);
            audioBound = audioBinding = false;
        }

        // The adapter is detached before the cache service is unbound so rows do not query it
        // afterwards.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
            ((PlaylistAdapter) a).setCacheService((CacheSnapshot) null);
        // saveCache is given the current service reference, which can be null if the cache service
        // never connected.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these view references makes setTrackTitle and later lookups find the views
        // again on the next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A pending info request is saved so the recreated activity treats it as a dialog being
        // shown. The keys written here must match the ones onCreate reads.
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing. Otherwise the last stored trackInfoScrollY is dropped.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Nothing is restored here. onCreate reads every saved key instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return. The status the manager last stored
        // decides whether to expand again or to load the saved file, which is accepted if it is
        // under 24 hours old. Any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast_1586779681_ab4d3232dc_PlaylistManager.readStatus(this);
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
    public void onDestroy()
    {
        // The running info fetch is cancelled and the pending item is cleared, so later callbacks
        // find no request in progress.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the "which"
        // argument. Back or an outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        // The task and request fields are cleared at once. The dialog work is posted to the
        // handler so it runs on the UI thread even when called from a download callback.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog(3) dismisses the progress dialog and discards it, so the next
                    // info request builds a fresh one through onCreateDialog.
                    removeDialog(3);

                    String shoutcast = "";
                    // The empty result is compared by reference with StreamInfo.empty(). Only
                    // a real result adds the name and the listener statistics.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String crlf = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        StringBuilder sb = new StringBuilder();

                        // A non-zero status selects the online text, and 0 selects offline. The
                        // listener counts, peak, maximum and bitrate are formatted into their own
                        // lines.
                        int statusId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        sb.append(getString(statusId))
                          .append(crlf)
                          .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                          .append(crlf)
                          .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                          .append(crlf)
                          .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                          .append(crlf)
                          .append(getString(R.string.metadata_bitrate, result.bitrate));

                        shoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Stream info never supplies an artist, album or year, so those fields are set
                    // to empty strings and onPrepareDialog hides their sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) ends in onPrepareDialog, which copies these fields into the
                    // info view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The text is built as title, then an optional parenthesised list of artist, album and
     * formatted date, then the uri. Example: title "Ep 1", artist "Ann", album "Talks", no year,
     * uri u gives "Ep 1 (Ann, Talks) u". With no title, only the uri is used. The result is
     * wrapped in the listening_to string resource.
     */
    private String getListeningToText(AudioItem item)
    {
        String listeningToText = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            String result = title;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear)
            {
                result += " (";
                if (hasArtist)
                {
                    result += artist;
                    if (hasAlbum)
                        result += ", " + album;
                    if (hasYear)
                    {
                        // The year string is parsed by DateParser and shown as an abbreviated
                        // date, not as the raw text.
                        Date date = DateParser.parse(year);
                        result += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasAlbum)
                {
                    result += album;
                    if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        result += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasYear)
                {
                    Date date = DateParser.parse(year);
                    result += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                result += ")";
            }
            if (result.length() > 0)
                result += " ";
            result += item.uri;

            listeningToText = result;
        }
        else
        {
            if (item != null && item.uri != null && item.uri.length() > 0)
                listeningToText = item.uri;
        }

        return getString(R.string.listening_to, listeningToText);
    }

    // Returns true if the given address is not the last one whose info could not be read.
    private boolean isNewHtml(String html)
    {
        // A null address is never treated as new, so no download is started for it.
        return html != null && !html.equals(lastBad7Html);
    }

    private boolean cacheFileExists(AudioCacheService audioCacheService, String filePath)
    {
        // A null service, null name or empty name returns false without touching storage.
        // Otherwise the cache service maps the name to a full path, which is then checked on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Hands the given playlist to the audio service, keeping its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the field before calling, so playlist and newPlaylist are the same object
        // here. When the service holds an equal playlist, only the playback state is copied over.
        // When it holds an unrelated playlist, the method returns and the service keeps its own.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is trusted only while its item at that index is the item
                    // it reports as current. Otherwise the current item is looked up in the new
                    // list, first by item and then by uri. Example: service index -1 with current
                    // item X, and X at position 5 in the new list, gives current index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied from the service so the context menu and saved
                // state reflect what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The hand-off happens whenever the service exists. When the service had no playlist,
            // this is the only step.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void handleStoragePermission(int permissionRequestCode, int itemIndex)
    {
        // The code and index are stored before anything asynchronous happens, because the
        // rationale dialog and onRequestPermissionsResult read them back later.
        pendingRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first. OK re-requests using pendingRequestCode, while Cancel, back or dismissal
            // clears the pending pair. Without a rationale, the system request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast_1586779681_ab4d3232dc.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else
        {
            // Permission is already granted, so the work runs at once: code 1 sets a ringtone, 2 a
            // notification sound and 3 an alarm. The pending pair is then cleared.
            switch (permissionRequestCode)
            {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Below Android M, writing system settings needs no runtime grant, so the method reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int permissionRequestCode, int itemIndex)
    {
        pendingRequestCode = permissionRequestCode;
        pendingItemIndex = itemIndex;

        // OK opens the system screen that manages this package's write-settings grant, using
        // request code 50. onActivityResult picks the request up again from there. Any other
        // button clears the pending pair.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.callara"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // populateContextMenu adds each entry with the action as the group id and the list
        // position as the item id, so the id read here is the playlist index and the group selects
        // the action.
        final int position = item.getItemId();
        if (position != -1)
        {
            int group = item.getGroupId();
            switch (group)
            {
            case 1: // Playlist item context menu ringtone option selected.
                if (ringtoneEnabled)
                {
                    // A ringtone request can chain through several screens: the write-settings
                    // screen (result 50 in onActivityResult), then the storage permission
                    // (onRequestPermissionsResult), and finally setAsRingtone.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                    {
                        handleStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Playlist item context menu notification option selected.
                if (notificationEnabled)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                    {
                        handleStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Playlist item context menu alarm option selected.
                if (alarmEnabled)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                    {
                        handleStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // Playlist item context menu share option selected.
                if (shareEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null)
                        {
                            // The listening-to text is built from the item's title, artist, album,
                            // year and uri. The fallback title is used only if that text comes
                            // back empty.
                            String listeningToText = getListeningToText(playlistItem);
                            if (listeningToText.length() == 0)
                                listeningToText = getString(R.string.listening_to, ResourceLookup.getName(this, fallbackTitleId));

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Setting gettingTrackInfo before showDialog(3) makes onPrepareDialog(3) start the
            // metadata fetch for that item.
            case 6: // Playlist item context menu track info option selected
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        gettingTrackInfo = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Playlist item context menu download & play option selected.
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    // Only remote items that are not live streams can be downloaded.
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this play PendingIntent from replacing one
                        // made for another item. The cache service fires it when the download
                        // allows playback.
                        int nextId = IdGenerator.nextId();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, position, playlistItem.title, nextId);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(playlistItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                String actionDownload = "com.callara.AudioCache.action.DOWNLOAD";
                                Intent downloadIntent = new Intent(actionDownload, null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.callara.extra.FROM_URI", playlistItem.uri);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Playlist item context menu download option selected.
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isRemote() && !playlistItem.type.isLiveStream())
                    {
                        // A plain download passes no play intent. The intent fallback sets
                        // AUTOPLAY to false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(playlistItem.uri, false);
                        }
                        else
                        {
                            String actionDownload = "com.callara.AudioCache.action.DOWNLOAD";
                            Intent downloadIntent = new Intent(actionDownload, null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.callara.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Playlist item context menu cancel download option selected.
                // Cancelling needs the bound cache service. There is no intent fallback, so
                // nothing happens while it is unbound.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14: // Playlist item context menu stream option selected.
            case 15: // Playlist item context menu play option selected.
                // Stream and play both start the track through playTrack, which also resumes from
                // any stored position.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Playlist item context menu pause option selected.
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing. Otherwise the entry does nothing.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Playlist item context menu stop option selected.
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // Playlist item context menu rewind option selected.
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;
                    // If the selected item is the current track in the playlist used by the audio service,
                    // rewind it and reset its stored position.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setLevel(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // Otherwise, just reset the stored position of the selected item.
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setLevel(playlist.getUri(position), 0);
                        updated = true;
                    }
                    // The list redraws only if a position was actually reset.
                    if (updated)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Playlist item context menu delete option selected.
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        // Deletion goes to the bound service, or through a DELETE intent when it
                        // is unbound. Either way, the DELETED broadcast later produces the toast
                        // in AudioCacheServiceReceiver.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(playlistItem.uri);
                        }
                        else
                        {
                            String actionDelete = "com.callara.AudioCache.action.DELETE";
                            Intent intent = new Intent(actionDelete, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class. Every known group returns true even when a
                // feature switch turns it off.
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onEpisodeClick(int position)
    {
        // A negative position means the row had no valid adapter position, so the click is
        // ignored.
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1586779681_ab4d3232dc_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The episode screen receives the playlist through the manager's static current playlist,
        // not through the intent. The interstitial ad may show before ActivityLauncher starts the
        // screen.
        Podcast_1586779681_ab4d3232dc_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int index)
    {
        // The group ids added here must match the cases in onContextItemSelected. With no bound
        // cache service, only the share entry can appear.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Remote items that aren't downloaded get download, cancel and stream options next to the
            // playback options; all other items get the playback options and a delete option.
            if (audioCacheService != null)
            {
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
                {
                    if (downloadEnabled)
                    {
                        String uri = item.uri;
                        CacheItem.CacheState status;
                        // status is assigned inside the first comparison and reused by the later
                        // ones. Download is offered when the state is none of QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING. Download & play is also withheld while the item
                        // is STREAMING.
                        boolean enabled = audioCacheService != null
                                    && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        if (enabled)
                        {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;
                    boolean enabled = audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                    if (enabled)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    uri = item.uri;
                    CacheItem.CacheState status;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    enabled = audioCacheService != null
                            && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheState.STREAMING
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    if (enabled)
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    // For items that are not downloaded, pause and stop depend on the service's
                    // live flags. Rewind uses the service position for the current track, or the
                    // cached position for any other item.
                    boolean isActivePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isActivePlaylist && playlist.isCurrentIndex(index);
                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (audioCacheService.getPosition(item.uri) > 0)
                    {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isActivePlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isActivePlaylist && playlist.isCurrentIndex(index);
                    // For local or downloaded items, the playlist's stored playbackState decides.
                    // Example: the current track is Playing, so Play is hidden and Pause, Stop and
                    // possibly Rewind show. When it is Paused, Play and Stop show but Pause does
                    // not.
                    AudioService.PlaybackState state = playlist.playbackState;
                    boolean showPlay = !isCurrentTrack || state != AudioService.PlaybackState.Playing;

                    if (showPlay)
                        menu.add(15, index, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        if (audioCacheService.getPosition(item.uri) > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    if (item != null)
                    {
                        // Delete is offered only when the cache reports the file as downloaded.
                        if (audioCacheService.isDownloaded(item.uri))
                            menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    // region OnClickListener implementation

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands the service this playlist and starts from its current index, or from
                // 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.callara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, prev and next are sent to the service.
                // Otherwise only the playlist's own index moves and the rows redraw.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Not playing this playlist: just move the playlist's current index back.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Not playing this playlist: just move the playlist's current index forward.
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
                // missing playlist counts as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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

    // endregion OnClickListener implementation

    private static String getEventName()
    {
        // Always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private void setAsRingtone(int playlistItemIndex, int ringtoneType)
    {
        // The checks run in this order: storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for the ringtone type only, the device has
        // telephony. The first failure shows a toast and stops.
        Playlist currentPlaylist = playlist;

        // Make sure the external storage is mounted before trying to set the ringtone.
        if (!isExternalStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null)
        {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(playlistItemIndex))
                item = currentPlaylist.getItem(playlistItemIndex);
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone can only be set on a device with telephony.
                if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist's asset folder and the
                // ringtone type, and reports back through the broadcasts SetRingtoneReceiver
                // listens for.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.callara.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.callara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.callara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
            else
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        String name;
        // Only the three RingtoneManager types used by the context menu are accepted. Any other
        // value throws IllegalArgumentException.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        name = getString(id);
        return name;
    }

    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        // Storage counts as available only in the MEDIA_MOUNTED state, so a read-only mount is
        // rejected too.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private boolean isCellularDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as cellular. Only PHONE_TYPE_NONE blocks setting a
        // ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Brings the cache status of every playlist item in line with the cache files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * doInBackground runs on a worker thread. It copies the playlist and cache service into
         * locals once, so a reassignment on the UI thread does not switch lists in mid-loop. The
         * result tells onPostExecute whether any entry changed.
         */
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Playlist list = playlist;
            AudioCacheService audioCacheService = Podcast_1586779681_ab4d3232dc.this.audioCacheService;
            boolean statusChange = false;
            if (list != null && audioCacheService != null)
            {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    boolean playingThisPlaylist = list.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() stands in as
                    // the current item, so isCurrentTrack is computed against it instead of the
                    // service's item.
                    AudioItem currentItem = playingThisPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = list.size();
                    int i = 0;
                    while (i < n && !isCancelled())
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A downloaded flag is kept only while storage is available and
                                // the cached file exists. A DOWNLOADED state without the flag is
                                // either confirmed by setting the flag or reset to NONE. Both
                                // outcomes count as a change.
                                if (cacheItem.downloaded)
                                {
                                    boolean keepIt = cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName);
                                    if (!keepIt)
                                    {
                                        audioCacheService.setFlag(uri, false);
                                        statusChange = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean keepIt = cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName);
                                        if (keepIt)
                                            audioCacheService.setFlag(uri, true);
                                        else
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        statusChange = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With automatic download allowed, a QUEUED remote, non-live item
                                // starts downloading. Otherwise a PLAYING or STREAMING state that
                                // belongs to another track, or to another playlist, is reset to
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                        audioCacheService.download(item.uri, false);
                                }
                                else
                                {
                                    if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playingThisPlaylist || !isCurrentTrack)
                                        {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            statusChange = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state is set from the service on every pass,
                            // even when it has no cache entry. While it is playing or paused,
                            // every run therefore reports a change and the list redraws.
                            if (playingThisPlaylist && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    statusChange = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    statusChange = true;
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
                else
                {
                    // Without an audio service, only the flags are checked against the files. Play
                    // states are left as they are.
                    int n = list.size();
                    int i = 0;
                    while (i < n && !isCancelled())
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.containsEntry(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean keepIt = cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName);
                                    if (!keepIt)
                                    {
                                        audioCacheService.setFlag(uri, false);
                                        statusChange = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean keepIt = cacheEnabled && cacheFileExists(audioCacheService, cacheItem.fileName);
                                        if (keepIt)
                                            audioCacheService.setFlag(uri, true);
                                        else
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        statusChange = true;
                                    }
                                }
                            }
                        }
                        i = i + 1;
                    }
                }
            }
            return statusChange;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean statusChange)
        {
            // onPostExecute runs on the UI thread. The list redraws only when the task was not
            // cancelled, something changed, and the view still exists.
            if (!isCancelled() && statusChange && recyclerView != null)
            {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }
    }

    private void expandPlaylist()
    {
        String action = "com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Podcast_1586779681_ab4d3232dc_PlaylistManager.class);
        // An empty playlist with the same folder, item class and modes is installed as the
        // manager's current playlist before the expand request. The track data is passed as four
        // resource array ids. The result arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast_1586779681_ab4d3232dc/podcast_playlist_37";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1586779681_ab4d3232dc_Episode";
        Podcast_1586779681_ab4d3232dc_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.callara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586779681_ab4d3232dc_track_files);
        intent.putExtra("com.callara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586779681_ab4d3232dc_track_titles);
        intent.putExtra("com.callara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586779681_ab4d3232dc_track_descriptions);
        intent.putExtra("com.callara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586779681_ab4d3232dc_track_types);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779681_ab4d3232dc_playlist.json");
        intent.putExtra("com.callara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once. Later calls swap its playlist and attach the cache
            // service only when it is bound.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1586779681_ab4d3232dc));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCacheService(audioCacheService);
                }
            }
            // The scroll position is restored from the value saved by saveListState on every
            // refresh.
            restoreScrollPosition();

            // Auto-play the requested track, or the first one, when the audio service allows it.
            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so autoplay happens when the service is stopped,
                    // or when it is paused on a different playlist. Example: paused on this
                    // playlist means no autoplay. autoPlayTrack is cleared whether or not it
                    // played.
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (autoPlayFirst)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                        playTrack(0);
                }
                // autoPlayFirst is cleared whenever both the playlist and the service exist, even
                // if nothing was started.
                autoPlayFirst = false;
            }
        }
    }

    private void playTrack(int index)
    {
        // The playlist index moves even when nothing can play. The item comes from the adapter, so
        // no adapter or no service means nothing is played.
        AudioItem item = null;
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null)
            item = ((PlaylistAdapter)a).getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", index);

            if (audioCacheService != null)
            {
                // A stored position of 0 or more is sent as SEEK_TO, so playback resumes where the
                // cache recorded it.
                int seekPosition = audioCacheService.getPosition(item.uri);
                if (seekPosition >= 0)
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
            }
            startService(playIntent);

            trackTitleView = null;
            // If the service is not bound, for example after onStop, the play intent is reused to
            // bind, and audioBinding is set so onStart does not bind a second time.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode is applied to the service and the playlist, then committed synchronously to a
        // named preferences file under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.callara.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
                // A single Toast is reused, so quick repeated presses replace its text instead of
                // queueing several toasts.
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

    private void restoreScrollPosition()
    {
        int index = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Reads listIndex from this activity's private preferences, defaulting to 0, and
            // scrolls there.
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, which comes back when no row is fully visible, is stored as 0. The
            // playback state name and current index are saved alongside the list index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        String playerStateString = playlist.playbackState.name();
                        editor.putString("playerState", playerStateString);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.callara.Podcast_1586779681_ab4d3232dc.PlaylistManager.action.SAVE",
                null, this, Podcast_1586779681_ab4d3232dc_PlaylistManager.class);
        intent.putExtra("com.callara.PlaylistManager.extra.FILENAME", "Podcast_1586779681_ab4d3232dc_playlist.json");
        // The manager saves whatever playlist is its current one, so this activity's instance is
        // installed before the SAVE service starts.
        Podcast_1586779681_ab4d3232dc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshAnimation()
    {
        // If the refresh item does not exist yet, the flag stays true and onCreateOptionsMenu
        // starts the animation once the item is found.
        startProgressWhenReady = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshAnimation()
    {
        // The pending flag is cleared even when there is no menu item, so a later
        // onCreateOptionsMenu will not restart the spinner.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service exists and holds a playlist that isSamePlaylist matches with
        // the shown one.
        return audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title)
    {
        // The text is stored first so it survives recreation even while the view is missing. The
        // view is looked up lazily and cached.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String text)
    {
        // The label is looked up once and cached. onStop does not clear this reference.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    // region Toolbar

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null)
        {
            boolean enabled = false;
            // Go to current track shows only when the service plays this playlist and the current
            // index is not INVALID_POSITION (-1).
            if (playlist != null && audioService != null)
            {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isActivePlaylist && currentTrack != android.widget.ListView.INVALID_POSITION)
                    enabled = true;
            }
            menuItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share action is always shown on the toolbar with its icon, or removed entirely when
        // showShareAction is false.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Keeping a reference lets start
        // and stop of the refresh animation expand and collapse its action view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to a three-argument onCreateOptionsMenu with true as the
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        final int itemId = item.getItemId();
        switch (itemId)
        {
        case R.id.preferences:
            Intent prefIntent = new Intent(this, PodcastPreferences.class);
            startActivity(prefIntent);
            break;
        case R.id.refresh:
            // Refresh stores the scroll position before re-expanding, so the rebuilt list reopens
            // at the same rows.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
        case R.id.goto_current_track:
            boolean foundTrack = false;
            // Uses the same test as onPrepareOptionsMenu and opens the episode screen at the
            // current track, or shows a toast when there is none.
            if (playlist != null && audioService != null)
            {
                boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isActivePlaylist && currentTrack != android.widget.ListView.INVALID_POSITION)
                {
                    foundTrack = true;
                    Intent intent = new Intent(this, Podcast_1586779681_ab4d3232dc_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast_1586779681_ab4d3232dc_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }
            }
            if (!foundTrack)
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.repeat_mode_off:
            // The repeat items report unhandled when there is no playlist, which lets the base
            // class see them.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                result = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                result = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                result = false;
            break;
        case R.id.share:
            String listeningToText = "";
            // Sharing prefers the service's now-playing text, skipping the no_track placeholder,
            // followed by the current item's uri. Example: now playing "Ep 2" with uri u gives the
            // listening_to text for "Ep 2", a space, then u. Without an active track, the
            // playlist's current item is used.
            if (audioService != null && audioService.hasActiveTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    listeningToText = getString(R.string.listening_to, trackTitle);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null)
                {
                    if (listeningToText.length() > 0)
                        listeningToText += " ";
                    listeningToText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningToText = getListeningToText(playlist.getCurrentItem());
            }
            if (listeningToText.length() == 0)
                listeningToText = getString(R.string.listening_to, ResourceLookup.getName(this, fallbackTitleId));

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            startActivity(sendIntent);
            break;
        default:
            result = false;
            break;
        }

        // super is consulted only for items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    // endregion Toolbar

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
        // Dialog 2 is the track-info dialog. Its inflated view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its fields. OK and cancel both mark it
        // as no longer showing.
        case 2:
            int layoutId = R.layout.audio_track_info;

            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(layoutId, null);
            result = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        // Dialog 3 is the indeterminate progress dialog shown while info is fetched. Cancelling it
        // cancels the task and removes the dialog so the next request starts clean.
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            result = dialog;
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Each optional section, whether artist, album, year, stream statistics or
            // description, is shown with its heading, divider and text only when its string is
            // non-empty. Otherwise all three views are GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll within.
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
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            // onPrepareDialog starts the fetch for dialog 3. Live streams fetch stream info,
            // unless their uri is the last one that failed, in which case the empty result is
            // shown at once. Other items read their own metadata.
            if (gettingTrackInfo != null)
            {
                final AudioItem item = gettingTrackInfo;
                if (item.type.isLiveStream())
                {
                    boolean downloadInfo = isNewHtml(item.uri);
                    if (downloadInfo)
                    {
                        gettingTrackInfo = item;
                        Downloader.DownloadListener idownloader = new Downloader.DownloadListener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int errorCode)
                            {
                                // The failing uri is remembered so the next request for it skips
                                // the download. The dialog opens from onStreamInfo, which follows
                                // with the empty result.
                                lastBad7Html = url;

                            }
                        };
                        Downloader downloadTask = new Downloader(idownloader);
                        trackInfoTask = downloadTask;
                        // The task is kept in trackInfoTask so a cancel of the progress dialog or
                        // onDestroy can stop it.
                        downloadTask.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    gettingTrackInfo = item;
                    TrackInfoListener metadataListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo m)
                        {
                            // Metadata results clear the task fields at once, and the UI work is
                            // posted to the handler. A null result keeps the item title and leaves
                            // album, artist and year empty.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = m != null && m.title != null && m.title.length() > 0 ? m.title : item.title;
                                        trackInfoAlbum = m != null ? m.album : "";
                                        trackInfoArtist = m != null ? m.artist : "";
                                        trackInfoYear = m != null ? m.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the APK's assets, prefixed with the playlist
                    // folder when it is set. Example: folder f and uri a.mp3 open "f/a.mp3". Other
                    // items fetch metadata from the uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetFetchTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetFetchTask;
                        try
                        {
                            String fileName = item.uri;
                            String assetFileName = fileName;
                            if (playlist.folder != null && !"".equals(playlist.folder))
                            {
                                assetFileName = playlist.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            assetFetchTask.execute(afd);
                        }
                        catch (IOException je)
                        {
                            // If the asset cannot be opened, the dialog still appears with the
                            // empty stream-info result, so the request does not leave the progress
                            // dialog hanging.
                            je.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending item, for example after recreation, the progress dialog is
                // removed instead of waiting for a fetch that was never started.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 match the ones handleStoragePermission uses, and the item comes from
        // pendingItemIndex. An empty grantResults array, which happens when the request is
        // interrupted, counts as denied. The pending pair is cleared for every code.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the result of the write-settings screen. If the grant is now present and a
        // request is pending, the flow continues to the storage permission. Otherwise the pending
        // pair is cleared.
        if (requestCode == 50)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    handleStoragePermission(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A delayed ad load refills the same contentAdLayout container onCreate uses.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state. onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1586779681_ab4d3232dc_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleId == -1)
            fallbackTitleId = ResourceLookup.getId(this);

        boolean savedShowingTrackInfo = false;
        Bundle b = savedInstanceState;
        // Every key written in onSaveInstanceState is read back here. A pending info request
        // counts as showing info, which later selects a playlist max age of 0 instead of 24 hours.
        if (b != null)
        {
            savedShowingTrackInfo = b.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBad7Html = b.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) b.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                savedShowingTrackInfo = true;
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a recreated activity does not start
        // playback again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or build the playlist unless the playlist manager is already loading or expanding it.
        autoPlayFirst = false;
        // If the manager is already loading or expanding, no new request is made. Only the refresh
        // spinner resumes, and the expandable flag is recomputed on a fresh launch.
        if (!Podcast_1586779681_ab4d3232dc_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779681_ab4d3232dc_track_types, R.array.Podcast_1586779681_ab4d3232dc_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long expireAfterMillis = 0;
                boolean restoringTrackInfo = showingTrackInfo || savedShowingTrackInfo;
                // Restoring the info dialog passes a max age of 0. Otherwise it is 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms.
                if (!restoringTrackInfo)
                    expireAfterMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(expireAfterMillis);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without going through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Podcast_1586779681_ab4d3232dc/podcast_playlist_37";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast_1586779681_ab4d3232dc_track_files, R.array.Podcast_1586779681_ab4d3232dc_track_titles,
                        R.array.Podcast_1586779681_ab4d3232dc_track_descriptions, R.array.Podcast_1586779681_ab4d3232dc_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.callara.Podcast_1586779681_ab4d3232dc_Episode";
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586779681_ab4d3232dc_track_types, R.array.Podcast_1586779681_ab4d3232dc_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Podcast_1586779681_ab4d3232dc_PlaylistManager.isExpanding(this);
            if (isExpanding)
                startRefreshAnimation();
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        // The display rotation is recorded when the activity is created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }
}
