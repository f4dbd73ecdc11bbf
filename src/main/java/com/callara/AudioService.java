package com.callara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The one player of the app, started and bound by every list and episode screen. It plays the
 * tracks of the playlist the screens hand to it, shares that Playlist object with them and keeps
 * its playbackState and current index up to date. Commands arrive as intents (PLAY, PAUSE, STOP,
 * PREVIOUS, NEXT); changes go out as local broadcasts. A remote track that the audio cache has
 * downloaded is played from its file. While a track plays, a notification reopens its episode
 * screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.callara.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.callara.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.callara.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.callara.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.callara.audio.action.NEXT";

    private static final String CHANNEL_ID = "audio_playback";
    /** The cache file every screen makes current in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Which kind of screen drives the player; the podcast screens set 2. */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    /** Index in the playlist of the track in the player, -1 for none. */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean playingCachedFile;
    /** Look tracks up in the audio cache before streaming them. */
    private boolean active = true;
    /** Position to go to once the track is prepared. */
    private int preparedSeek;
    /** Title given with a PLAY request that waits for its playlist. */
    private String pendingTitle;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeek;
    private BroadcastReceiver playlistManagerReceiver;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** Broadcasts the position every second while playing. */
    private final Runnable positionUpdater = new Runnable()
    {
        public void run()
        {
            broadcastPosition();
            if (state == PlaybackState.Playing) {
                // Reposts only while Playing. setState removes the callback on every change, so
                // only one chain runs at a time.
                handler.postDelayed (positionUpdater, 1000L);
            }
        }
    };

    /**
     * A playlist manager loaded a playlist from its file (called on its worker thread). A PLAY
     * request that waits for this playlist is carried out with it.
     */
    public static void onPlaylistLoaded (final Playlist loaded)
    {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main looper so the pending fields and the player are touched only on
            // the main thread.
            service.handler.post (new Runnable() {
                public void run() {
                    service.playPending (loaded);
                }
            });
        }
    }

    /**
     * A playlist manager rebuilt a playlist from its feed instead of loading its file (called on
     * its worker thread, with the playlist from before the rebuild). A PLAY request that waits for
     * this playlist is dropped, as its track index belongs to the old list.
     */
    public static void onPlaylistExpanded (final Playlist replaced)
    {
        final AudioService service = instance;
        if (service != null && replaced != null) {
            service.handler.post (new Runnable() {
                public void run() {
                    // Only a request waiting for this very playlist id is dropped.
                    if (replaced.id != null && replaced.id.equals (service.pendingPlaylistId)) {
                        service.dropPending();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler (Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance (this);
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel (CHANNEL_ID,
                getString (R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge (false);
            ((NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE)).createNotificationChannel (channel);
        }
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        return new ServiceBinder<> (this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals (action)) {
                handlePlay (intent);
            }
            else if (ACTION_PAUSE.equals (action)) {
                pause();
            }
            else if (ACTION_STOP.equals (action)) {
                stop();
            }
            else if (ACTION_PREVIOUS.equals (action)) {
                // When previous() returns false, the track in the player is left alone.
                if (playlist != null && playlist.previous()) {
                    load (playlist.getCurrentIndex(), 0);
                }
            }
            else if (ACTION_NEXT.equals (action)) {
                // At the end of the list this wraps under ALL_TRACKS and otherwise leaves the
                // current track as it is.
                if (playlist != null && playlist.next (Playlist.AdvanceReason.MANUAL)) {
                    load (playlist.getCurrentIndex(), 0);
                }
            }
        }
        // A killed service is not restarted until a new command starts it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        // This also unregisters the playlist manager receiver, if one is waiting.
        clearPending();
        handler.removeCallbacks (positionUpdater);
        stopForeground (true);
        // A newer instance may already have set itself, so only this one clears the field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPrevAction() { return ACTION_PREVIOUS; }

    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() { return playlist; }

    /**
     * Takes the screen's playlist. A new copy of the playlist the player holds keeps the track in
     * the player and the state; another playlist stops the player first.
     */
    public void setPlaylist (Playlist newPlaylist)
    {
        // The same object: nothing changes, not even the playlist's copy of the state.
        if (newPlaylist == playlist) {
            return;
        }
        // A different playlist cannot hold the track in the player, so it is stopped.
        if (playlist != null && !playlist.isSamePlaylist (newPlaylist)) {
            releasePlayer();
            currentItem = null;
            currentTrackIndex = -1;
            setState (PlaybackState.Stopped);
            playlist = newPlaylist;
        }
        else {
            playlist = newPlaylist;
            if (currentItem != null && newPlaylist != null) {
                // The copy's own current index is trusted when it points at the track in the
                // player; otherwise the track is looked up, as when it moved from 3 to 5. The
                // copy's index is changed only when the result is valid.
                currentTrackIndex = AudioItem.areSame (newPlaylist.getCurrentItem(), currentItem)
                    ? newPlaylist.getCurrentIndex() : newPlaylist.indexOf (currentItem);
                if (newPlaylist.isValidIndex (currentTrackIndex)) {
                    newPlaylist.setCurrentIndex (currentTrackIndex);
                }
            }
        }
        if (playlist != null) {
            // The playlist's copy of the state follows the service's.
            playlist.playbackState = state;
        }
    }

    public int getPlayerType() { return playerType; }

    public void setActive (boolean active) { this.active = active; }

    public void setRepeatMode (Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    /** The player holds a prepared track, so position and duration are known. */
    public boolean isPrepared() { return prepared; }

    /** The track in the player is read over the network. */
    public boolean isStreaming() { return state != PlaybackState.Stopped && streaming; }

    /** The track in the player is read from its downloaded copy in the audio cache. */
    public boolean isPlayingCachedFile() { return state != PlaybackState.Stopped && playingCachedFile; }

    public boolean hasActiveTrack() { return state != PlaybackState.Stopped && currentItem != null; }

    /** The track in the player, or the empty item before the first one; never null. */
    public AudioItem getCurrentItem() { return currentItem != null ? currentItem : AudioItem.empty(); }

    /** The title of the track in the player, or the no_track text. */
    public String getNowPlayingText()
    {
        if (currentItem != null) {
            return (currentItem.title != null && currentItem.title.length() > 0)
                ? currentItem.title : getString (R.string.track_has_no_title);
        }
        return (pendingTitle != null) ? pendingTitle : getString (R.string.no_track);
    }

    /** Position in milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : -1; }

    /** Duration in milliseconds, -1 when no track is prepared. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo (int position)
    {
        if (prepared) {
            player.seekTo (position);
            broadcastPosition();
        }
        else {
            // Kept until onPrepared applies it; a later seek before then replaces it.
            preparedSeek = position;
        }
    }

    /**
     * A PLAY request: the track index (the current track when there is none), an optional
     * position, and the player type. When the request names a playlist the service does not hold,
     * as when it is started without a screen, the playlist manager is asked to load it first.
     */
    private void handlePlay (Intent intent)
    {
        int index = intent.getIntExtra ("com.callara.extra.TRACK_INDEX", -1);
        int seek = intent.getIntExtra ("com.callara.extra.SEEK_TO", -1);
        // The previous player type stays when the extra is absent.
        playerType = intent.getIntExtra ("com.callara.extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra ("com.callara.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra ("com.callara.extra.PLAYLIST_LOAD_INTENT");
        // It waits only when a load intent came with the id. Otherwise the playlist held is
        // played, or the lack of one is reported.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals (playlist.id))) {
            waitForPlaylist (playlistId, index, seek, intent.getStringExtra ("com.callara.extra.TITLE"),
                intent.getStringExtra ("com.callara.extra.PLAYLIST_MANAGER_PREFIX"), loadIntent);
            return;
        }
        if (playlist == null) {
            broadcastError (getString (R.string.error_no_playlist));
            return;
        }
        play (index, seek);
    }

    private void play (int index, int seek)
    {
        // Tried in order: the asked index, then the playlist's current index, then an advance. If
        // that advance fails, it returns with no broadcast.
        if (!playlist.isValidIndex (index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex (index)) {
            if (!playlist.next (Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        // The track already in the player goes on from where it is, or from the given position.
        if (index == currentTrackIndex && player != null && state != PlaybackState.Stopped
                && AudioItem.areSame (playlist.getItem (index), currentItem)) {
            if (seek >= 0) {
                seekTo (seek);
            }
            // Playing stays playing. Paused before preparation ended goes back to Preparing, so
            // onPrepared starts it.
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState (PlaybackState.Playing);
                }
                else {
                    setState (PlaybackState.Preparing);
                }
            }
            return;
        }
        load (index, seek);
    }

    /** Loads the track at index into a new player, which starts once it is prepared. */
    private void load (int index, int seek)
    {
        // Released first, which resets prepared, so position and duration read -1 until the new
        // track is prepared.
        releasePlayer();
        playlist.setCurrentIndex (index);
        currentTrackIndex = index;
        currentItem = playlist.getItem (index);
        // The -1 of "no position" starts the track at 0.
        preparedSeek = Math.max (seek, 0);
        player = new MediaPlayer();
        player.setAudioStreamType (AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener (this);
        player.setOnCompletionListener (this);
        player.setOnErrorListener (this);
        // Screens hear of the new track before preparation, so they update even if opening it
        // fails.
        Intent trackChanged = newBroadcast ("com.callara.broadcast.TRACK_CHANGED");
        trackChanged.putExtra ("com.callara.extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast (trackChanged);
        broadcastManager.sendBroadcast (newBroadcast ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        try {
            setDataSource (currentItem);
            player.prepareAsync();
            // onPrepared comes later on the looper thread and starts the track only if the state
            // is still Preparing.
            setState (PlaybackState.Preparing);
        }
        catch (IOException | RuntimeException e) {
            // fail() releases this player and stops the service's playback.
            fail();
        }
    }

    /**
     * Bundled tracks are read from the assets (under the playlist's folder), remote tracks from
     * the audio cache when it has downloaded them, and everything else from its uri.
     */
    private void setDataSource (AudioItem item) throws IOException
    {
        streaming = false;
        playingCachedFile = false;
        if (item.isAsset()) {
            String path = item.uri;
            // Folder "podcast" and uri "ep1.mp3" give "podcast/ep1.mp3"; with no folder, the uri
            // is used alone.
            if (playlist.folder != null && playlist.folder.length() > 0) {
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor descriptor = getAssets().openFd (path);
            try {
                player.setDataSource (descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
            finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                descriptor.close();
            }
            return;
        }
        String source = item.uri;
        if (item.isRemote()) {
            // After setActive(false), remote tracks always stream.
            AudioCacheMap cache = active ? AudioCacheService.getCacheMap (CACHE_FILE) : null;
            playingCachedFile = cache != null && cache.isDownloaded (item.uri);
            streaming = !playingCachedFile;
            if (playingCachedFile) {
                source = cache.getFilePath (item.uri);
            }
        }
        player.setDataSource (source);
    }

    private void pause()
    {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState (PlaybackState.Paused);
        }
        else if (state == PlaybackState.Preparing) {
            // The track stays paused when its preparation ends.
            setState (PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setState (PlaybackState.Stopped);
        // A started service that is still bound is not destroyed by stopSelf until every screen
        // unbinds.
        stopSelf();
    }

    @Override
    public void onPrepared (MediaPlayer mediaPlayer)
    {
        prepared = true;
        // A zero seek is skipped. It is then cleared so the next track starts at 0.
        if (preparedSeek > 0) {
            mediaPlayer.seekTo (preparedSeek);
        }
        preparedSeek = 0;
        // Paused during preparation: the track stays prepared until the next PLAY.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState (PlaybackState.Playing);
        }
    }

    /** The next track follows under the playlist's repeat and shuffle modes; past the end it stops. */
    @Override
    public void onCompletion (MediaPlayer mediaPlayer)
    {
        if (playlist != null && playlist.next (Playlist.AdvanceReason.COMPLETED)) {
            load (playlist.getCurrentIndex(), 0);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError (MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        // Returning true keeps MediaPlayer from calling onCompletion as well.
        return true;
    }

    private void fail()
    {
        // The title is read before the release. currentItem is kept, so the now-playing text still
        // names the track that failed.
        String title = (currentItem != null) ? currentItem.title : "";
        releasePlayer();
        setState (PlaybackState.Stopped);
        broadcastError (getString (R.string.unable_to_open_asset, title));
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Sets the state in the service and in its playlist, tells the screens and updates the notification. */
    private void setState (PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast ("com.callara.broadcast.STATE_CHANGED");
        intent.putExtra ("com.callara.extra.STATE", newState.name());
        intent.putExtra ("com.callara.extra.PLAYER_TYPE", playerType);
        intent.putExtra ("com.callara.extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast (intent);

        // Every change cancels the position updater, and only Playing starts it again.
        handler.removeCallbacks (positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post (positionUpdater);
        }
        if (newState == PlaybackState.Stopped) {
            // Stopped removes the notification. Paused leaves the foreground but keeps the
            // notification, which can then be dismissed. Preparing and Playing keep the service in
            // the foreground.
            stopForeground (true);
        }
        else if (newState == PlaybackState.Paused) {
            stopForeground (false);
            ((NotificationManager) getSystemService (Context.NOTIFICATION_SERVICE))
                .notify (R.id.audio_playback_notification, buildNotification());
        }
        else {
            startForeground (R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Shows the track and reopens the playlist's screen: its episode screen, else its podcast's list. */
    private Notification buildNotification()
    {
        Intent open;
        if (playlist != null && playlist.activityClassName != null) {
            open = new Intent();
            open.setClassName (this, playlist.activityClassName);
            // The plain key "TRACK_INDEX", unlike the prefixed extras of the broadcasts.
            open.putExtra ("TRACK_INDEX", currentTrackIndex);
        }
        else {
            open = getPackageManager().getLaunchIntentForPackage (getPackageName());
            // A playlist rebuilt from its feed names no episode screen: its podcast's list opens,
            // when the playlist id names one.
            if (playlist != null && playlist.classNameFragment != null) {
                ComponentName list = new ComponentName (this, getPackageName() + "." + playlist.classNameFragment);
                try {
                    // Throws when the class is not a declared activity of this app.
                    getPackageManager().getActivityInfo (list, 0);
                    open = new Intent().setComponent (list);
                }
                catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app: the app opens
                }
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder (this)
            .setSmallIcon (state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle (getNowPlayingText())
            .setContentText (state == PlaybackState.Preparing ? getString (R.string.buffering)
                : (playlist != null ? playlist.title : null))
            .setContentIntent (PendingIntent.getActivity (this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setOngoing (state != PlaybackState.Paused)
            .setOnlyAlertOnce (true)
            .setShowWhen (false);
        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The compat builder here is given no channel, so on Android 8+ the channel is set
            // through a rebuilt Notification.Builder.
            notification = Notification.Builder.recoverBuilder (this, notification).setChannelId (CHANNEL_ID).build();
        }
        return notification;
    }

    /**
     * Keeps the PLAY request until the playlist manager has loaded the playlist (onPlaylistLoaded),
     * and drops it when the manager reports that it could not.
     */
    private void waitForPlaylist (String playlistId, int index, int seek, String title, String managerPrefix,
            PendingIntent loadIntent)
    {
        // A newer request replaces an older one and unregisters its receiver.
        clearPending();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeek = seek;
        pendingTitle = title;
        // Screens can show the pending title before the playlist exists.
        broadcastManager.sendBroadcast (newBroadcast ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        if (managerPrefix != null) {
            // The prefix is joined as is: a prefix P gives the actions P +
            // "broadcast.PLAYLIST_NOT_LOADED" and P + "broadcast.ERROR", so P must end with its
            // own separator.
            IntentFilter filter = new IntentFilter (managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction (managerPrefix + "broadcast.ERROR");
            filter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive (Context context, Intent intent) {
                    dropPending();
                }
            };
            broadcastManager.registerReceiver (playlistManagerReceiver, filter);
        }
        try {
            // Sent after the receiver is registered, so a failure broadcast that comes at once is
            // not missed.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e) {
            dropPending();
        }
    }

    private void playPending (Playlist loaded)
    {
        // A loaded playlist that no request is waiting for is ignored.
        if (loaded.id != null && loaded.id.equals (pendingPlaylistId)) {
            int index = pendingTrackIndex;
            int seek = pendingSeek;
            // Cleared before playing, so the now-playing text comes from the track, not from the
            // pending title.
            clearPending();
            setPlaylist (loaded);
            play (index, seek);
        }
    }

    private void dropPending()
    {
        clearPending();
        broadcastError (getString (R.string.error_no_playlist));
        // A service started only to wait for the playlist ends here; one that already plays goes
        // on.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
    }

    private void clearPending()
    {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver (playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void broadcastPosition()
    {
        // Nothing is sent before the track is prepared.
        if (prepared && currentItem != null) {
            Intent intent = newBroadcast ("com.callara.broadcast.POSITION_CHANGED");
            intent.putExtra ("com.callara.extra.FILE", currentItem.uri);
            intent.putExtra ("com.callara.extra.SEEK_POSITION", player.getCurrentPosition());
            broadcastManager.sendBroadcast (intent);
        }
    }

    private void broadcastError (String message)
    {
        Intent intent = newBroadcast ("com.callara.broadcast.ERROR");
        intent.putExtra ("com.callara.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast (intent);
    }

    private static Intent newBroadcast (String action)
    {
        Intent intent = new Intent (action);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
