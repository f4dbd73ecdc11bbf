package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for one episode of a playlist. It binds to AudioService for playback state and to
 * AudioCacheService for download and seek-position state, and listens to local broadcasts from
 * both services and from the file downloader. The bindings and receivers are made in onStart and
 * released in onStop, so every callback must allow either service reference to be null.
 */
public class Podcast_1586791143_ddc0d4b860_Episode extends AndromoActivity
{
    //region Fields

    private static boolean downloadEnabled;     // whether download options are offered in the menus
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    int categoryId = -1;

    /**
     * A value of -1 means no track has been loaded yet. onStart and onCreate then read the track
     * index from the intent instead.
     */
    private int trackIndex = -1;                // index of the current track (offset into the playlist)
    private boolean shareEnabled = true;      // menu option to share track
    private boolean audioServiceBound;          // whether or not we're bound to the AudioService
    /**
     * This is set before bindService returns. It stops onStart and startAudioService from
     * requesting a second bind while onServiceConnected is still pending.
     */
    private boolean audioBindRequested;         // whether or not bind was requested (and is in progress)
    private AudioService audioService;          // instance of AudioService (only valid when bound)
    private AudioServiceReceiver audioServiceReceiver; // receiver for AudioService broadcasts
    private FileDownloaderReceiver fileDownloaderReceiver; // receiver for FileDownloader broadcasts
    private boolean cacheServiceBound;          // TRUE if we're bound to the AudioCacheService
    private boolean cacheServiceBindRequested;  // TRUE if bind (to AudioCacheService) has been requested
    private AudioCacheService audioCacheService;             // audio cache service (NULL if not bound)
    private AudioCacheServiceReceiver audioCacheServiceReceiver; // receiver for AudioCacheService broadcasts
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;                  // our playlist
    private MenuItem gotoCurrentItem;           // menu option to go to current track
    private MenuItem downloadItem;              // menu option to download current track
    private MenuItem cancelDownloadItem;        // menu option to cancel download of current track
    private MenuItem deleteItem;                // menu option to delete file from cache
    private TextView statusText;                // status text (<empty>, "Buffering...", "Playing", "Paused", "Downloading..." or "Ready")
    private ProgressBar downloadProgress;       // download progress, visible when currently downloading
    private ImageButton playButton;             // "Play" button
    private ImageButton pauseButton;            // "Pause" button
    private View buttonsView;                   // clickable view behind the play/pause buttons (to give larger clickable area)
    private SeekBar seekBar;                    // seek bar
    private TextView timeCurrent;               // current time
    private TextView timeTotal;                 // total time
    private boolean blinkVisible;               // whether 'timeCurrent' is visible or not (for blink timer)
    /**
     * The default here is replaced in every onStart by the play mode stored in the preferences.
     */
    private PlayerType playMode = PlayerType.STREAM; // which player to use (stream or on-device file)
    private final Handler handler = new Handler();
    private int tintColor = 0xdfffffff;         // 87% white
    private int toolbarColor;                   // toolbar background color from the swatch

    private PauseClickListener pauseClickListener = new PauseClickListener();
    private PlayClickListener playClickListener = new PlayClickListener();

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder holds only a reference to the service, so the service may already be
            // gone. In that case we stay unbound and the UI keeps working without playback state.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
                return;

            // we're bound to the AudioService
            audioServiceBound = true;
            setupSeekBar();

