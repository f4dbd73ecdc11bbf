/*
 * Shows one podcast episode from a shared playlist and drives its playback through AudioService
 * and its download and cache state through AudioCacheService. onStart loads the playlist from
 * Podcast38436_PlaylistManager, shows the track, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them again. The two
 * ServiceConnection callbacks reconcile this screen's playlist with the service's. The receivers
 * then keep the status text, seek bar, play/pause buttons and menu items in step with service
 * events. The fields playlist, trackIndex, audioService and audioCacheService are shared by every
 * path, and either service reference may be null between binding and connection, so each use
 * checks it first.
 */
package com.callara;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

import com.callara.AudioService.PlaybackState;
import com.callara.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode; the track shown is identified by trackIndex within playlist,
 * and all cache lookups go through that item's uri as returned by getCurrentFileUri.
 */
public class Podcast38436_Episode extends AndromoActivity
{
    /**
     * Static, so one helper serves every instance; it is used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate resolves it through ResourceLookup; showTrack turns it back into a
     * name with ResourceLookup.getName.
     */
    int podcastId = -1;
    /**
     * Index of the track on screen, -1 when none. Only showTrack assigns it, and only after the
     * playlist has an item at that index. onSaveInstanceState stores it under "Track" and onCreate
     * reads it back.
     */
    private int trackIndex = -1;
    /**
     * Static flag that gates the download entries in both the context menu and the options menu;
     * when false, only the delete entry can still appear.
     */
    private static boolean downloadsEnabled;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with a share icon; when
     * false, it removes the item.
     */
    private boolean showShareOption = true;
    /**
     * Null until onStart or onNewIntent fetches it from the playlist manager, or until the service
     * connection adopts the service's playlist. It may be swapped for the service's own instance
     * so that both sides share one current index and playback state.
     */
    private Playlist playlist;

    /**
     * Starts as STREAM and is refreshed from PodcastPreferences in every onStart. The play button
     * and context item 15 use it; context item 14 always streams, whatever this field holds.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Runs the delayed restoration of the status text after a deleted-file message.
     */
    private final Handler handler = new Handler();

