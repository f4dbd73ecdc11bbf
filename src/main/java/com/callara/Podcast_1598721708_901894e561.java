/*
 * Shows one podcast's episode list and controls its playback through a bound AudioService, with an
 * AudioCacheService supplying each row's cache and playback state. The list comes either straight
 * from the track resource arrays or, for a feed, from the playlist manager, whose broadcasts reach
 * the receiver registered in onStart. A loaded or expanded playlist is handed to the player by
 * syncPlaylistWithService and to the adapter by refreshAdapter. Both services are bound in onStart
 * and dropped in onStop, so audioService and audioCacheService are null whenever the screen is
 * stopped. A track info lookup runs in order: onContextItemSelected stores pendingTrackItem,
 * onPrepareDialog starts a task for it, and showTrackInfo fills the fields that the info dialog
 * then displays.
 */
package com.callara;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the podcast's episodes, which its playlist manager loads from the feed, and controls their
 * playback through AudioService; a tap opens the episode screen. The track info dialogs use the
 * podcast's helper classes $15 to $18.
 */
public class Podcast_1598721708_901894e561 extends AndromoActivity
        implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups; the item id carries the track position.
    private static final int ITEM_MENU_SHARE = 4;
    private static final int ITEM_MENU_TRACK_INFO = 6;
    private static final int ITEM_MENU_PLAY = 15;
    private static final int ITEM_MENU_PAUSE = 16;
    private static final int ITEM_MENU_STOP = 17;

    /**
     * Dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog branch on
     * them and pass any other id to the superclass.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Base of the saved playlist file name, of the cache file preloaded in cacheConnection and of
     * the playlist id set in newPlaylistBuilder.
     */
    private static final String PLAYLIST_NAME = "Podcast_1598721708_901894e561";
    private static final String PLAYLIST_FILENAME = PLAYLIST_NAME + "_playlist.json";
    /**
     * Prefix for extra keys exchanged with the playlist manager, as in EXTRA + "STATUS" read by
     * the receiver and EXTRA + "FILENAME" sent by expandPlaylist.
     */
    private static final String EXTRA = "com.callara.PlaylistManager.extra.";
    /**
     * startPlayer appends "PLAY", "PAUSE", "STOP", "PREVIOUS" or "NEXT" to this to form the
     * AudioService intent action.
     */
    private static final String PLAYER_ACTION = "com.callara.audio.action.";

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    private RecyclerView recyclerView;
    /**
     * Null until it is built in onCreate or arrives in a manager broadcast, so the methods that
     * use it check for null first.
     */
    private Playlist playlist;
    /**
     * Set once in onCreate. It decides whether the list comes from the feed or from the arrays,
     * and whether the refresh menu item is kept.
     */
    private boolean playlistIsExpandable;
    /**
     * Null before onCreateOptionsMenu runs, and stays null when the playlist is not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds the requested refresh state so that onCreateOptionsMenu can apply it to a menu item
     * that did not exist when the state was set.
     */
    private boolean refreshing;

    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity, so posted runnables run on the thread that drives the screen and
     * its dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set by playerConnection and null while unbound. Every use either checks it directly or goes
     * through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // A playlist that loaded before the binding finished reaches the player only here. The
            // menu is rebuilt so that "go to current track" reflects the player's state.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (playlist != null)
                syncPlaylistWithService(playlist);
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The service is told its current file and preloads this podcast's own cache file
            // before any row asks it for state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(PLAYLIST_NAME + "_cache.dat");
            // If the adapter already exists, it may have been built while the service was still
            // null, so it receives the service now. Without an adapter, refreshAdapter passes the
            // service later, when it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCacheService(audioCacheService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            audioCacheService = null;
        }
    };

    // Hears the playlist manager, the player and the cache.
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Built the same way as the filter in onStart, so the action names compared here match
            // the ones registered there.
            String broadcast = Podcast_1598721708_901894e561_PlaylistManager.getActionPrefix() + "broadcast.";

            if ((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                // When the manager has no playlist, only the refresh state below is touched.
                Playlist loaded = Podcast_1598721708_901894e561_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The list always starts with repeat off and in sequence, whatever was saved.
                    loaded.repeatMode = Playlist.RepeatMode.OFF;
                    loaded.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    playlist = loaded;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    supportInvalidateOptionsMenu();
                }
                // A plain load does not change the refresh indicator; only a finished expansion
                // clears it.
                if ((broadcast + "PLAYLIST_EXPANDED").equals(action))
                    setRefreshing(false);

            } else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // This is the path taken when the load intent from onCreate finds no saved file:
                // the feed is expanded instead.
                expandPlaylist();

            } else if ((broadcast + "ERROR").equals(action)) {
                // Only an expansion error ends the refresh; a failed load or save changes nothing.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(EXTRA + "STATUS")))
                    setRefreshing(false);

            } else if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                // Player broadcasts are ignored while the player holds another playlist, so they
                // do not change this list's rows or status text.
                if (isCurrentPlaylistPlaying()) {
                    showCacheState();
                    setStatusText(audioService.getNowPlayingText());
                }

            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                if (isCurrentPlaylistPlaying()) {
                    TextView currentTime = (TextView) findViewById(R.id.time_current);
                    if (currentTime != null)
                        currentTime.setText(TimeFormatter.formatTime(intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0)));
                }

            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // The player's error message replaces the status text only while this playlist is
                // the one playing.
                if (isCurrentPlaylistPlaying())
                    setStatusText(intent.getStringExtra("com.callara.extra.ERROR_MESSAGE"));

            } else if (recyclerView.getAdapter() != null) {
                // The cache's STATUS_CHANGE and LOADED: the rows show the new states.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    // Track info, read and written by the helpers $15 to $18.
    TrackInfoTask trackInfoTask;
    /**
     * Set in onContextItemSelected, read by onPrepareDialog to start the lookup, and cleared by
     * endTrackInfoLookup.
     */
    AudioItem pendingTrackItem;
    /**
     * True from showTrackInfo until the info dialog is dismissed; onPrepareDialog fills the
     * dialog's views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * A stream URI that onPrepareDialog will not query again. It is volatile so that a write made
     * on another thread is seen by the main thread's read.
     */
    volatile String lastBadHtml;
    /**
     * Values for the info dialog's rows; a null or empty value hides its row in showTrackInfoRow.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated in onCreateDialog and null until then; onPrepareDialog and showTrackInfoRow fill
     * it.
     */
    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must be set before onStart registers the receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1598721708_901894e561_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so layout passes can skip measuring
        // it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast_1598721708_901894e561_track_types,
                R.array.Podcast_1598721708_901894e561_track_files);
        // A screen recreated while the manager is still working sends no new request. The spinner
        // resumes only if that work is an expansion.
        if (Podcast_1598721708_901894e561_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager's broadcast brings the playlist.
            if (Podcast_1598721708_901894e561_PlaylistManager.isExpanding(this))
                setRefreshing(true);
        } else if (playlistIsExpandable) {
            // The saved playlist is loaded; when there is none, PLAYLIST_NOT_LOADED expands the feed.
            startService(Podcast_1598721708_901894e561_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        } else {
            // Without a feed, the list is built synchronously from the four arrays. It is not
            // synced with the player here, because audioService is still null until onStart binds
            // it and onServiceConnected syncs it.
            playlist = newPlaylistBuilder().addTracks(this,
                    R.array.Podcast_1598721708_901894e561_track_files,
                    R.array.Podcast_1598721708_901894e561_track_titles,
                    R.array.Podcast_1598721708_901894e561_track_descriptions,
                    R.array.Podcast_1598721708_901894e561_track_types).build();
            refreshAdapter();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Intent playerIntent = new Intent("com.callara.audio.action.START", null, this, AudioService.class);
        // Player type 2 is the value that syncPlaylistWithService and startPlayer also set, for
        // this kind of screen.
        playerIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
        bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);

        // The cache service is started as well as bound, so it outlives this screen.
        Intent cacheIntent = new Intent("com.callara.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
        startService(cacheIntent);
        // The same intent is both started and bound. BIND_IMPORTANT raises the cache service's
        // priority while this screen is bound to it.
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        String broadcast = Podcast_1598721708_901894e561_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        filter.addAction("com.callara.broadcast.STATE_CHANGED");
        filter.addAction("com.callara.broadcast.POSITION_CHANGED");
        filter.addAction("com.callara.broadcast.ERROR");
        filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction("com.callara.AudioCache.broadcast.LOADED");
        // An intent with no categories still matches this filter, because a filter only has to
        // contain every category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregistering first means no broadcast handler runs while the service fields are being
        // cleared below.
        broadcastManager.unregisterReceiver(receiver);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter drops its cache reference before the service goes away, so rows stop reading
        // from it.
        if (adapter != null)
            adapter.setCacheService((CacheSnapshot) null);
        // The cache is saved before unbinding, while the service is still known.
        AudioCacheService.saveCache(this, audioCacheService);
        unbindService(cacheConnection);
        // The fields are cleared by hand, because unbindService does not call
        // onServiceDisconnected.
        audioCacheService = null;
        unbindService(playerConnection);
        audioService = null;
    }

    @Override
    public void onDestroy()
    {
        // A lookup still running must not open dialogs on a destroyed screen.
        if (trackInfoTask != null)
            trackInfoTask.cancel(true);
        // Clears the task and pending item so nothing refers to the finished lookup.
        endTrackInfoLookup();
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is judged by the shared helper for the "material"
        // style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1598721708_901894e561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    /** An empty playlist with this podcast's id and modes; its items come from the track arrays. */
    private Playlist.PlaylistBuilder newPlaylistBuilder()
    {
        // A new builder is made on each call, so each build yields a separate playlist with the
        // same settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The id must be the same for every build, because isSamePlaylist decides by it whether
        // the service's playlist is this one.
        builder.id = PLAYLIST_NAME + "/" + "podcast_playlist";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.callara.Podcast_1598721708_901894e561_Episode";
        return builder;
    }

    /** Has the manager read the feed into the playlist and save it, then broadcast PLAYLIST_EXPANDED. */
    private void expandPlaylist()
    {
        // Before the expand request is sent, the manager's current playlist becomes an empty one
        // carrying this podcast's id and modes.
        Podcast_1598721708_901894e561_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());

        Intent intent = new Intent(Podcast_1598721708_901894e561_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, getApplicationContext(), Podcast_1598721708_901894e561_PlaylistManager.class);
        // Resource ids are sent rather than the arrays themselves; the manager resolves them.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1598721708_901894e561_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1598721708_901894e561_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1598721708_901894e561_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1598721708_901894e561_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The indicator stays on until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        setRefreshing(true);
    }

    /**
     * Hands a new playlist to the player unless it is busy with another podcast's; when the player
     * holds this playlist, the new copy takes over its current track.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        // With no player bound, nothing happens here; onServiceConnected calls this again once
        // binding completes.
        if (audioService == null)
            return;
        Playlist current = audioService.getPlaylist();
        // Example: the player is on episode 3 of an older copy of this list. The new copy finds
        // that item's index and makes it current, so playback position in the list is kept. If the
        // item is missing from the new copy, its own index is left as it is.
        if (current != null && current.isSamePlaylist(newPlaylist)) {
            int index = newPlaylist.indexOf(audioService.getCurrentItem());
            if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
        } else if (current != null && current.size() > 0 && ! audioService.isStopped()) {
            return;
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
        audioService.setActive(true);
    }

    private void refreshAdapter()
    {
        // The first call builds the adapter with this screen as context, click listener and
        // context-menu listener. Later calls only swap the playlist, so the adapter keeps its
        // cache reference.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast_1598721708_901894e561));
        } else {
            adapter.setPlaylist(playlist);
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // Guards each use of audioService in the receiver and the menus; it is false while
        // unbound, before loading, or while another playlist plays.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** The row of the player's track shows whether it plays, streams, is paused or stopped. */
    private void showCacheState()
    {
        // Example: a playing stream maps to STREAMING and a playing file to PLAYING. When none of
        // isPlaying, isPaused or isStopped holds, no status is written.
        String uri = audioService.getCurrentItem().uri;
        // Before the first track the player's item is the empty one, which has no row.
        if (audioCacheService == null || uri.length() == 0)
            return;
        if (audioService.isPlaying())
            audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                                                         : CacheItem.CacheState.PLAYING);
        else if (audioService.isPaused())
            audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
        else if (audioService.isStopped())
            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
    }

    private void setStatusText(String text)
    {
        // The status line reuses the track_title view and is skipped when the layout lacks it.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setRefreshing(boolean on)
    {
        // Without the menu item yet, onCreateOptionsMenu shows the progress.
        refreshing = on;
        if (refreshMenuItem != null) {
            if (on)
                MenuItemCompat.expandActionView(refreshMenuItem);
            else MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    private void startPlayer(String action, int trackIndex)
    {
        // When the player is not bound, a button press is dropped without any message.
        if (audioService == null)
            return;
        Intent intent = new Intent(PLAYER_ACTION + action, null, this, AudioService.class);
        // An index of -1 sends only the command, acting on the player's current track. A
        // non-negative index first puts this playlist into the player and then names the track to
        // play.
        if (trackIndex >= 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // Playback goes on where the episode was left.
            AudioItem item = playlist.getItem(trackIndex);
            // A negative saved position sends no SEEK_TO extra, so playback starts with no seek.
            if (audioCacheService != null && item != null && audioCacheService.getPosition(item.uri) >= 0)
                intent.putExtra("com.callara.extra.SEEK_TO", audioCacheService.getPosition(item.uri));
        }
        startService(intent);
    }

    private void openEpisode(int index)
    {
        Intent intent = new Intent(this, Podcast_1598721708_901894e561_Episode.class);
        // If the episode screen is already in the task, the activities above it are cleared rather
        // than another copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // This list becomes the manager's current playlist before the episode screen starts.
        Podcast_1598721708_901894e561_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.showInterstitial, wrapped in an ActivityLauncher for
        // the intent.
        AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public void onEpisodeClick(int index)
    {
        // A negative index from the adapter opens nothing.
        if (index >= 0)
            openEpisode(index);
    }

    /** The player controls under the list (android:onClick in audio_main). */
    public void onClick(View view)
    {
        int viewId = view.getId();
        if (viewId == R.id.play && playlist != null) {
            // Math.max turns a current index of -1 into 0, so with no current track, Play starts
            // at the first episode.
            startPlayer("PLAY", Math.max(playlist.getCurrentIndex(), 0));
        } else if (viewId == R.id.pause) {
            startPlayer("PAUSE", -1);
        } else if (viewId == R.id.stop) {
            startPlayer("STOP", -1);
        } else if (viewId == R.id.prev || viewId == R.id.next) {
            String action = (viewId == R.id.prev) ? "PREVIOUS" : "NEXT";
            // The player moves when it holds this playlist; otherwise only the list's current track.
            if (isCurrentPlaylistPlaying()) {
                startPlayer(action, -1);
            } else if (playlist != null) {
                if (viewId == R.id.prev)
                    playlist.previous();
                else playlist.next(Playlist.AdvanceReason.MANUAL);
                // The list is redrawn so the row marked as current moves along with the new index.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_repeat && playlist != null) {
            // Off, then the current track, then all tracks.
            if (playlist.repeatMode == Playlist.RepeatMode.OFF)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song);
            else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
            else setRepeatMode(Playlist.RepeatMode.OFF, R.string.repeat_is_off);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, int messageId)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // The menu passes 0 here, so choosing a repeat mode from the menu shows no toast.
        if (messageId != 0)
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // Share is always shown in the toolbar, with its own icon.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);

        if (playlistIsExpandable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a refresh state that was set before this menu item existed.
            setRefreshing(refreshing);
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "Go to current track" only while the player holds this playlist and it has a current track.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
            item.setVisible(isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.refresh:
                expandPlaylist();
                return true;
            case R.id.goto_current_track:
                if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1)
                    openEpisode(playlist.getCurrentIndex());
                else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                startPlayer("STOP", -1);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, 0);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 0);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 0);
                return true;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // The play order stays sequential.
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.share:
                // By default the share text names this screen through ResourceLookup. While a
                // track is active, the player's now-playing text and the track's URI are shared
                // instead.
                String text = getString(R.string.listening_to, ResourceLookup.getName(this, ResourceLookup.getId(this)));
                if (audioService != null && audioService.hasActiveTrack())
                    text = getString(R.string.listening_to, audioService.getNowPlayingText()) + ' '
                            + audioService.getCurrentItem().uri;
                share(text);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share(String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position)
    {
        // Positions outside the playlist produce no menu entries at all.
        if (playlist == null || ! playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.title);

        // Example: the current, playing track offers Pause, Stop and Share. The current, paused
        // track offers Play, Stop and Share. Any other track offers Play and Share.
        boolean isCurrent = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
        if (! isCurrent || ! audioService.isPlaying())
            menu.add(ITEM_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
        if (isCurrent && audioService.isPlaying())
            menu.add(ITEM_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
        if (isCurrent && ! audioService.isStopped())
            menu.add(ITEM_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
        menu.add(ITEM_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position and the group id carries the action, as set in
        // populateContextMenu.
        int position = menuItem.getItemId();
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        // A null item, for example when there is no playlist, leaves the choice to the superclass.
        if (item == null)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId()) {
            case ITEM_MENU_PLAY:
                // Playing from the context menu puts this playlist into the player and starts at
                // the chosen position.
                startPlayer("PLAY", position);
                break;
            case ITEM_MENU_PAUSE:
                startPlayer("PAUSE", -1);
                break;
            case ITEM_MENU_STOP:
                startPlayer("STOP", -1);
                break;
            case ITEM_MENU_SHARE:
                // A track's share text holds its title and URI, without the player's now-playing
                // text.
                share(getString(R.string.listening_to, item.title + " " + item.uri));
                break;
            case ITEM_MENU_TRACK_INFO:
                // The lookup starts in onPrepareDialog, which reads pendingTrackItem.
                pendingTrackItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /** The lookup has finished or failed, so a cancel or destroy no longer acts on it. */
    void endTrackInfoLookup()
    {
        // The task and item are cleared so that a later cancel or destroy does not act on a lookup
        // that has already ended.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** Shows the track info of a live stream, from the stream's status page. */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // These are cleared at once, before the posted work runs, so cancelling the progress
        // dialog after this point touches no task.
        endTrackInfoLookup();
        // Results may come from another thread, so the dialogs are changed on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                // removeDialog discards the progress dialog, so the next lookup gets a fresh one
                // from onCreateDialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackTitle = item.title;
                trackShoutcast = "";
                // The empty StreamInfo means the server gave no status.
                if (info != null && info != StreamInfo.empty()) {
                    String lf = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0)
                        trackTitle = item.title + lf + lf + info.getSongTitle();
                    // A status of 0 reads as offline and any other value as online, followed by
                    // lines for listeners, peak, maximum and bitrate.
                    trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lf + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lf + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Streams carry no artist, album or year. These are emptied so that rows left over
                // from an earlier lookup are hidden.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                showingTrackInfo = true;
                showDialog(DIALOG_SHOW_TRACK_INFO);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // The view is kept in a field so that onPrepareDialog can refill it on each showing
            // without inflating it again.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // After dismissal, onPrepareDialog leaves the info views alone until
                            // showTrackInfo sets the flag again.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            // The lookup reports no progress, so the dialog shows only the spinning indicator.
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the lookup, so no info dialog opens afterwards.
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    endTrackInfoLookup();
                    // The dialog is removed rather than kept, so a later lookup goes through
                    // onCreateDialog and onPrepareDialog afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            // With no pending item, for example after a cancel, no lookup starts; the $18 helper
            // is posted to the main thread instead.
            if (item == null) {
                mainHandler.post(new Podcast_1598721708_901894e561$18(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page failed last time is not asked again.
                if (item.uri != null && ! item.uri.equals(lastBadHtml)) {
                    // Live streams have their status page fetched by Downloader, which reports to
                    // $15 for this item. The task is stored so that cancel and onDestroy can stop
                    // it.
                    Downloader downloader = new Downloader(new Podcast_1598721708_901894e561$15(this, item));
                    trackInfoTask = downloader;
                    downloader.execute(item.uri);
                } else showTrackInfo(item, StreamInfo.empty());
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Podcast_1598721708_901894e561$16(this, item));
                trackInfoTask = assetTask;
                try {
                    // Assets lie in the playlist's folder, when it has one.
                    String folder = playlist.folder;
                    AssetFileDescriptor afd = getAssets().openFd(
                            (folder != null && folder.length() > 0) ? folder + '/' + item.uri : item.uri);
                    assetTask.execute(afd);
                } catch (IOException e) {
                    e.printStackTrace();
                    // When openFd fails, no task runs and the $17 helper for this item is posted
                    // instead.
                    mainHandler.post(new Podcast_1598721708_901894e561$17(this, item));
                }
            } else {
                // Any other item is read from its URI by StreamInfoTask, which reports to the same
                // kind of helper as assets do.
                StreamInfoTask streamTask = new StreamInfoTask(new Podcast_1598721708_901894e561$16(this, item));
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
            }

        } else if (id == DIALOG_SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
            showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
            showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
            showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
            showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
            showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
        }
    }

    /** A row of the track info dialog shows only when it has a value. */
    private void showTrackInfoRow(int headingId, int lineId, int textId, String value)
    {
        // A null or empty value hides the heading, the divider line and the text together; any
        // other value shows all three.
        int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }
}