            if (playlist != null)
            {
                Playlist backgroundPlaylist = audioService.getPlaylist();

                if (backgroundPlaylist != null && backgroundPlaylist.size() != 0)
                {
                    // if the background service's playlist is the same as ours, use its playlist
                    if (playlist.isSamePlaylist(backgroundPlaylist))
                    {
                        // We adopt the service's own instance so that state the service changes,
                        // such as the current index and playback state, shows up here directly.
                        playlist = backgroundPlaylist;
                    }
                    else if (backgroundPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                             backgroundPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                             backgroundPlaylist.playbackState != AudioService.PlaybackState.Paused)
                    {
                        // the background service's playlist isn't active; set it to ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // the background service didn't have a playlist; set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu depends on whether our playlist is the one active in the
                // service, so it must be rebuilt after the playlist decision above.
                supportInvalidateOptionsMenu();

                // When the service reconnects while this track is paused, the current-time text
                // starts blinking again, the same as on a Paused broadcast.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused)
                {
                    AudioItem curItem = playlist.getCurrentItem();
                    if (curItem != null && curItem.isSameAs(audioService.getCurrentItem()))
                        startBlinking();
                }
            }
            else
            {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                // This activity has no playlist of its own yet, for example after the process was
                // recreated. We adopt the background playlist only if it was started with this
                // player type and belongs to this activity, either by exact class name or by owner
                // tag.
                if (backgroundPlaylist != null && backgroundPlaylist.size() > 0 &&
                    audioService.getPlayerType() == 2)
                {
                    // see if the playlist is from this activity
                    String activityClassName = Podcast_1586791143_ddc0d4b860_Episode.this.getClass().getName();
                    if (activityClassName.equals(backgroundPlaylist.activityClassName) || activityClassName.contains(backgroundPlaylist.classNameFragment))
                    {
                        playlist = backgroundPlaylist;

                        // Load the track the service is on, so the screen matches what is playing.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null)
            {
                // These file names must match the ones the LOADED broadcast handler checks for.
                // Otherwise menu items would not refresh after the cache loads.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1586791143_ddc0d4b860_cache.dat");

                // set the status for the currently-loaded track from the cache service
                if (playlist != null)
                {
                    // update the status based on the current track
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null)
                    {
                        updateCacheStatus(curItem.uri);

                        boolean shouldSeek;
                        // The seek bar is restored from the cache only when this track is not the
                        // one the service is playing. For the playing track, the live position
                        // from the service is used instead.
                        if (audioService != null)
                        {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                                shouldSeek = false;                   // this track is playing; don't seek
                            else
                                shouldSeek = true;
                        }
                        else
                        {
                            shouldSeek = true;
                        }

                        if (shouldSeek)
                        {
                            // not playing; restore seek position in cached file
                            restoreSeekProgress(curItem.uri);
                        }
                    }

                    // update all the menu items for the current track
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // timer to make 'timeCurrent' visible/invisible at a given interval
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This reposts itself every 1000 ms only while the service is playing. After a pause or stop
     * it stops on its own, and setupSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

                if (isCurrentTrack)
                {
                    int currentPosition = audioService.getCurrentPosition();
                    // A zero or negative position from the service is shown as 0:00, so the bar
                    // never shows a negative value.
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                {
                    // wait a second, then update again
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //endregion Fields

    //region Nested Classes

    /**
     * Used to receive AudioCacheService updates.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle the intent
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                // this broadcast is sent when a cache file has been loaded
                // we're interested in it if it's one of the files we are using
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                // The LOADED extra carries a cache file name, not a track URI, so it is compared
                // with the two cache files opened in cacheConnection.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                                         filename.equals("Podcast_1586791143_ddc0d4b860_cache.dat")))
                {
                    updateCacheMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // we're interested in it only if it's for the active track
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
                {
                    updateCacheMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // this broadcast is sent when the download to cache is complete
                // we're interested in it only if it's for the active track
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
                {
                    hideDownloadProgress();
                    updateCacheMenuItems();

                    showStatus(CacheItem.CacheState.DOWNLOADED);

                    // get the current seek position and store that with the item in the cache
                    if (audioCacheService != null && playlist != null)
                    {
                        // get current seek position
                        int currentPosition = -1;
                        // A position of -1 means the service is not on this track. In that case
                        // only the status is stored, and the saved seek level stays as it was.
                        if (isCurrentTrackPlaying())
                            currentPosition = audioService.getCurrentPosition();

                        // store with cache
                        if (currentPosition != -1)
                            audioCacheService.setLevelWithStatus(filename, currentPosition, CacheItem.CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                // this broadcast is sent when the downloaded file is deleted
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
                {
                    showStatusMessage(context.getString(R.string.status_deleted));

                    // replace the status message after a delay
                    if (handler != null)
                    {
                        // The "deleted" message stays on screen for 4.5 s. After that, the status
                        // is worked out again, because playback may have started or stopped in the
                        // meantime.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // update status to active/paused/stopped
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        showStatus(CacheItem.CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheItem.CacheState.PAUSED);
                                    else if (audioCacheService != null)
                                        showStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                else if (audioCacheService != null)
                                {
                                    showStatus(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    // notify user that file was deleted
                    Toast.makeText(Podcast_1586791143_ddc0d4b860_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // this broadcast is sent when a file download operation is cancelled
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
                {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                // this broadcast is sent when an error occurs
                String filename = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showStatus(CacheItem.CacheState.ERROR);
                    updateCacheMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // this broadcast is sent when the status of an item in the cache changes
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()))
                {
                    String status = intent.getStringExtra("com.callara.extra.STATUS");

                    if (status != null)
                    {
                        // valueOf throws if the status string is not a CacheState name, so the
                        // sender must use the enum names exactly.
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        showStatus(cacheStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Used to receive audio progress updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // handle the intent
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                String playStateName = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem curItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // The UI changes only for broadcasts from this player type that concern the track
                // shown here. Any other state change means another track is active, so this screen
                // resets to the idle look.
                if (playerType == 2 && playlist != null && curItem != null &&
                    playlist.getCurrentIndex() == trackIndex && curItem.isSameAs(playlist.getCurrentItem()))
                {
                    // get the play state and update the UI
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateName);
                    updatePlaybackButtons(playState == AudioService.PlaybackState.Playing);

                    // show status for the new state
                    if (playState == AudioService.PlaybackState.Playing)
                    {
                        setupSeekBar();
                        stopBlinking();

                        // A cache status other than NONE, such as STREAMING or DOWNLOADED, takes
                        // priority over the plain PLAYING label.
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        showStatus(status);
                        updateGotoItem();
                    }
                    else if (playState == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                        CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                        showStatus(status);
                    }
                    else if (playState == AudioService.PlaybackState.Stopped)
                    {
                        resetProgress();
                        stopBlinking();
                        CacheItem.CacheState status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        showStatus(status);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing)
                    {
                        stopBlinking();

                        // if this track is downloadable and not yet downloaded, show "Buffering"
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null && playlistItem.isRemote())
                            {
                                boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(playlistItem.uri);
                                if (!isDownloaded)
                                    showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
                else
                {
                    resetProgress();
                    updatePlaybackButtons(false);
                    stopBlinking();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // this broadcast is sent when the position within the current file/stream is updated
                // we're interested in handling it only if the filename matches the one we're playing
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(filename))
                {
                    // get the seek position and update UI
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // update cache to reflect seek position
                    if (audioCacheService != null)
                        audioCacheService.setLevel(filename, position);
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // this broadcast is sent when the "Now playing" text changes (display title)
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
                // this broadcast is sent when the track changes
                int newTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);

                // only load the new track if it's different than what we're displaying
                if (newTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(newTrackIndex);
            }
            else if ("com.callara.broadcast.ERROR".equals(action))
            {
                // this broadcast is sent when an error occurs
                if (audioService != null)
                {
                    showStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Used to receive file download updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // this broadcast is sent when downloading a file
                // we're interested in it only if it's for the active track
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                    // show progress based on if we know the total download size
                    if (total > 0)
                    {
                        // we know the download size
                        showStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // also, update the progress bar
                        int progressKB = TimeFormatter.toProgressValue(progress);
                        int totalKB = TimeFormatter.toProgressValue(total);

                        // show the download progress
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            // The bar hides itself once the progress reaches the total, for
                            // example 5120 of 5120 KB.
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        // we don't know the download size
                        showStatusMessage(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // update menu items when download progresses (changes Download/Cancel)
                    updateCacheMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // this broadcast is sent when a download is cancelled
                // we're interested in it only if it's for the active track
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    showStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
            {
                // this broadcast is sent when an error occurs while downloading
                // we're interested in it only if it's for the active track
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
                {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0)
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    else
                        showStatus(CacheItem.CacheState.ERROR);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Used to listen for clicks on the "Pause" button.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Used to listen for clicks on the "Play" button.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // start the playback
            playEpisode(playMode);

            // analytics
            getActivityTitleForAnalytics();
        }
    }

    //endregion Nested Classes

    //region Helper Methods

    private SeekBar getSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache's status for the URI, or the given default when the cache is unbound or
     * has no entry (NONE).
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus)
    {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : defaultStatus;
    }

    private void applyToolbarTint(int foregroundColor)
    {
        // White is treated as "no swatch color". In that case the tint comes from the toolbar
        // theme's text color when that theme attribute exists. Otherwise the 87% white default, or
        // the tint last set, is kept.
        if (foregroundColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
        {
            tintColor = foregroundColor;
        }

        // change widget colors
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(tintColor);

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(tintColor);

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(tintColor);

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(tintColor);
    }

    /**
     * The service is started as well as bound, so playback outlives the binding that is released
     * in onStop.
     */
    private void startAudioService(Intent playIntent)
    {
        startService(playIntent);

        if (!audioServiceBound)
        {
            audioBindRequested = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /**
     * Add the given menu item if it's not already present.
     * @param  menu       Menu (or sub-menu) to update.
     * @param  itemId     Item ID to add if not present in 'menu'.
     * @param  stringId   String ID to add if 'itemId' is added.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId)
    {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, stringId);
    }

    /**
     * Show the current status.
     * @param cacheState  New cache state.
     */
    private void showStatus(CacheItem.CacheState cacheState)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            // STOPPED and READY show an empty status line rather than a label.
            if (cacheState == CacheItem.CacheState.STOPPED || cacheState == CacheItem.CacheState.READY)
                statusText.setText("");
            else
                statusText.setText(cacheState.getLabel(this));
        }
    }

    /**
     * Play the episode.
     * @param playerType  Player to use for playback.
     */
    private void playEpisode(PlayerType playerType)
    {
        // handle case where no playlist/track is set up
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        if (audioService != null)
        {
            // always set service's playlist in case it was using previous playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        // get the current track
        AudioItem curItem = playlist.getItem(trackIndex);
        if (curItem == null)
            return;

        // Local files, bundled resources and live streams play right away with no cache checks.
        // Only the seek level is written to the cache, if the cache is bound.
        if (curItem.isLocalFile() || curItem.isAsset() || curItem.isLiveStream())
        {
            // play directly
            Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int seekPos = getSeekPosition();
            playIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
            if (audioCacheService != null)
                audioCacheService.setLevel(curItem.uri, seekPos);      // set seek position in cache so that playback starts at right position
            showStatus(CacheItem.CacheState.PLAYING);

            startAudioService(playIntent);
        }
        else if (!curItem.isLiveStream() && curItem.isRemote())
        {
            // downloadable type; check download status
            if (audioCacheService != null)
            {
                if (audioCacheService.isDownloaded(curItem.uri))
                {
                    // downloaded mode
                    Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
                    audioCacheService.setLevel(curItem.uri, seekPos);      // set seek position in cache so that playback starts at right position

                    CacheItem.CacheState status;
                    // getCurrentItem is dereferenced here without a null check, so a bound service
                    // is expected to have a current item.
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        status = CacheItem.CacheState.STREAMING;
                    else
                        status = CacheItem.CacheState.PLAYING;
                    showStatus(status);

                    startAudioService(playIntent);
                }
                else if (playerType == PlayerType.STREAM)
                {
                    // streaming mode
                    Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int seekPos = getSeekPosition();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPos);
                    audioCacheService.setLevel(curItem.uri, seekPos);     // set seek position in cache so that playback starts at right position

                    CacheItem.CacheState status;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
                        status = CacheItem.CacheState.PLAYING;
                    else
                        status = CacheItem.CacheState.STREAMING;
                    showStatus(status);

                    startAudioService(playIntent);
                }
                else
                {
                    // not downloaded; see if we can start the download
                    boolean canStartDownload = canStartDownload(curItem.uri);
                    if (canStartDownload)
                    {
                        String toUri = curItem.uri;
                        if (toUri != null && toUri.length() > 0)
                        {
                            // make sure external storage can be written
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                // The seek position is stored before the download starts, so that
                                // playback after the download resumes from it.
                                audioCacheService.setLevel(curItem.uri, getSeekPosition());
                                boolean startResult = audioCacheService.download(toUri, true);
                                if (!startResult)
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Display the appropriate play button.
     * @param isPlaying   TRUE if playing, FALSE if not playing.
     */
    private void updatePlaybackButtons(boolean isPlaying)
    {
        // Buttons are looked up lazily because the controls come from a ViewStub inflated in
        // onCreate.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the cache is unbound. Otherwise it returns true unless the status is
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     */
    private boolean canStartDownload(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        // make sure it's not already downloading and in progress
        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
               status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    /**
     * Load the given track into the view.
     * @param trackIndex  Playlist item index to load.
     */
    private void loadTrack(int trackIndex)
    {
        // make sure we have a playlist
        if (playlist == null)
            return;

        // make sure track offset is within range
        AudioItem curItem = playlist.getItem(trackIndex);
        if (curItem == null)
            return;
        this.trackIndex = trackIndex;

        // get track properties we need
        String title = curItem.title;
        String description = curItem.description;

        // get the date as a relative time span string
        String dateText = "";
        if (curItem.date != null && curItem.date.length() > 0)
        {
            Date date = DateParser.parse(curItem.date);
            Date now = new Date();
            if (date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                dateText = curItem.date;
        }

        // set the title text
        TextView titleText = (TextView)findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        // set the track text
        TextView trackText = (TextView)findViewById(R.id.track_text);
        String trackNumberStr = "";
        if (this.trackIndex != -1 && playlist != null)
        {
            // The index is zero-based, so index 0 in a 12-item playlist is shown as "1 of 12".
            trackNumberStr = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(trackNumberStr);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null)
                trackText.setVisibility(View.GONE);
        }

        // set the date text
        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
            if (dateTextView != null)
            {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateTextView != null)
                dateTextView.setVisibility(View.GONE);
        }

        // set the description text
        TextView descriptionText = (TextView)findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            if (description != null)
                descriptionText.setText(description);
            else
                descriptionText.setText(getString(R.string.no_description));
        }

        // hide/show author view
        TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        String authorStr = "";
        if (authorStr.length() > 0)
        {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.VISIBLE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(authorStr);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.GONE);
            if (artistLineView != null)
                artistLineView.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // update status based on the current track (may be stored in cache)
        updateCacheStatus(curItem.uri);

        // hide the download progress bar unless it's currently downloading
        if (getCacheStatus(curItem.uri) != CacheItem.CacheState.DOWNLOADING)
            hideDownloadProgress();

        if (curItem.duration > 0)
        {
            // show the total time
            showTotalTime(TimeFormatter.formatSeconds(curItem.duration));

            // set seek bar max to the duration
            if (getSeekBar() != null)
                seekBar.setMax(curItem.duration * 1000);
        }

        // restore seek position in cached file
        restoreSeekProgress(curItem.uri);

        // update menu items with new track
        updateGotoItem();
        updateCacheMenuItems();

        // The buttons and status must match the service after a track change, because the service
        // may be playing this same track.
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, categoryId)).append(")");
    }

    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrack()
    {
        return playlist != null && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isQueuedOrDownloading(String fromUri)
    {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheState status = audioCacheService.getStatus(fromUri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isCurrentFile(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    private CacheItem.CacheState getCacheStatus(String uri)
    {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Pause the playback.
     */
    private void pausePlayback()
    {
        // make sure current track is playing
        boolean playlistActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentItem = playlistActive && audioService.currentTrackIndex == trackIndex;
        if (audioService != null && playlist != null && isCurrentItem)
        {
            if (audioCacheService != null)
            {
                String uri = getCurrentUri();
                // The PAUSED status is written to the cache before the intent is sent, so the
                // status survives even if the service stops.
                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
            }

            // pause playback
            Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private int getSeekPosition()
    {
        int seekPosition = 0;
        if (getSeekBar() != null)
            seekPosition = seekBar.getProgress();

        return seekPosition;
    }

    private void showStatusMessage(String statusMessage)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
            statusText.setText(statusMessage);
    }

    private String getCurrentUri()
    {
        // Returns an empty string when there is no playlist or track. Callers compare it with
        // broadcast URIs, which must be non-empty to match.
        String uri = "";

        if (playlist != null)
        {
            AudioItem curItem = playlist.getItem(trackIndex);
            if (curItem != null)
                uri = curItem.uri;
        }

        return uri;
    }

    private void updateCacheStatus(String uri)
    {
        if (audioCacheService != null)
        {
            // show the current status
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            showStatus(status);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    private void restoreSeekProgress(String uri)
    {
        if (audioCacheService != null)
        {
            // restore seek position in cached file
            int seekPos = audioCacheService.getPosition(uri);
            // A stored position of 0 or less shows the start.
            if (seekPos > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(seekPos);
                showCurrentTime(TimeFormatter.formatTime(seekPos));
            }
            else if (getSeekBar() != null)
            {
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }
        }
    }

    private void updateGotoItem()
    {
        // update the "Go to current item" show/hide option
        if (gotoCurrentItem != null)
        {
            boolean oldVisibleState = gotoCurrentItem.isVisible();
            boolean newVisibleState;

            // show menu item only if they are not on the current track
            newVisibleState = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && !isCurrentTrack();

            // The menu is invalidated only on a real change, to avoid rebuilding it on every state
            // update.
            if (oldVisibleState != newVisibleState)
            {
                gotoCurrentItem.setVisible(newVisibleState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showTotalTime(String totalTime)
    {
        if (timeTotal == null)
            timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setText(totalTime);
    }

    private void updateCacheMenuItems()
    {
        boolean invalidateOptionsMenu = false;

        if (audioCacheService != null && playlist != null)
        {
            // determine if current track should show download options
            String curUri = getCurrentUri();
            AudioItem curItem = playlist.getItem(trackIndex);
            // Download options apply only to downloadable items that are not yet downloaded.
            boolean isStreamableItem = curItem != null && curItem.isRemote() && !audioCacheService.isDownloaded(curUri);

            // if "Download" menu option is not set correctly, reset it
            if (downloadItem != null)
            {
                boolean oldVisibleState = downloadItem.isVisible();
                boolean newVisibleState = isStreamableItem && canStartDownload(curUri);
                if (oldVisibleState != newVisibleState)
                {
                    downloadItem.setVisible(newVisibleState);
                    invalidateOptionsMenu = true;
                }
            }

            // if "Cancel download" menu option is not set correctly, reset it
            if (cancelDownloadItem != null)
            {
                boolean oldVisibleState = cancelDownloadItem.isVisible();
                boolean newVisibleState = isStreamableItem && isDownloading(curUri);
                if (oldVisibleState != newVisibleState)
                {
                    cancelDownloadItem.setVisible(newVisibleState);
                    invalidateOptionsMenu = true;
                }
            }

            // if "Delete downloaded file" menu option is not set correctly, reset it
            if (deleteItem != null)
            {
                boolean oldVisibleState = deleteItem.isVisible();
                boolean newVisibleState = curItem != null && curItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri());
                if (oldVisibleState != newVisibleState)
                {
                    deleteItem.setVisible(newVisibleState);
                    invalidateOptionsMenu = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu)
            supportInvalidateOptionsMenu();
    }

    private void showCurrentTime(String timeStr)
    {
        if (timeCurrent == null)
            timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(timeStr);
    }

    private void syncPlaybackState()
    {
        // if audio service is active, make sure UI illustrates if we are playing/paused/stopped
        if (audioService == null)
            return;

        // another track in the player leaves this one stopped
        if (!isCurrentTrackPlaying())
        {
            updatePlaybackButtons(false);
            stopBlinking();
            return;
        }

        updatePlaybackButtons(audioService.isPlaying());

        AudioService.PlaybackState playState = audioService.getPlaybackState();

        // show status for the new state
        if (playState == AudioService.PlaybackState.Playing)
        {
            setupSeekBar();
            stopBlinking();

            CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
            showStatus(state);
        }
        else if (playState == AudioService.PlaybackState.Paused)
        {
            startBlinking();
            CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
            showStatus(state);
        }
        else if (playState == AudioService.PlaybackState.Stopped)
        {
            resetProgress();
            restoreSeekProgress(getCurrentUri());
            stopBlinking();
            CacheItem.CacheState state = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
            showStatus(state);
        }
        else if (playState == AudioService.PlaybackState.Preparing)
        {
            stopBlinking();

            if (playlist != null)
            {
                // if this track is downloadable and not yet downloaded, show "Buffering"
                AudioItem playlistItem = playlist.getItem(trackIndex);
                if (playlistItem != null && playlistItem.isRemote())
                {
                    boolean isDownloaded = audioCacheService != null && audioCacheService.isDownloaded(playlistItem.uri);
                    if (!isDownloaded)
                        showStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        showCurrentTime("0:00");
    }

    private void setupSeekBar()
    {
        // The seek bar is looked up again every time, because onStop clears the cached view and
        // the listener must be attached to the current view.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = playlistActive && audioService.currentTrackIndex == trackIndex;

        // The service's duration is used as the maximum only when it is prepared on this track.
        // Otherwise the position stored in the cache is shown.
        if (audioService.isPrepared() && isCurrentTrack)
        {
            // max is the duration of the media file
            seekBar.setMax(audioService.getDuration());

            // get current seek position and duration
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0)
            {
                // restore seek position in currently-playing track
                seekBar.setProgress(currentPosition);
                showCurrentTime(TimeFormatter.formatTime(currentPosition));
            }
            else
            {
                // set progress (seek position) to the beginning
                seekBar.setProgress(0);
                showCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0)
                showTotalTime(TimeFormatter.formatTime(duration));
            else
                showTotalTime("0:00");

            // if they are playing, update progress after a second
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
        {
            AudioItem curItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && curItem != null)
            {
                // get seek position from cache (for position stored while track isn't playing)
                int seekPosition = audioCacheService.getPosition(curItem.uri);
                if (seekPosition > 0)
                {
                    // restore seek position in cached file
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
                else
                {
                    // no seek position in cache
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
        }

        // add OnSeekBarChangeListener
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // update time and seek to position in audio if the change comes from the user
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        boolean playlistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentItem = playlistActive && audioService.currentTrackIndex == trackIndex;

                        // A drag on a track that is not playing only stores the new position in
                        // the cache, to be used on the next play.
                        if (isCurrentItem)
                        {
                            // change the current position of the track that's playing
                            audioService.seekTo(progress);
                        }
                        showCurrentTime(TimeFormatter.formatTime(progress));

                        // save seek position in the cache
                        if (audioCacheService != null)
                        {
                            String curUri = getCurrentUri();
                            audioCacheService.setLevel(curUri, progress);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        boolean shouldShowPause = audioService.isPlaying() && isCurrentTrack;
        updatePlaybackButtons(shouldShowPause);
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        // Stopping requires timeCurrent, because the text must be left visible rather than in
        // whatever state the last blink left it.
        if (blinker != null && timeCurrent != null)
        {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    //endregion Helper Methods

    //region AndromoActivity Events

    /**
     * Returns the activity's title for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1586791143_ddc0d4b860_activity_title);
    }

    /**
     * Returns this activity's type name.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns an array of strings with the parent class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // the background service is not stopped here, so playback continues
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get the ID of the selected menu item
        int id = item.getItemId();

        // handle menu items
        switch (id)
        {
            // The PendingIntent built here starts playback of this track once the download
            // finishes. When the cache is unbound, it goes to the service in the DOWNLOAD intent
            // instead.
            case 11:    // download and play
                if (playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null)
                    {
                        // create a Play PendingIntent to send once the download is complete
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playPendingIntent = Podcast_1586791143_ddc0d4b860.buildPlayPendingIntent(this, playlist, trackIndex, curItem.title, requestCode);

                        // try to start the download, sending the intent to play the downloaded file once the download is complete
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playPendingIntent);
                        }
                        else
                        {
                            // no bound AudioCacheService; ask the service to perform the download
                            Intent startLoadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startLoadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                            startLoadIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                            startLoadIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(startLoadIntent);
                        }
                        // The break goes on to the analytics call after the switch. A null
                        // playlist or item returns true without starting anything.
                        break;
                    }
                }
                return true;

            case 12:    // download
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    // no bound AudioCacheService; ask the service to perform the download
                    Intent startLoadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startLoadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startLoadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(startLoadIntent);
                }
                return true;

            case 13:    // cancel download
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;

            // Stream ignores the stored play-mode preference.
            case 14:    // stream
                // force streaming, even if the default (preference) is download before playing
                playEpisode(PlayerType.STREAM);
                break;

            case 15:    // play
                // play based on their preference
                playEpisode(playMode);
                break;

            case 16:    // pause
                // pause the background player if it's currently playing this item
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;

            case 17:    // stop
                if (isPlaylistActive())
                {
                    Intent stopService = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopService);
                }
                return true;

            case 18:    // rewind
                if (isPlaylistActive())
                {
                    // rewind audio service and seek bar
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null)
                            audioCacheService.setLevel(curItem.uri, 0);
                    }

                    // The seek bar is reset only when the displayed track is the playing one.
                    // Otherwise it keeps this track's own position.
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;

            case 19:    // delete
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentUri());
                }
                else
                {
                    Intent startDeleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startDeleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(startDeleteIntent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // analytics
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // update activity title
        setToolbarTitle(R.string.Podcast_1586791143_ddc0d4b860_activity_title);

        // inflate the controls stub
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own IDs, so findViewById for the controls works on
            // them.
            musicControls.setInflatedId(ViewStub.NO_ID);

            // inflate the stub
            View inflated = musicControls.inflate();
            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // hook up the play button and register for context menu
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        // hook up the pause button and register for context menu
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // register the buttons layout for context menu
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (categoryId == -1)
        {
            // look up the category ID from the podcast class name
            categoryId = ResourceLookup.getId(this, "com.callara.Podcast_1586791143_ddc0d4b860");
        }

        // restore activity state if necessary
        if (savedInstanceState != null)
        {
            // A track index saved before a restart is loaded only if a playlist already exists.
            // onStart loads it otherwise.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1)
            {
                // load the track into the view
                loadTrack(trackIndex);
            }
        }

        // we may need to check the intent for the track index
        if (playlist != null && trackIndex == -1)
        {
            Intent currentIntent = getIntent();
            if (currentIntent != null)
            {
                // get the track index from intent
                int newTrackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);

                // The playlist comes from the playlist manager before the track from the intent is
                // loaded.
                playlist = Podcast_1586791143_ddc0d4b860_PlaylistManager.getCurrentPlaylist();

                // load the track into the view
                loadTrack(newTrackIndex);
            }
        }

        // load ad(s)
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // make sure Volume control goes to audio streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set the default foreground tint color
        applyToolbarTint(Color.WHITE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null)
        {
            AudioItem curItem = playlist.getItem(trackIndex);
            // Downloadable items that are not downloaded get the download, cancel and stream
            // options. All other items get Play, Pause and Stop, based on whether this track is
            // active in the service.
            if (curItem != null && curItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri()))
            {
                if (downloadEnabled && canStartDownload(getCurrentUri()))
                {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);

                // "Stream" allows streaming, even if the default is download-before-playing (preference)
                CacheItem.CacheState status = getCacheStatus(getCurrentUri());
                // Stream is offered only when this item is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStartPlayback = status != CacheItem.CacheState.STREAMING &&
                                           status != CacheItem.CacheState.DOWNLOADING &&
                                           status != CacheItem.CacheState.DOWNLOADED &&
                                           status != CacheItem.CacheState.PLAYING &&
                                           status != CacheItem.CacheState.PAUSED;
                if (canStartPlayback)
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
            else if (audioService == null)
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                    addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }

            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            if (audioCacheService.isDownloaded(getCurrentUri()))
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // get the menu item for "Go to current item"
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);

        // get menu items for downloading, cancelling download, and deleting
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // show the Share menu option on the action bar
        if (shareEnabled)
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
            // remove the share menu item entirely
            menu.removeItem(R.id.share);
        }

        // The call goes to the base class overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            // update the current intent
            setIntent(intent);

            // The activity keeps its current playlist when the manager has none.
            Playlist newPlaylist = Podcast_1586791143_ddc0d4b860_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
                playlist = newPlaylist;

            // check for track index
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // An intent without a track index leaves the displayed track unchanged.
            if (newTrackIndex != -1)
                loadTrack(newTrackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        Intent intent = null;
        switch (itemId)
        {
            case R.id.preferences:
                intent = new Intent(Podcast_1586791143_ddc0d4b860_Episode.this, PodcastPreferences.class);
                break;

            case R.id.download:
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentUri(), false);
                }
                else
                {
                    // no bound AudioCacheService; ask the service to perform the download
                    Intent startLoadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    startLoadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startLoadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(startLoadIntent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentUri());
                }
                else
                {
                    Intent startDeleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    startDeleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(startDeleteIntent);
                }
                break;

            case R.id.share:
                String msg = "";
                String activityTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem curItem = playlist.getItem(trackIndex);
                    if (curItem != null)
                    {
                        String trackTitle = curItem.title;
                        String authorStr = curItem.artist;
                        String album = curItem.album;
                        String dateStr = curItem.date;
                        boolean hasAuthor = authorStr != null && authorStr.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;

                        // append the author, album and/or date if available
                        if (hasAuthor || hasAlbum || hasDate)
                        {
                            // Builds "Title (author, album, date)". Parts that are missing are
                            // left out, and so is a date that cannot be parsed.
                            trackTitle += " (";
                            if (hasAuthor)
                            {
                                trackTitle += authorStr;
                                if (hasAlbum)
                                    trackTitle += ", " + album;
                                if (hasDate)
                                {
                                    Date convertedDate = DateParser.parse(dateStr);
                                    if (convertedDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasAlbum)
                            {
                                trackTitle += album;
                                if (hasDate)
                                {
                                    Date convertedDate = DateParser.parse(dateStr);
                                    if (convertedDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            else if (hasDate)
                            {
                                Date convertedDate = DateParser.parse(dateStr);
                                if (convertedDate != null)
                                    trackTitle += DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }

                            // add closing parenthesis
                            trackTitle += ")";
                        }

                        // add URL of item
                        msg = trackTitle + " ";
                        msg += curItem.uri;
                    }
                }
                else
                    msg = activityTitle;

                // sharing
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
                intent = shareIntent;
                break;

            case R.id.stop:
                // stop the audio player
                if (isPlaylistActive())
                {
                    Intent stopIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive())
                {
                    // rewind audio service and seek bar
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null)
                            audioCacheService.setLevel(curItem.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                break;

            case R.id.goto_current_track:
                // go to the current track in the playlist (displaying its details)
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        loadTrack(currentTrackIndex);
                    else
                        Toast.makeText(Podcast_1586791143_ddc0d4b860_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(Podcast_1586791143_ddc0d4b860_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null)
            startActivity(intent);
        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update the "Go to current item" show/hide option
        if (gotoCurrentItem != null)
        {
            // show menu item only if they are not on the current track, and it's the current playlist
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                // Go to current track is shown only when the service is on this playlist at a
                // different, valid track.
                boolean isCurrentTrack = isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
                gotoCurrentItem.setVisible(isCurrentTrack);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // update the state of the Download, Cancel Download and Delete buttons
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String curUri = getCurrentUri();
            AudioItem curItem = playlist.getItem(trackIndex);
            boolean isStreamingItem = curItem != null && curItem.isRemote() && !audioCacheService.isDownloaded(curUri);

            // reset "Download" menu option
            if (downloadItem != null)
                downloadItem.setVisible(isStreamingItem && canStartDownload(curUri));

            // reset "Cancel download" menu option
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isStreamingItem && isQueuedOrDownloading(curUri));

            // reset "Delete downloaded file" menu option
            if (deleteItem != null)
                deleteItem.setVisible(curItem != null && curItem.isRemote() && audioCacheService.isDownloaded(getCurrentUri()));
        }
        else
        {
            // hide the download menu items
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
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

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // save activity state
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // if we don't already have a playlist, get the one selected in the playlist manager
        if (playlist == null)
        {
            playlist = Podcast_1586791143_ddc0d4b860_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // update the track using last track index displayed
            if (this.trackIndex != -1)
            {
                loadTrack(this.trackIndex);
            }
            else
            {
                // load the track given in the intent, if any
                Intent currentIntent = getIntent();
                if (currentIntent != null)
                {
                    int newTrackIndex = currentIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1)
                        loadTrack(newTrackIndex);
                }
            }
        }

        // get default play mode (streaming or download)
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // connect to the audio service to receive status updates
        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent playIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // connect to the audio cache service to manage file cache (handle downloads, etc.)
        if (!cacheServiceBound && !cacheServiceBindRequested)
        {
            cacheServiceBindRequested = true;
            Intent startCacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, not only bound, so downloads continue after
            // onStop unbinds it. BIND_IMPORTANT raises its priority while we are bound.
            startService(startCacheServiceIntent);

            bindService(startCacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast_1586791143_ddc0d4b860_cache.dat");
        }

        // create the receivers
        if (audioServiceReceiver == null)
        {
            // register for broadcasts from AudioService
            IntentFilter audioIntentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (fileDownloaderReceiver == null)
        {
            // register for broadcasts from the file downloader
            IntentFilter downloadIntentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadIntentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            // register for broadcasts from AudioCacheService
            IntentFilter cacheIntentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        // This runs after the receivers are registered. If the service is already bound, the seek
        // bar and buttons are resynced.
        setupSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // save the cache state
        AudioCacheService.saveCache(this, audioCacheService);

        // disconnect from the background audio service (if bound or binding)
        if (audioServiceBound || audioBindRequested)
        {
            // The request flags are cleared together with the bound flags, so the next onStart
            // binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // disconnect from the cache service
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }

        // unregister for broadcasts from AudioService
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for broadcasts from the file downloader
        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unregister for broadcasts from AudioCacheService
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // views are looked up again when the activity is shown next
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        // if a background color is given, apply it to the controls and content header
        if (bgColor != Color.WHITE)
        {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout contentHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (contentHeader != null)
                contentHeader.setBackgroundColor(toolbarColor);
        }

        // apply the foreground tint color
        applyToolbarTint(fgColor);
    }

    /**
     * Sets the content view for the activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    //endregion AndromoActivity Events
}