    /**
     * Color applied to the play/pause icons and the time, status, track and date texts; applyTint
     * replaces it when a tint or a toolbar theme color is available.
     */
    private int tintColor = -536870913;
    /**
     * Kept as fields so updatePlayPauseButtons can swap the buttonsView click listener between
     * these two instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Provides a reference to the {@link AudioService}.
     *
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() 
    {
        // The binder is cast to ServiceBinder and its serviceReference is dereferenced; a null
        // result leaves audioServiceConnected false and skips all reconciliation.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if (audioService == null)
            {
               return;
            }
           
            audioServiceConnected = true;
            // Runs only after audioService is assigned, because setupSeekBar needs the service to
            // read the live position and duration and to attach the seek listener.
            setupSeekBar();
            if (playlist != null)
            {
                // Three cases decide whose playlist wins. An empty service gets this screen's
                // playlist. A matching one replaces the local instance. A different one is
                // replaced only when its state is not Preparing, Playing or Paused, so another
                // podcast's active playback is never interrupted.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service does not have a playlist, send it the activity's playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 marks the service's playlist as one driven by this kind of
                    // screen. The broadcast receiver and the no-playlist branch below both test
                    // for 2.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service has the same playlist, make it the activity's playlist
                    // so the UI will properly show the playing and paused states
                    playlist = servicePlaylist;
                }
                else
                {
                    PlaybackState state = servicePlaylist.playbackState;
                    if (state == PlaybackState.Preparing || state == PlaybackState.Playing || state == PlaybackState.Paused)
                    {
                        // The service is playing another playlist. Don't send it the activity's playlist
                    }
                    else
                    {
                        // The service is not playing another playlist, send it the activity's playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                
                // The menu is rebuilt so onPrepareOptionsMenu can evaluate the go-to-current-track
                // item now that audioService is available.
                supportInvalidateOptionsMenu();
                if (audioService != null)
                {
                    // A pause that started before this screen bound produces no new state
                    // broadcast here, so the blinking elapsed time is started directly when the
                    // service is paused on this very track.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state ==  PlaybackState.Paused)
                    {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                        {
                            startStatusBlink();
                        }
                    }
                }
            }
            else
            {
                // Without a playlist, take over the service's playlist if it belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is non-empty and of player type 2. The class name must also equal
                // activityClassName or contain classNameFragment; showTrack then displays the
                // service's current index.
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
                {
                    String className = Podcast38436_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.classNameFragment))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
            audioServiceConnected = false;
            audioService = null;
        }
    };

    /**
     * Provides a reference to the {@link AudioCacheService}.
     *
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The connected flag is set even when the reference resolves to null; every later use
            // still null-checks audioCacheService.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheServiceConnected = true;
            if (audioCacheService != null)
            {
                // The shared cache file is selected and the podcast-specific one is preloaded. The
                // LOADED broadcast for either name then triggers updateMenuItems in
                // AudioCacheServiceReceiver. onStart repeats this pair when the service is already
                // connected.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38436_cache.dat");
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Shows the stored cache status for the displayed track as soon as the
                        // cache becomes reachable.
                        updateStatusFor(item.uri);
                        
                        // Saved progress from the cache is skipped when the service is already on
                        // this exact track, since setupSeekBar has shown the live position.
                        // Otherwise the seek bar shows where the user last left this episode.
                        boolean restoreProgress = true;
                        if (audioService != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(servicePlaylist))
                            {
                                if (audioService.currentTrackIndex == trackIndex)
                                {
                                    restoreProgress = false;
                                }
                            }
                        }

                        if (restoreProgress)
                        {
                            restoreProgress(item.uri);
                        }
                    }
                    
                    // Download, cancel and delete visibility all depend on the cache service, so
                    // they are recomputed once it is bound.
                    updateMenuItems();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // Clearing the reference makes the menu, status and download paths fall back to their
            // no-cache branches or to intent-based requests.
            audioCacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    // UI elements
    private MenuItem gotoCurrentTrackItem;
    /**
     * References are filled in onCreateOptionsMenu and stay null until the options menu exists, so
     * every visibility update checks them first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily from R.id.download_progress by the progress handler and by
     * hideDownloadProgress.
     */
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Only one of playButton and pauseButton is visible at a time; buttonsView takes whichever
     * click listener matches the current state.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Reschedules itself every 1000 ms on the seek bar while the service is playing and stops
     * rescheduling once it is paused or stopped. It keeps running while the service plays another
     * track, but it moves the bar only when the service is on this screen's track.
     */
    private Runnable progressUpdater = new Runnable() 
    {
        public void run() 
        {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isCurrentItem = false;
                if (playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        if (audioService.currentTrackIndex == trackIndex)
                        {
                            isCurrentItem = true;
                        }
                    }
                }

                if (isCurrentItem)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of zero or less, as reported before playback has advanced, is
                    // shown as 0 and "0:00".
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                
                if (audioService.isPlaying())
                {
                    // Repeat once per second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Flipped on each blink tick; the next tick shows the elapsed-time text when it is true and
     * hides it when it is false.
     */
    private boolean statusVisible;
    /**
     * Flashes the elapsed-time text while playback of this track is paused. stopStatusBlink halts
     * it and forces the text back to VISIBLE, so stopping never leaves it hidden.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() 
    {
        
        @Override
        public void run() {
                
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Event handler to handle broadcasts sent by {@link AudioService}.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the broadcast action. Only STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED
         * and ERROR change anything; NOW_PLAYING_TEXT_CHANGED is accepted and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // A state change is applied only for player type 2 with a playlist and an item
            // present, and only when this screen's track is the playlist's current one and matches
            // the broadcast item. Every other state change resets the seek bar, shows the play
            // button and stops the blink.
            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && item != null)
                {
                    // Update the state if the item is the current item
                    if (playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()))
                    {
                        // Change the playback state
                        PlaybackState state = PlaybackState.valueOf(stateText);
                        updatePlayPauseButtons(state == PlaybackState.Playing ? true : false);
                        if (state == PlaybackState.Playing)
                        {
                            setupSeekBar();
                            stopStatusBlink();
                            // A stored cache status such as DOWNLOADED or STREAMING takes
                            // precedence over PLAYING; PLAYING is shown only when the cache has
                            // NONE for this file.
                            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                        }
                        else if (state == PlaybackState.Paused)
                        {
                            startStatusBlink();
                            updateStatusText(CacheItem.CacheState.PAUSED);
                        }
                        else if (state == PlaybackState.Stopped)
                        {
                            // Stopped rewinds the displayed progress to 0:00; the saved cache
                            // level is not touched here.
                            resetProgress();
                            stopStatusBlink();
                            updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                        }
                        else if (state == PlaybackState.Preparing)
                        {
                            // Preparing shows "buffering" only for a remote item that is not in
                            // the cache. The early return skips updateGotoCurrentTrackItem.
                            stopStatusBlink();
                            if (playlist != null)
                            {
                                // Check if the item is downloadable and not in the cache
                                AudioItem currentItem = playlist.getItem(trackIndex);
                                if (currentItem != null)
                                {
                                    if (currentItem.isRemote())
                                    {
                                        if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri))
                                        {
                                            setStatusMessage(getString(R.string.buffering));
                                        }
                                    }
                                }
                            }
                            return;
                        }
                        
                        // Of the four states, only Playing reaches this refresh of the
                        // go-to-current-track item; Paused and Stopped skip it.
                        if (state == PlaybackState.Playing)
                        {
                            updateGotoCurrentTrackItem();
                        }
                    }
                    else
                    {
                        // Reset seekbar and times
                        resetProgress();
                        // The service's event concerns another track or playlist, so this screen
                        // shows itself as idle.
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                    }
                }
                else
                {
                    // Reset seekbar and times
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position report is applied only when its FILE extra equals this screen's file.
                // The new position is also stored as the cache level, so returning later restores
                // it.
                String fileUri = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileUri))
                {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the seekBar field lazily, which is why the field can be
                    // used directly on the next line.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null)
                    {
                        audioCacheService.setLevel(fileUri, seekPosition);
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to update
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
                // Show the current track
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // Only update if the track is different
                if (trackIndex != Podcast38436_Episode.this.trackIndex && isPlaylistActive())
                {
                    // The extra's local trackIndex shadows the field. The screen follows the
                    // service to the new track only when it differs from the one shown and the
                    // service is playing this screen's playlist.
                    showTrack(trackIndex);
                }
            }
            else if ("com.callara.broadcast.ERROR".equals(action))
            {
                // An error is shown only while the service is bound; there is no error text in the
                // broadcast to display.
                if (audioService != null)
                {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Event handler to handle broadcasts sent by {@link AudioCacheService}.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Every branch ignores events whose URI differs from getCurrentFileUri, so downloads
            // of other episodes leave this screen unchanged.
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null)
                {
                    // Either of the two cache files selected on connection finishing its load can
                    // change what is known to be downloaded, so the menu is recomputed.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38436_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // A download that has just started changes the download and cancel items for this
                // file.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // A finished download and a file found already cached are handled the same way:
                // hide progress, refresh the menu and show DOWNLOADED.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // Hide the download progress
                        hideDownloadProgress();
                        // Hide the download menu item, display the delete menu item
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        
                        if (fromUri != null)
                        {
                            // Get the position of the current file
                            int position = -1;
                            if (audioCacheService != null && playlist != null)
                            {
                                // Save the audio cache file position for the current item
                                if (isPlayingCurrentTrack())
                                {
                                    // The live playback position is captured only when the service
                                    // is on this screen's track; it is then saved together with
                                    // the DOWNLOADED status.
                                    position = audioService.getCurrentPosition();
                                }
                                // The position is -1 when the service is not on this item; then
                                // only the status is stored and the saved position is kept.
                                if (position != -1)
                                {
                                    audioCacheService.setLevelWithStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                                }
                                else
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                // The "deleted" message is shown for 4500 ms and a toast is raised; the delayed
                // runnable then rebuilds the real status and menu.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // Restore the status message after a few seconds
                        if (handler != null)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    // Show 'playing' or 'paused' if the audio service is playing or paused
                                    if (audioService != null)
                                    {
                                        // Precedence after the delay: service playing gives
                                        // PLAYING, service paused gives PAUSED, otherwise the
                                        // cache's stored status for the file. With neither service
                                        // bound, only the menu is refreshed.
                                        if (audioService.isPlaying())
                                        {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null)
                                        {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                               }
                            }, 4500);
                        }
                        Toast.makeText(Podcast38436_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // A cancelled cache download shows CANCELLED and lets updateMenuItems
                        // bring back the download item.
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                // The error text from the extra is shown through the error_message format when
                // present; an empty or missing one falls back to the ERROR label.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                {
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        if (fromUri.equals(getCurrentFileUri()))
                        {
                            String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                            if (error != null && error.length() > 0)
                            {
                                setStatusMessage(context.getString(R.string.error_message, error));
                            }
                            else
                            {
                                updateStatusText(CacheItem.CacheState.ERROR);
                            }
                            updateMenuItems();
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // This action carries the file in the FILE extra rather than FROM_URI. STATUS
                // holds a CacheState name that valueOf turns back into the enum.
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (filename != null && filename.length() > 0)
                {
                    if (filename.equals(getCurrentFileUri()))
                    {
                        String status = intent.getStringExtra("com.callara.extra.STATUS");
                        if (status != null)
                        {
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            updateStatusText(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Event handler to handle broadcasts sent by the file downloader.
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            // Handles downloader progress, cancellation and error for this screen's file. The
            // DOWNLOADED action in its filter has no branch here, because the cache receiver's
            // DOWNLOADED event does the completion work.
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        // A known total, greater than 0, produces an "x of y" message and a
                        // determinate bar. An unknown total, reported as 0, produces a bytes-only
                        // message and leaves the bar as it was.
                        long bytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                        String message;
                        if (totalBytes > 0)
                        {
                            // Scale and update the status bar
                            String text = context.getString(R.string.downloading_x_of_y_bytesize);
                            message = TimeFormatter.formatProgress(context, bytes, totalBytes, text);
                            setStatusMessage(message);

                            // Update the download progress bar
                            int progress = TimeFormatter.toProgressValue(bytes);
                            int progressTotal = TimeFormatter.toProgressValue(totalBytes);
                            if (downloadProgressBar == null)
                            {
                                downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
                            }
                            if (downloadProgressBar != null)
                            {
                                downloadProgressBar.setMax(progressTotal);
                                downloadProgressBar.setProgress(progress);
                                downloadProgressBar.setVisibility(progress < progressTotal ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                        {
                            // Update the status bar
                            String text = context.getString(R.string.downloading_x_bytesize);
                            message = TimeFormatter.formatBytes(context, bytes, text);
                            setStatusMessage(message);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // A cancelled transfer shows CANCELLED, hides the bar and restores the download
                // item.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileUri()))
                    {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Same message rule as the cache error branch, but it also hides the progress bar,
                // since a transfer was under way.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                {
                    if (fromUri != null && fromUri.length() > 0)
                    {
                        if (fromUri.equals(getCurrentFileUri()))
                        {
                            String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                            if (error != null && error.length() > 0)
                            {
                                setStatusMessage(context.getString(R.string.error_message, error));
                            }
                            else
                            {
                                updateStatusText(CacheItem.CacheState.ERROR);
                            }
                            hideDownloadProgress();
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the play mode for the current item.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            // Plays with the preference-driven mode; a mode other than STREAM can turn a click on
            // an uncached remote item into a download.
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses playback for the current item.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) 
        {
            // pausePlayback acts only when the service is on this screen's track, so a click while
            // another track plays does nothing.
            pausePlayback();
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioServiceConnected;
    /**
     * Set as soon as bindService is called and cleared in onStop. onStart checks it so it does not
     * bind a second time while a connection is still pending.
     */
    private boolean audioServiceBindRequested;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Null until onServiceConnected and again after disconnection or onStop; each reader checks
     * it.
     */
    private AudioService audioService;
    private boolean audioCacheServiceConnected;
    /**
     * Guards against a duplicate bind to the cache service before its connection arrives.
     */
    private boolean audioCacheServiceBindRequested;
    private AudioCacheService audioCacheService;

    private SeekBar getSeekBar() 
    {
        // The seekbar is looked up on first use and again after onStop has cleared the field; it
        // returns null if the layout lacks R.id.seekbar.
        if(seekBar == null) 
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Retrieves the {@link CacheItem.CacheState}. If {@code fileUri}
     * does not have a status, provide the {@code defaultState}.
     * @param fileUri The filename of the file to check.
     * @param defaultState The default status to return if {@code fileUri} does not have a status.
     * @return The stored status, or {@code defaultState}.
     */
    private CacheItem.CacheState resolveCacheState(String fileUri, CacheState defaultState)
    {
        // Starts from NONE so a missing cache service also yields defaultState. Example: with the
        // cache holding DOWNLOADED and a default of PLAYING, DOWNLOADED is returned; with NONE
        // stored, PLAYING is returned.
        CacheState state = CacheItem.CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(fileUri);
        }
        if (state == CacheItem.CacheState.NONE)
        {
            state = defaultState;
        }
        return state;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // The base activity is told not to apply its custom window color handling to this screen.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The localized activity title serves as the analytics name; play actions call this too,
        // but they discard the result.
        String title = getString(R.string.Podcast38436_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are listed in the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is resolved by the shared navigation helper with the
        // "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }
    
    /** Applies the indicated tint color to the indicated views. */
    private void applyTint(int tint)
    {
        // A tint of -1 means "use the toolbar theme's text color". If the theme attribute resolves
        // to 0, the previous tintColor stays in effect. Any other value is stored as is.
        if (tint == -1) 
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) 
            {
                // Use the toolbar theme's primary color as the default tint
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = tint;
            }
        }
        else
        {
            this.tintColor = tint;
        }

        // Apply the highlight color as the tint
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps each icon's shape and replaces its pixels with the tint color.
            play.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView elapsed = (TextView)findViewById(R.id.time_current);
        if (elapsed != null)
        {
            elapsed.setTextColor(this.tintColor);
        }
        TextView status = (TextView)findViewById(R.id.status_text);
        if (status != null)
        {
            status.setTextColor(this.tintColor);
        }
        TextView total= (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(this.tintColor);
        }

        TextView trackText= (TextView)findViewById(R.id.track_text);
        if (trackText != null)
        {
            trackText.setTextColor(this.tintColor);
        }

        TextView dateText= (TextView)findViewById(R.id.date_text);
        if (dateText != null)
        {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * Method to call when the toolbar is tinted.
     *
     * @param color The color used to tint the toolbar.
     * @param tint The color used to tint the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) 
    {
        // A color of -1 leaves the controls and header backgrounds alone. Either way, the tint is
        // reapplied to the icons and texts afterwards.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }

            ll = (LinearLayout)findViewById(R.id.episode_header);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyTint(tint);
    }

    /** Starts the service (if the service isn't running) and binds to it (if this activity isn't already bound to it). */
    private void startAndBindAudioService(Intent serviceIntent)
    {
        // startService runs before binding so the service keeps running as a started service after
        // onStop unbinds. Binding happens only when not yet connected; otherwise the seek bar is
        // refreshed right away.
        startService(serviceIntent);
        if (!audioServiceConnected)
        {
            audioServiceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else
        {
            setupSeekBar();
        }
    }

    /** Adds the indicated menu item to the menu. */
    private static void addMenuItem(ContextMenu menu, int id, int resId)
    {
        // The id is checked first so an entry is never added twice to the same menu.
        if (menu.findItem(id) == null)
        {
            menu.add(0, id, 0, resId);
        }
    }

    /** Handles a context menu click. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the base class.
        Intent serviceIntent;
        PlayerType playerType;
        switch (item.getItemId())
        {
            // Item 14 forces streaming, even when the preferred mode would download.
            case 14:
                // Play the item
                playerType = PlayerType.STREAM;
                playWithMode(playerType);

                getActivityTitleForAnalytics();
                return true;

            // Item 15 follows the user's preferred play mode, like the play button.
            case 15:
                // Play the item
                playerType = playMode;
                playWithMode(playerType);

                getActivityTitleForAnalytics();
                return true;

            // Download-and-play: a PendingIntent that will play this track is handed to the cache
            // service, which uses it once the download completes. IdGenerator supplies a new
            // request code, so this PendingIntent is not matched to an earlier one with an equal
            // intent.
            case 11:
                // Download and play the item
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast38436.createPlayPendingIntent(
                            this, playlist, trackIndex, audioItem.title, requestCode);

                        // When bound, the service is called directly. Otherwise the same request
                        // travels as a DOWNLOAD intent with FROM_URI, AUTOPLAY and AUTOPLAY_INTENT
                        // extras, which also starts the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        }
                        else
                        {
                            // Pass the playIntent to the audio cache service
                            serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only: AUTOPLAY is false, so nothing plays when the transfer finishes.
            case 12:
                // Download the item
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            // Cancelling needs the bound service; there is no intent path, so without a connection
            // the item does nothing.
            case 13:
                 // Cancel the download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Pause is passed on only when the service is on this screen's track.
            case 16:
                // Pause playback
                if (isPlayingCurrentTrack())
                {
                    pausePlayback();
                }
                return true;

            // Stop is sent as a STOP intent only while the service is playing this screen's
            // playlist.
            case 17:
                // Stop playback
                if (isPlaylistActive())
                {
                    serviceIntent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            // isPlaylistActive guarantees audioService is non-null before seekTo. The cache level
            // is reset for the playlist's current item. The seek bar moves only when that item is
            // the one on screen.
            case 18:
                // Rewind to the beginning of the track
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    
                    // Set the position to 0 in the audio cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        // Set the seekbar and update the label
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Deletes the cached copy, directly when bound, otherwise through a DELETE intent
            // carrying FROM_URI.
            case 19:
                // Delete the downloaded item
                if (audioCacheService != null)
                {
                    audioCacheService.deleteDownload(getCurrentFileUri());
                }
                else
                {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which uses it to register the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38436_activity_title);
        
        // The music_controls stub is inflated with the episode_controls layout. NO_ID lets the
        // inflated root keep the id from that layout. A failed inflation hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons get click listeners and are registered for context menus, so a long press
        // opens the menu built in onCreateContextMenu.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null)
        {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance; the -1 check keeps an already resolved id.
        if (podcastId == -1)
        {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38436");
        }

        // The saved "Track" index becomes trackIndex, which onStart passes to showTrack once it
        // has fetched the playlist.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            // We are not reloading the activity from the state bundle.
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38436_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }

        }

        // Requests an ad into contentAdLayout; onDelayedAdLoad repeats the request.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Map the hardware volume controls to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the toolbar theme color until onToolbarSwatchReady supplies a tint.
        applyTint(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Rebuilt on every long press. Without the cache service or a playlist, only the header
        // title is set.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
        {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || this.playlist == null)
        {
            return;
        }

        AudioItem item = this.playlist.getItem(trackIndex);
        // Remote and not yet downloaded: offers download, cancel, stream, pause and stop as the
        // cache and service state allow. Other items get play/pause/stop based on the service
        // alone.
        if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri()))
        {
            if (downloadsEnabled && canDownload(getCurrentFileUri()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri()))
            {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the stored status is none of STREAMING, DOWNLOADING,
            // DOWNLOADED, PLAYING or PAUSED, for example NONE, CANCELLED or ERROR.
            CacheState status = getCacheState(getCurrentFileUri());
            if (status != CacheState.STREAMING &&
                status != CacheState.DOWNLOADING &&
                status != CacheState.DOWNLOADED &&
                status != CacheState.PLAYING &&
                status != CacheState.PAUSED)
            {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // Add 'pause' and 'stop'
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (audioService == null)
        {
            // Add 'play'
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
            {
                // With audioService null, isPlayingCurrentTrack returns false, so the condition
                // stops before isPlaying is called and play is always offered.
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
        }
        else
        {
            // Add 'play', 'pause' and 'stop'
            if (!isPlayingCurrentTrack() || !audioService.isPlaying())
            {
                // Play is offered unless this very track is playing; pause only while it plays;
                // stop while it plays or is paused.
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying())
            {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
            {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Add 'rewind'
        if (seekBar != null && seekBar.getProgress() > 0)
        {
            // Rewind appears only when the seek bar shows a position past zero.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        
        // Add 'delete'
        if (audioCacheService != null)
        {
            // Delete is independent of the branches above and appears for any downloaded file.
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {        
        // The item references are kept so updateMenuItems can toggle them later without a menu
        // argument.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Get the Go to Current Track menu item
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is pinned to the action bar and given the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set the share icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // The share item is removed from the menu when showShareOption is false.
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Request a new content ad
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() 
    {
        // Stops the blink runnable so it no longer toggles the time text once the activity is
        // destroyed.
        statusBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        // The new intent is stored so later getIntent calls see it. The playlist is replaced only
        // if the manager has one, and the track changes only for a TRACK_INDEX other than -1.
        setIntent(intent);

        Playlist playlist = Podcast38436_PlaylistManager.getCurrentPlaylist();
        if (playlist != null)
        {
            this.playlist = playlist;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1)
        {
            showTrack(trackIndex);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Finish the activity when the back button is clicked
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        Intent intent;
        switch(item.getItemId())
        {
            case R.id.share:
                // Share text is built from the window title, or from the episode when a playlist
                // is present. Example: title "Ep 1", author "Author", publisher "Pub" and no date
                // give "Ep 1 (Author, Pub) " followed by the item's uri. A date that DateParser
                // cannot parse is left out.
                String shareText = "";
                String activityTitle = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Append the author, publisher, and date
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String publisher = audioItem.album;
                        String date = audioItem.date;

                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasPublisher = (publisher != null && publisher.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasAuthor || hasPublisher || hasDate)
                        {
                            title += " (";
                            if (hasAuthor)
                            {
                                title += author;
                                if (hasPublisher)
                                {
                                    title += ", " + publisher;
                                }
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasPublisher)
                            {
                                title += publisher;
                                if (hasDate)
                                {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null)
                                    {
                                        title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null)
                                {
                                    title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }                            
                            title += ")";
                        }
                        // The space before the uri is added even when no author, publisher or date
                        // part was written.
                        title += " ";

                        // Append the file URI
                        title += audioItem.uri;
                        
                        shareText = title;
                    }
                    activityTitle = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is inserted into the listening_to format string and sent as plain
                // text to any app that accepts ACTION_SEND.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, activityTitle));
                
                startActivity(intent);

                return true;
                
            case R.id.preferences:
                // Opens PodcastPreferences; the play mode chosen there is read again in the next
                // onStart.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
                
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the playlist's current track. An index of -1 means nothing is
                    // current and raises a toast; a missing playlist raises a different one.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // Same download-only path as context item 12.
                if (audioCacheService != null)
                {
                    audioCacheService.download(getCurrentFileUri(), false);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case R.id.delete:
                // Delete the downloaded item
                if (audioCacheService != null)
                {
                    // Same delete path as context item 19.
                    audioCacheService.deleteDownload(getCurrentFileUri());
                }
                else
                {
                    Intent serviceIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
                }
                return true;
            case R.id.cancel_download:
                // Cancel the download
                if (audioCacheService != null)
                {
                    // Same as context item 13; only acts while the cache service is bound.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.stop:
                // Same stop path as context item 17.
                if (isPlaylistActive())
                {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same rewind path as context item 18: the service seeks to 0, the current item's
                // cache level becomes 0, and the bar resets only for the track on screen.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    
                    // Set the position to 0 in the audio cache
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack())
                    {
                        // Set the seekbar and update the label
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() 
    {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Go-to-current-track shows only when the service is on this playlist, the playlist has a
        // current index other than -1, and that index is not the track on screen.
        if (gotoCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                // Get the current playlist
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
    
                // Show the menu item if the current playlist is active
                // and the current track is not the track being played
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isPlaylistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            }
            else
            {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download shows for a remote, not yet cached file whose status allows a new download.
        // Cancel shows while queued or downloading. Delete shows once downloaded. All three are
        // hidden unless downloadsEnabled and both the cache service and playlist are present.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadItems = (item != null && item.isRemote() &&
                !audioCacheService.isDownloaded(getCurrentFileUri()));
        
            if (downloadItem != null)
            {
                downloadItem.setVisible(showDownloadItems && canDownload(getCurrentFileUri()));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(showDownloadItems && isQueuedOrDownloading(getCurrentFileUri()));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
            }
        }
        else
        {
            if (downloadItem != null)
            {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(false);
            }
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
        // The index is saved under the same "Track" key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    /** Shows the indicated track. */
    private void showTrack(int trackIndex)
    {
        // Does nothing without a playlist or an item at the index, so trackIndex changes only when
        // an item exists.
        if (playlist == null)
        {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }
        
        this.trackIndex = trackIndex;

        String title        = item.title;
        String description  = item.description;
        String date         = "";

        // A parseable date is shown relative to now with minute resolution and abbreviated units.
        // An unparseable one is shown raw. A missing one leaves date empty, which hides the date
        // view.
        if (item.date != null && item.date.length() > 0)
        {
            Date pubDate = DateParser.parse(item.date);
            Date now = new Date();
            if (pubDate != null)
            {
                CharSequence relativeDateText = DateUtils.getRelativeTimeSpanString(
                    pubDate.getTime(),
                    now.getTime(),
                    DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                date = relativeDateText.toString();
            }
            else
            {
                date = item.date;
            }
        }
        
        TextView titleView = (TextView)findViewById(R.id.title_text);
        if (titleView != null)
        {
            titleView.setText(title);
        }
        
        // Update the Track text
        TextView trackView = (TextView)findViewById(R.id.track_text);
        String trackText = null;
        if (this.trackIndex != -1 && playlist != null)
        {
            // The 1-based position and the playlist size fill the x_of_y string; index 0 of a
            // 12-item playlist passes 1 and 12.
            trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackView != null)
            {
                trackView.setText(trackText);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackView != null)
        {
            // No track
            trackView.setVisibility(View.GONE);
        }
        
        // Update the Date text
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateView != null)
            {
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else if (dateView != null)
        {
            // No Date
            dateView.setVisibility(View.GONE);
        }
       
        TextView descriptionView = (TextView)findViewById(R.id.description_text);
        if (descriptionView != null)
        {
            // A null description shows the no_description string instead of an empty view.
            descriptionView.setText(description == null ? getString(R.string.no_description) : description);
        }

        // Update the artist text
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        // artistText is empty here, so the else branch runs and the artist heading, line and text
        // are all hidden.
        String artistText = "";
        if (artistText.length() > 0)
        {
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistView != null)
            {
                artistView.setText(artistText);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // No artist
            if (artistHeading != null)
            {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
                artistLine.setVisibility(View.GONE);
            }
            if (artistView != null)
            {
                artistView.setVisibility(View.GONE);
            }
        }
        
        // Update the status for the current file
        updateStatusFor(item.uri);
        // Hide the download progress if the download is not in progress
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING)
        {
            // The progress bar stays visible only while this file is downloading.
            hideDownloadProgress();
        }
        // Check for a duration in the item
        if (item.duration > 0)
        {
            // The item duration is formatted with formatSeconds and multiplied by 1000 for the
            // seek bar maximum, so 90 gives 90000. A duration of zero or less leaves both the
            // total time and the maximum as they were.
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
            {
                this.seekBar.setMax(item.duration * 1000);
            }
        }
        // Restore the progress from the audio cache
        restoreProgress(item.uri);
        
        updateGotoCurrentTrackItem();
        updateMenuItems();
        // Pulls the service's current state so a newly shown track reflects playback without
        // waiting for the next broadcast.
        syncWithService();
        
        String activityTitle = getActivityTitleForAnalytics();
        String catName = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
    }

    private boolean isPlaylistActive()
    {
        // Determine if the playlist is active
        boolean isPlaylistActive = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlaylistActive;
    }

    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index with the shown track; this does not consult
        // the service.
        boolean isCurrentTrack = (playlist != null && playlist.getCurrentIndex() == trackIndex);
        return isCurrentTrack;
    }

    private boolean isPlayingCurrentTrack()
    {
        // True when the service plays this playlist and its currentTrackIndex equals the shown
        // track, whether it is playing, paused or stopped.
        boolean isTrack = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        if (isTrack)
        {
            isTrack = (audioService.currentTrackIndex == trackIndex);
        }
        return isTrack;
    }

    private boolean isCurrentFile(String fileUri)
    {
        // Null or empty URIs never match, so the empty string that getCurrentFileUri returns
        // without an item cannot cause a false match.
        if (fileUri != null && fileUri.length() > 0)
        {
            if (fileUri.equals(getCurrentFileUri()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Method to only enable the download menu item if the file is not already in the cache
     * and if there is no active download
     */
    private boolean canDownload(String filename)
    {
        // False without the cache service. False for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
        // True for anything else, such as NONE, CANCELLED, ERROR, PAUSED or STREAMING.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState curStatus = audioCacheService.getStatus(filename);
        if (curStatus == CacheItem.CacheState.QUEUED ||
            curStatus == CacheItem.CacheState.DOWNLOADING ||
            curStatus == CacheItem.CacheState.DOWNLOADED ||
            curStatus == CacheItem.CacheState.PLAYING)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true if the file is queued for download or being downloaded.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        // False without the cache service; otherwise true only for QUEUED or DOWNLOADING.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheItem.CacheState curStatus = audioCacheService.getStatus(filename);
        if (curStatus == CacheItem.CacheState.QUEUED ||
            curStatus == CacheItem.CacheState.DOWNLOADING)
        {
            return true;
        }
        return false;
    }

    private boolean isDownloading(String filename)
    {
        // Narrower than isQueuedOrDownloading: a QUEUED file returns false. updateMenuItems uses
        // this one for the cancel item, while onPrepareOptionsMenu and the context menu use the
        // wider check.
        if (audioCacheService == null)
        {
            return false;
        }
        CacheState curStatus = audioCacheService.getStatus(filename);
        return curStatus == CacheItem.CacheState.DOWNLOADING;
    }

    /** Updates the menu item states */
    private void updateMenuItems()
    {
        // Each wanted visibility is compared with the current one, and the menu is invalidated
        // only if something changed. This matters because the method runs on every download
        // progress broadcast.
        boolean menuUpdated = false;
        if (audioCacheService != null && playlist != null)
        {
            String fromUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadItems = (item != null && item.isRemote() &&
                !audioCacheService.isDownloaded(fromUri));

            if (downloadItem != null)
            {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = showDownloadItems ? canDownload(fromUri) : false;
                if (wasVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = showDownloadItems ? isDownloading(fromUri) : false;
                if (wasVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }
            if (deleteItem != null)
            {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isDownloaded(getCurrentFileUri());
                if (wasVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    menuUpdated = true;
                }
            }
        }
        else
        {
            // Without the cache service or a playlist, every download-related item is hidden.
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    menuUpdated = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    menuUpdated = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    menuUpdated = true;
                }
            }
        }

        if (menuUpdated)
        {
            supportInvalidateOptionsMenu();
        }
    }

    private CacheState getCacheState(String fileUri)
    {
        // NONE is returned when the cache service is not bound, which callers treat as "no known
        // status".
        CacheState state = CacheState.NONE;
        if (audioCacheService != null)
        {
            state = audioCacheService.getStatus(fileUri);
        }
        return state;
    }

    private void playWithMode(PlayerType playMode)
    {
        // Requires a valid index. Local and asset items play directly. Remote, non-live items play
        // from the cache when downloaded, stream in STREAM mode, and otherwise start a download.
        // Without the cache service, remote items only raise a toast.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            if (audioService != null)
            {
                // Before any PLAY intent is sent, the bound service is given this playlist, marked
                // with player type 2 and set active.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            { 
                // Local and asset items skip the cache and go straight to the player.
                if (!item.isLocalFile() && !item.isAsset())
                {
                    // Live streams and items that are not remote fall through without playing
                    // anything.
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        if (audioCacheService != null)
                        {
                            // Check if the file is in the cache
                            if (audioCacheService.isDownloaded(item.uri))
                            {
                                // Play the file in the cache
                                Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                // The seek bar position, 0 without a bar, is sent as SEEK_TO and
                                // stored as the cache level, so playback starts where the bar
                                // shows.
                                int seekTo = getSeekProgress();
                                serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                                audioCacheService.setLevel(item.uri, seekTo);
                                // Shows STREAMING if the service is already streaming this file,
                                // otherwise PLAYING, before the intent reaches the service.
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                startAndBindAudioService(serviceIntent);
                            }
                            else if (playMode == PlayerType.STREAM)
                            {
                                // Stream the file to the device
                                Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                                audioCacheService.setLevel(item.uri, seekTo);
                                // Mirrors the cached branch: PLAYING if the service is already on
                                // this file from the cache, otherwise STREAMING.
                                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBindAudioService(serviceIntent);
                            }
                            else 
                            {
                                // Download the file to the downloaded file location
                                if (canDownload(item.uri))
                                {
                                    // Make sure we have a filename
                                    String filename = item.uri;
                                    if (filename != null && filename.length() > 0)
                                    {
                                        if (StorageUtils.isExternalStorageAvailable())
                                        {
                                            audioCacheService.setLevel(item.uri, getSeekProgress());
                                            if (!audioCacheService.download(filename, true))
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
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
                else
                {
                    // Play the local or unavailable item directly
                    Intent serviceIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    serviceIntent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setLevel(item.uri, seekTo);
                    }
                    // Local items have no cache status to resolve, so PLAYING is shown directly.
                    updateStatusText(CacheState.PLAYING);
                    startAndBindAudioService(serviceIntent);
                }
            }
        }
    }

    private int getSeekProgress()
    {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        int seekPosition = 0;
        if (getSeekBar() != null)
        {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * Pauses the playback for the current item.
     * The audio cache status will be set to {@link CacheItem.CacheState#PAUSED}.
     */
    private void pausePlayback()
    {
        // Pause the playing current track in the playlist
        if (this.audioService != null && this.playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Pauses only when the service is on this screen's track. The cache status becomes
            // PAUSED before the PAUSE intent, so a status lookup made before the service's
            // broadcast already sees it.
            if (this.playlist.isSamePlaylist(servicePlaylist) && audioService.currentTrackIndex == trackIndex)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
                }

                // Pause playback
                Intent serviceIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
        }
    }

    private void setStatusMessage(String msg)
    {
        // Sets free-form text such as "buffering", progress or error messages; updateStatusText is
        // the enum-based counterpart.
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            statusText.setText(msg);
        }
    }

    private void updateStatusText(CacheItem.CacheState state)
    {
        if (statusText == null)
        {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null)
        {
            String statusMessage = "";
            // STOPPED and READY clear the status line; every other state shows its own label from
            // getLabel.
            if (state != CacheState.STOPPED && state != CacheState.READY)
            {
                statusMessage = state.getLabel(this);
            }
            statusText.setText(statusMessage);
        }
    }

    private String getCurrentFileUri()
    {
        // Returns an empty string, never null, without a playlist or item. Receivers require a
        // non-empty FROM_URI, so the empty string matches no event.
        String currentFile = "";
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                currentFile = item.uri;
            }
        }
        return currentFile;
    }

    /**
     * Updates the status for the indicated file. The status must have been previously stored
     * in the audio cache.
     *
     * @param filename The filename for the file to update the status for.
     */
    private void updateStatusFor(String filename)
    {
        // Does nothing without the cache service; the text is updated again when the connection
        // arrives.
        if (audioCacheService != null)
        {
            CacheState state = audioCacheService.getStatus(filename);
            updateStatusText(state);
        }
    }

    /** Hides the download progress bar if it is visible. */
    private void hideDownloadProgress()
    {
        // Looks the bar up lazily so it can be hidden even before any progress event found it.
        if (downloadProgressBar == null)
        {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null)
        {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    private void restoreProgress(String filename)
    {
        // Reads only the cache and ignores the service; setupSeekBar and the progress updater show
        // live positions instead. Without the cache service nothing changes.
        if (audioCacheService != null)
        {
            int position = audioCacheService.getPosition(filename);
            // A saved position of zero or less resets the seek bar.
            if (position > 0 && getSeekBar() != null)
            {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            }
            else if (getSeekBar() != null)
            {
                this.seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    private void updateGotoCurrentTrackItem()
    {
        // Set the Go to Current Track menu visible state
        if (gotoCurrentTrackItem != null)
        {
            // Visible when the service plays this playlist and the playlist's current index
            // differs from the shown track. Unlike onPrepareOptionsMenu, this does not also
            // require the index to be other than -1. The menu is invalidated only when visibility
            // changes.
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean isVisible = false;
            if (audioService != null && trackIndex != -1)
            {
                // Determine if the playlist is active
                boolean isPlaylistActive = isPlaylistActive();
                // Determine if this is the current track
                boolean isCurrentTrack = isCurrentTrack();
                if (isPlaylistActive && !isCurrentTrack)
                {
                    isVisible = true;
                }
            }
            if (wasVisible != isVisible)
            {
                gotoCurrentTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTime(String totalTimeText)
    {
        // The view is looked up lazily, since the text can be set before any other code has
        // fetched it.
        if (this.totalTimeText == null)
        {
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null)
        {
            this.totalTimeText.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String time)
    {
        // Lazily bound like the other views; the blink timer and stopStatusBlink use the same
        // field.
        if (currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(time);
        }
    }

    private void resetProgress()
    {
        // Resets both the bar and the label to zero without touching the cached level.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Restores the UI if the service is already playing.
     */
    private void syncWithService()
    {
        // Applies the same state-to-UI rules as the STATE_CHANGED broadcast, but pulls the state
        // from the service. It does nothing while the service is unbound.
        if (audioService != null)
        {
            // Another track's state is not shown for this one
            if (!isPlayingCurrentTrack())
            {
                // The service is on another track or playlist, so this track is shown as idle.
                updatePlayPauseButtons(false);
                stopStatusBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();

            if (state == PlaybackState.Playing)
            {
                setupSeekBar();
                stopStatusBlink();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            }
            else if (state == PlaybackState.Paused)
            {
                startStatusBlink();
                updateStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (state == PlaybackState.Stopped)
            {
                resetProgress();
                stopStatusBlink();
                updateStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            }
            else if (state == PlaybackState.Preparing)
            {
                stopStatusBlink();
                if (playlist != null)
                {
                    // Check if the item is downloadable and not in the cache
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote())
                    {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))
                        {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Show or hide the play/pause buttons based on the playback state.
     *
     * @param isPlaying Pass true to show the pause button. Pass false to show the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible, and tapping the surrounding buttonsView does
        // the opposite of the current state.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null)
        {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null)
        {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets up the seekbar.
     */
    private void setupSeekBar()
    {
        // The seekbar is always fetched again because onStop clears the field. Nothing happens
        // without the service, not even attaching the listener; onServiceConnected calls this
        // method again once it binds.
        boolean isPlaying = false;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null)
            {
                // Determine if the playlist is active
                boolean isPlaylistActive = false;
                if (playlist != null)
                {
                    isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                }

                //  Determine if this is the current track
                boolean isCurrentTrack = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);
                // For this track, once the service is prepared, the bar's maximum becomes the
                // service's duration and the live position and total are shown. The one-second
                // updater starts only while it plays.
                if (audioService.isPrepared() && isCurrentTrack)
                {
                    // The audio service is playing the indicated track in the playlist or the playlist is paused
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getCurrentPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        // Start the progress updater
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // The audio service is not playing the indicated track.
                    // Restore the current item's position from the cache
                    AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if (audioCacheService != null && currentItem != null)
                    {
                        int cachePosition = audioCacheService.getPosition(currentItem.uri);
                        if (cachePosition > 0)
                        {
                            seekBar.setProgress(cachePosition);
                            setCurrentTime(TimeFormatter.formatTime(cachePosition));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else
                    {
                        // Without the cache service or an item, only the bar is zeroed; the
                        // elapsed-time text keeps its value.
                        seekBar.setProgress(0);
                    }
                }

                // The listener is replaced on every call. Only user drags act: the service seeks
                // only when it is on this track. The label and cache level update either way, so a
                // later play starts at the dragged position through getSeekProgress.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) 
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) 
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                    {
                        if (fromUser && audioService != null)
                        {
                            // Determine if the playlist is active
                            boolean isPlaylistActive = false;
                            if (playlist != null)
                            {
                                isPlaylistActive = (playlist.isSamePlaylist(audioService.getPlaylist()));
                            }

                            //  Determine if this is the current track
                            boolean isCurrentTrack = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);

                            if (isCurrentTrack)
                            {
                                // Update the audio service position
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            // Save the audio cache file position for the current item
                            if (audioCacheService != null)
                            {
                                audioCacheService.setLevel(getCurrentFileUri(), progress);
                            }
                        }
                    }
                });

                // Properly show the play or pause button
                isPlaying = audioService.isPlaying() && isCurrentTrack;
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    private void startStatusBlink()
    {
        // The blinker field is final in practice, so the null check never blocks; start is called
        // on every paused event.
        if (statusBlinker != null)
        {
            statusBlinker.start();
        }
    }

    private void stopStatusBlink()
    {
        // Does nothing until currentTimeText has been looked up, since restoring its visibility
        // needs the view.
        if (statusBlinker != null && currentTimeText != null)
        {
            statusBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart()
    {
        // Order: load the playlist, show the saved or intent track, read the play mode, bind the
        // audio service, start and bind the cache service, register receivers, then set up the
        // seek bar.
        super.onStart();

        // If we haven't already found the playlist, get it now
        if (playlist == null)
        {
            playlist = Podcast38436_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            if (this.trackIndex != -1)
            {
                showTrack(this.trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Update the play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; it becomes a started service when
        // playback begins through startAndBindAudioService.
        if (!audioServiceConnected && !audioServiceBindRequested)
        {
            // Bind to the AudioService
            audioServiceBindRequested = true;

            // The START intent with player type 2 serves as the binding intent and is never
            // delivered through startService in this method.
            Intent startIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start and bind to the AudioCacheService
        if (!audioCacheServiceConnected && !audioCacheServiceBindRequested)
        {
            // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps
            // running on its own after the screen unbinds.
            audioCacheServiceBindRequested = true;
            Intent serviceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheServiceConnected && audioCacheService != null)
        {
            // An existing connection fires no new onServiceConnected callback, so the cache files
            // are selected and preloaded here instead.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38436_cache.dat");
        }

        // Set up the audio service broadcast receiver
        if (audioServiceReceiver == null)
        {
            // The actions match the branches in AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Registered with the local broadcast manager, so only broadcasts sent within this
                // app process reach the receiver.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up the file downloader broadcast receiver
        if (fileDownloaderReceiver == null)
        {
            // Registered for the downloader's progress, cancellation and error events for the file
            // on screen.
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Set up the audio cache receiver
        if (audioCacheServiceReceiver == null)
        {
            // Covers load, download lifecycle, status, delete, cancel and error events from the
            // cache service.
            IntentFilter intentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        // Setup the current item progress
        setupSeekBar();
    }
    /**
     * Set from onToolbarSwatchReady and used as the background for the controls and header.
     */
    private int toolbarColor;

    private LocalBroadcastManager localBroadcastManager;
    @Override
    protected void setContentView()
    {
        // The episode layout provides the views this screen looks up, including the music_controls
        // stub.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onStop() 
    {
        // The cache is saved before unbinding clears audioCacheService.
        super.onStop();

        // Save the audio cache
        AudioCacheService.saveCache(this, audioCacheService);
       
        // Unbind from the services
        if (audioServiceConnected || audioServiceBindRequested)
        {
            // Unbinds even when only a bind request is pending, then clears both flags and the
            // reference so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        // The cache service is unbound only when connected; its bind-requested flag is cleared
        // along with the reference.
        if (audioCacheServiceConnected)
        {
            unbindService(audioCacheServiceConnection);
            audioCacheServiceConnected = false;
            audioCacheServiceBindRequested = false;
            audioCacheService = null;
        }
        
        // All three receivers are unregistered and set to null, so onStart creates and registers
        // new ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing the cached views makes the lazy lookups fetch them again after a restart.
        statusText = null;
        seekBar = null;
    }
}
