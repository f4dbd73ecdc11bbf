/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through a bound AudioService and AudioCacheService. onStart picks up the playlist from
 * Podcast_1598721316_a1a0faf085_PlaylistManager, loads the track from saved state or the intent,
 * binds both services and registers three local broadcast receivers; onStop saves the cache,
 * unbinds the services and unregisters the receivers. Buttons, context menu and options menu turn
 * user actions into service calls or intents, and the screen is refreshed both right away and when
 * the services report back. trackIndex, playlist and the two service references are the state all
 * helpers share, and the helpers check for a missing service, playlist or view before acting.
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

import java.util.Date;

/**
 * Detail screen for the playlist entry at trackIndex; its controls and status text are rebuilt
 * from the bound services, their connection callbacks and their broadcasts.
 */
public class Podcast_1598721316_a1a0faf085_Episode extends AndromoActivity {

    // ----------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs only while the screen is started, because the receiver is registered in onStart and
         * removed in onStop. A STATE_CHANGED broadcast is applied only when it is for player type
         * 2 and for the item this screen shows. Player type 2 is the value this screen puts on the
         * service and on every START and PLAY intent. Anything else puts the controls back to
         * idle.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as the name of an AudioService.PlaybackState constant, and
                // valueOf below turns it back into the enum. Enum valueOf throws for a null or
                // unknown name.
                String playbackState = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                // A broadcast from another player type, or one that arrives with no playlist
                // loaded or without a current item, goes to the final else. That branch resets the
                // seek bar, the buttons and the blinking.
                if (playerType == 2 && playlist != null && currentItem != null)
                {
                    // is the current item the one this activity is handling?
                    if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                    {
                        // yes
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                        // Both tests above must hold: the playlist's current index equals
                        // trackIndex, and the broadcast item matches that item through isSameAs.
                        // For example, with this screen on track 3 and the playlist on track 5,
                        // the broadcast counts as another track's and the controls go idle.
                        boolean isPlaying = (state == AudioService.PlaybackState.Playing);

                        updatePlayPauseButtons(isPlaying);

                        // Playing rebuilds the seek bar from the service and starts blinking. It
                        // shows this item's cache status, or PLAYING when the cache reports NONE.
                        // Paused stops the blinking with the time text left visible and shows
                        // PAUSED.
                        if (state == AudioService.PlaybackState.Playing)
                        {
                            setupSeekBar();
                            startStatusBlink();
                            showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
                        }
                        else
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            stopStatusBlink();
                            showCacheStatus(CacheItem.CacheState.PAUSED);
                        }
                        else
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            // Stopped puts the bar back to 0 and 0:00 but keeps the time text
                            // blinking. It shows the cached status or STOPPED, and showCacheStatus
                            // renders STOPPED as an empty label.
                            resetSeekBar();
                            startStatusBlink();
                            showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
                        }
                        else
                        if (state == AudioService.PlaybackState.Preparing)
                        {
                            // Preparing only blinks unless the item is remote and not known to be
                            // in the cache. An unbound cache service counts as not downloaded.
                            // Only then is the buffering message shown.
                            startStatusBlink();
                            if (playlist != null)
                            {
                                AudioItem theItem = playlist.getItem(trackIndex);
                                if (theItem != null)
                                {
                                    // it could take a while to prepare compressed audio, let the user know what is going on...
                                    if (theItem.isRemote() && (audioCacheService == null || audioCacheService.isDownloaded(theItem.uri) == false))
                                    {
                                        String msg = getString(R.string.buffering);
                                        showStatusMessage(msg);
                                    }
                                }
                            }
                        }

                        // Kept apart from the state chain so the goto-current-track menu item is
                        // checked again each time this screen's item starts playing.
                        if (state == AudioService.PlaybackState.Playing)
                        {
                            updateGotoTrackItem();
                        }
                    }
                    else
                    {
                        // no, it is not
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                    }
                }
                else
                {
                    // not for this player, reset the controls
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopStatusBlink();
                }
            }
            else
            if ("com.callara.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position broadcast carries the uri in the FILE extra, not FROM_URI.
                // isCurrentItem rejects a null or empty uri, so only positions for the item shown
                // here move the bar.
                String source = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentItem(source))
                {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the view lazily and also stores it in the seekBar field,
                    // which is why the next line can use the field directly.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.formatTime(position);
                        setCurrentTime(positionText);
                    }

                    // Each reported position is also written to the cache service for this uri.
                    // restoreDownloadProgress and setupSeekBar ask the cache service for a stored
                    // position through getPosition.
                    if (audioCacheService != null)
                    {
                        // update audioCacheService with the current position
                        audioCacheService.setLevel(source, position);
                    }
                }
            }
            else
            if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else
            if ("com.callara.broadcast.TRACK_CHANGED".equals(action))
            {
                // The local trackIndex shadows the field, hence the qualified
                // Podcast_1598721316_a1a0faf085_Episode.this.trackIndex on the next line. A
                // missing extra gives -1.
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // The screen follows a track change only when the track differs from its own and
                // the service is playing this screen's playlist. An episode opened from another
                // playlist therefore stays on screen.
                if (trackIndex != Podcast_1598721316_a1a0faf085_Episode.this.trackIndex && isPlaylistActive())
                {
                    loadTrack(trackIndex);
                }
            }
            else
            if ("com.callara.broadcast.ERROR".equals(action))
            {
                // Playback errors are shown only while the audio service reference is set; with no
                // bound service the broadcast changes nothing.
                if (Podcast_1598721316_a1a0faf085_Episode.this.audioService != null)
                {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    };

    // ----------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Handles progress, cancel and error broadcasts from the file downloader. Each branch
         * first compares FROM_URI with the current item's url and ignores other downloads. The
         * length check matters because getCurrentItemUrl returns an empty string when nothing is
         * loaded, and an empty extra would otherwise match it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Download progress
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    long bytesRead = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);

                    // A total of 0 or less is treated as an unknown size. The else branch then
                    // shows only the byte count and leaves the progress bar as it was.
                    if (totalBytes > 0)
                    {
                        // show the download progress
                        String message = TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(message);

                        // update the progress bar
                        if (downloadProgress == null)
                        {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null)
                        {
                            // Both values go through the same toProgressValue conversion so that max
                            // and progress stay in one unit and fit the int the ProgressBar
                            // expects.
                            int readInKB = TimeFormatter.toProgressValue(bytesRead);
                            int totalInKB = TimeFormatter.toProgressValue(totalBytes);
                            // Max is set before progress because a ProgressBar clamps progress to
                            // its current max. The bar hides itself once the read value reaches
                            // the total: 512 of 1024 stays visible, while 1024 of 1024 sets GONE.
                            downloadProgress.setMax(totalInKB);
                            downloadProgress.setProgress(readInKB);
                            downloadProgress.setVisibility((readInKB < totalInKB) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        String message = TimeFormatter.formatBytes(context, bytesRead, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(message);
                    }

                    // Menu visibility is checked on every progress broadcast. updateMenuItems
                    // invalidates the menu only when a visibility actually flips, so most ticks
                    // rebuild nothing.
                    updateMenuItems();
                }
            }
            else
            if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else
            if ("com.callara.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Download error
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown inside the error_message string. Without
                    // one, the label of the ERROR cache state is shown.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        showStatusMessage( context.getString(R.string.error_message, errorMessage) );
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    // As with a cancel, a failed download hides the bar, and updateMenuItems may
                    // then offer the download item again if isDownloadable allows it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    };

    // ----------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the cache service's broadcasts: its backing file being loaded, and the start,
         * completion, deletion, cancel, error and status changes of a download. Apart from LOADED,
         * each branch acts only when the uri matches the item shown here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.callara.AudioCache.broadcast.LOADED".equals(action))
            {
                // File backing store has been loaded into memory
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null)
                {
                    // Only the two file names this screen passes to setCurrentFile and preloadFile
                    // lead to a menu refresh; LOADED for any other file is ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1598721316_a1a0faf085_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else
            if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                // Downloading started
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    updateMenuItems();
                }
            }
            else
            if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Download complete
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar is hidden, the menus
                // are refreshed and the status is set to DOWNLOADED in both the label and the
                // cache service.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    // the item is downloaded now
                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);
                    if (audioCacheService != null && playlist != null)
                    {
                        // -1 means no position to save. When the service is on this screen's
                        // track, its current position is stored together with the DOWNLOADED
                        // status in one call. Otherwise only setStatus is called.
                        int seekPosition = -1;
                            if (isPlayingCurrentTrack())
                            {
                                seekPosition = audioService.getCurrentPosition();
                            }
                            if (seekPosition != -1)
                            {
                                audioCacheService.setLevelWithStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
                            }
                            else
                            {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                    }
                }
            }
            else
            if ("com.callara.AudioCache.broadcast.DELETED".equals(action))
            {
                // File deleted
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    // report to status message
                    showStatusMessage( context.getString(R.string.status_deleted) );
                    // The deleted message stays on screen for 4500 ms. The delayed task below then
                    // replaces it with the normal status.
                    if (handler != null)
                    {
                        // Delay reporting back to normal to give user time to read the status
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // After the delay the status is chosen again at run time: PLAYING
                                // or PAUSED when the service reports that, otherwise the cache
                                // state of the item shown at that moment. Both service fields are
                                // read again because either may have been cleared by onStop or a
                                // disconnect during the wait. If neither gives a state, only the
                                // menus are updated.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else
                                    if (audioService.isPaused())
                                    {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else
                                    {
                                        if (audioCacheService != null)
                                        {
                                            showCacheStatus(audioCacheService.getStatus(getCurrentItemUrl()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (audioCacheService != null)
                                    {
                                        showCacheStatus(audioCacheService.getStatus(getCurrentItemUrl()));
                                    }
                                }

                                updateMenuItems();
                            }

                        }, 4500);
                    }
                    // The toast appears at once, independent of the delayed status task, and uses
                    // the activity as its context.
                    Toast.makeText(Podcast_1598721316_a1a0faf085_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else
            if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else
            if ("com.callara.AudioCache.broadcast.ERROR".equals(action))
            {
                // Download error
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        showStatusMessage( context.getString(R.string.error_message, errorMessage) );
                    }
                    else
                    {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }

                    updateMenuItems();
                }
            }
            else
            if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Status change
                String fromUri = intent.getStringExtra("com.callara.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentItemUrl()))
                {
                    // STATUS_CHANGE carries the uri in FILE and the new state as a
                    // CacheItem.CacheState name that valueOf converts back. A missing STATUS extra
                    // leaves the label unchanged.
                    String status = intent.getStringExtra("com.callara.extra.STATUS");
                    if (status != null)
                    {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    };

    // ----------------------------------------------------------------

    private void updateCacheStatus(String url)
    {
        // Shows whatever state the cache service holds for url. With no cache service bound, the
        // status text keeps its current content.
        if (audioCacheService != null)
        {
            // show the cache status of this item
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            showCacheStatus(status);
        }
    }

    /**
     * Prefers the cache service's state for url and uses defaultValue when the service is unbound
     * or reports NONE. For example, playing a file the cache holds as DOWNLOADED shows DOWNLOADED
     * even though PLAYING was passed, while an item the cache reports as NONE shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState defaultValue) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            return status != CacheItem.CacheState.NONE ? status : defaultValue;
        }
        return defaultValue;
    }

    // ----------------------------------------------------------------

    private void showCacheStatus(CacheItem.CacheState status)
    {
        // statusText is found lazily and kept; onStop clears it, so the next call looks it up
        // again. STOPPED and READY blank the label, and any other state shows its own label text.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText( status.getLabel(this) );
            }
        }
    }

    // ----------------------------------------------------------------

    private void showStatusMessage(String message)
    {
        // Writes free text to the same view showCacheStatus uses, so whichever of the two runs
        // last decides what the user sees.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null)
        {
            statusText.setText(message);
        }
    }

    // ----------------------------------------------------------------

    private boolean isPlaylistActive()
    {
        // True when the bound service works on the same playlist as this screen, whatever track it
        // is on. False when the service or the playlist is missing.
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares trackIndex with the playlist's own current index without asking the service, so it
     * can be true while nothing plays.
     */
    private boolean isOnCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stricter than isPlaylistActive, because the service's currentTrackIndex must also equal
     * trackIndex. It does not look at the playback state, so it also holds while paused or
     * stopped, and callers add isPlaying or isPaused where that matters.
     */
    private boolean isPlayingCurrentTrack()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Only DOWNLOADING counts; a QUEUED item gives false here but true from isQueuedOrDownloading.
     */
    private boolean isDownloading(String url)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            result = (status == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }

    private boolean isQueuedOrDownloading(String url)
    {
        boolean result = false;

        if (audioCacheService != null)
        {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            result = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
        }

        return result;
    }

    /**
     * False when no cache service is bound, or when the item is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. NONE, PAUSED, CANCELLED and ERROR leave it downloadable.
     */
    private boolean isDownloadable(String url)
    {
        boolean result = true;

        if (audioCacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING ||
                    status == CacheItem.CacheState.DOWNLOADED ||
                    status == CacheItem.CacheState.PLAYING) {
                result = false;
            }
        }

        return result;
    }

    // the item can be offered for streaming only when it is not already streaming, downloading, downloaded or in use
    private boolean isStreamable(String url)
    {
        // Also false when no cache service is bound. QUEUED is not in the list below, so a queued
        // item can still be offered for streaming.
        boolean result = true;

        if (audioCacheService == null)
        {
            result = false;
        }
        else
        {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            if (status == CacheItem.CacheState.STREAMING ||
                    status == CacheItem.CacheState.DOWNLOADING ||
                    status == CacheItem.CacheState.DOWNLOADED ||
                    status == CacheItem.CacheState.PLAYING ||
                    status == CacheItem.CacheState.PAUSED) {
                result = false;
            }
        }

        return result;
    }

    // ----------------------------------------------------------------

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Views are found lazily. When both buttons exist, exactly one is visible. The whole
        // buttons row gets the matching listener, so a tap anywhere on it pauses while playing and
        // starts playback otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    // ----------------------------------------------------------------

    private String getCurrentItemUrl()
    {
        // Returns the uri of the item at trackIndex, or an empty string when there is no playlist
        // or no item there. The receivers' non-empty checks keep that empty value from matching a
        // broadcast.
        String result = "";

        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                result = audioItem.uri;
            }
        }

        return result;
    }

    // ----------------------------------------------------------------

    private boolean isCurrentItem(String url)
    {
        // Null and empty urls are rejected first, so an empty argument never matches the empty
        // value getCurrentItemUrl gives when nothing is loaded.
        boolean result = false;

        if (url != null && url.length() > 0)
        {
            String currentItemUrl = getCurrentItemUrl();
            if (url.equals(currentItemUrl))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Like resolveCacheState without a fallback: gives NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String url)
    {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;

        if (audioCacheService != null)
        {
            result = audioCacheService.getStatus(url);
        }

        return result;
    }

    // ----------------------------------------------------------------

    private void hideDownloadProgress()
    {
        // Hides the download bar, finding it lazily; only a PROGRESS broadcast in
        // FileDownloaderReceiver makes it visible again.
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // ----------------------------------------------------------------

    private void restoreDownloadProgress(String url)
    {
        // Puts the position the cache service holds for url onto the seek bar and the time text; a
        // position of 0 or less resets both to 0:00. Nothing changes without a cache service.
        // loadTrack calls it after setting the bar's max. The cache connection calls it for a
        // track the audio service is not on.
        if (audioCacheService != null)
        {
            // what is the last known position of this item in the cache?
            int position = audioCacheService.getPosition(url);
            if (position > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.formatTime(position);
                    setCurrentTime(positionText);
                }
            }
            else
            {
                resetSeekBar();
            }
        }
    }

    // ----------------------------------------------------------------

    private void resetSeekBar()
    {
        // not playing now, so reset the seek bar
        if (seekBar == null)
        {
            // The lookup is repeated because onStop nulls the field. The time text is reset even
            // when no seek bar is found.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // ----------------------------------------------------------------

    private SeekBar getSeekBar()
    {
        // Lazy accessor that also fills the seekBar field; callers test its result and then use
        // the field.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    // ----------------------------------------------------------------

    private void stopStatusBlink()
    {
        // Stops the blinker and forces the time text visible, because a stop between ticks could
        // otherwise leave it INVISIBLE.
        if (statusBlinker != null)
        {
            statusBlinker.stop();
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    // ----------------------------------------------------------------

    private void startStatusBlink()
    {
        // Does nothing until timeCurrentText has been found, which only setCurrentTime does. A
        // call before the first time update therefore starts no blinking.
        if (statusBlinker != null && timeCurrentText != null)
        {
            statusBlinker.start();

            // make sure the time text is visible
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    // ----------------------------------------------------------------

    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text. With statusBlinkOn false, the first tick hides the
            // text and sets the flag, and the next tick shows it and clears the flag. BlinkTimer
            // decides how often ticks come.
            if (timeCurrentText != null)
            {
                timeCurrentText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    // ----------------------------------------------------------------

    private void updateGotoTrackItem()
    {
        // Shows the goto-current-track item only when the service is bound, a track is loaded, the
        // service is on this playlist and the playlist's current index differs from trackIndex.
        // For example, the item shows when the screen is on track 2 while track 4 is current. The
        // menu is invalidated only on a change.
        MenuItem m = gotoCurrentTrackItem;
        if (m != null)
        {
            boolean isVisible = m.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack());

            if (isVisible != shouldBeVisible)
            {
                m.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // ----------------------------------------------------------------

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the UI thread through seekBar.postDelayed. The bar moves only when the
            // service is on this screen's track, but the task reschedules itself every 1000 ms as
            // long as the service is playing. Once playback pauses or stops the chain ends, and
            // setupSeekBar starts a new one while playing.
            if (seekBar != null && audioService != null)
            {
                if (audioService.isPlaying() || audioService.isPaused())
                {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
                    {
                        int position = audioService.getCurrentPosition();

                        if (position > 0)
                        {
                            // update the seekbar
                            seekBar.setProgress(position);
                            String positionText = TimeFormatter.formatTime(position);
                            setCurrentTime(positionText);
                        }
                        else
                        {
                            // not playing now, so reset the seek bar
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        // schedule another update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // ----------------------------------------------------------------

    private void updateMenuItems()
    {
        // Keeps the download, cancel and delete items in step with the current item's cache state.
        // The menu is invalidated only when some visibility changes. Without a cache service or
        // playlist, all three items are hidden.
        boolean invalidateMenu = false;

        if (audioCacheService == null || playlist == null)
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    invalidateMenu = true;
                }
            }
        }
        else
        {
            String currentItemUrl = getCurrentItemUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // "remote" means the item is remote and not yet downloaded. Download and cancel are
            // hidden for local or already-downloaded items; delete shows for downloaded ones.
            boolean remote = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentItemUrl));

            if (downloadItem != null)
            {
                boolean isVisible = downloadItem.isVisible();
                // Download needs a remote, not yet downloaded item that isDownloadable accepts,
                // and cancel needs one in DOWNLOADING. Delete ignores remote and follows
                // isDownloaded alone.
                boolean shouldBeVisible = remote && isDownloadable(currentItemUrl);
                if (isVisible != shouldBeVisible)
                {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (remote && isDownloading(currentItemUrl));
                if (isVisible != shouldBeVisible)
                {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null)
            {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = audioCacheService.isDownloaded( getCurrentItemUrl() );
                if (isVisible != shouldBeVisible)
                {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateMenu = true;
                }
            }
        }

        // A single invalidate after all three checks, so several changes rebuild the menu once.
        // onPrepareOptionsMenu then sets visibility by its own rules.
        if (invalidateMenu)
        {
            supportInvalidateOptionsMenu();
        }
    }

    // ----------------------------------------------------------------

    private void setCurrentTime(String currentTimeString)
    {
        // The time view is found lazily here, and only here; startStatusBlink and the blinker
        // depend on this lookup having happened.
        if (timeCurrentText == null)
        {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null)
        {
            timeCurrentText.setText(currentTimeString);
        }
    }

    // ----------------------------------------------------------------

    private void setTotalTime(String currentTimetring)
    {
        if (timeTotalText == null)
        {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null)
        {
            timeTotalText.setText(currentTimetring);
        }
    }

    // ----------------------------------------------------------------

    private int getSeekPosition()
    {
        // Returns the bar's progress, or 0 without a view. startPlayback sends this value as
        // SEEK_TO, so playback begins where the bar was left.
        int result = 0;

        if (getSeekBar() != null)
        {
            result = seekBar.getProgress();
        }

        return result;
    }

    // ----------------------------------------------------------------

    private void setupSeekBar()
    {
        // Always looks the seek bar up again instead of trusting the cached field. When the
        // service is prepared and on this track, the bar is built from the service: max from
        // getDuration, progress from getCurrentPosition, the total time text, and a 1000 ms update
        // if playing. Otherwise it falls back to the position the cache service holds for the
        // item.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null)
            {

                boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                if (audioService.isPrepared() && isCurrentTrack)
                {
                    // set seekBar maximum value to be the total time of the current music
                    seekBar.setMax(audioService.getDuration());

                    // set seekBar current position
                    int position = audioService.getCurrentPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.formatTime(position);
                        setCurrentTime(positionText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // total time of current music
                    int duration = audioService.getDuration();
                    // A duration of 0 or less shows 0:00 instead of a formatted time.
                    String durationText = "0:00";
                    if (duration > 0)
                    {
                        durationText = TimeFormatter.formatTime(duration);
                    }
                    setTotalTime(durationText);

                    // if it is playing, then schedule an update
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    AudioItem audioItem = (playlist != null) ? playlist.getItem(trackIndex) : null;

                    // is the item in the cache?
                    if (audioCacheService != null && audioItem != null)
                    {       // yes
                        // what is the last known position of this item in the cache?
                        int position = audioCacheService.getPosition(audioItem.uri);
                        if (position > 0)
                        {       // set seekBar current position
                            seekBar.setProgress(position);
                            String positionText = TimeFormatter.formatTime(position);
                            setCurrentTime(positionText);
                        }
                        else
                        {
                            // no
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else
                    {
                        // no
                        seekBar.setProgress(0);
                    }
                }   // else

                // handle changes made by user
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

                    // if progress is changed by user, then update the text of current position, and call audioService to change playing position
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only changes made by the user act. The service is asked to seek only
                        // when it is on this track; otherwise the new position is just shown and
                        // stored for the current url. The bar's new progress is what
                        // getSeekPosition hands to the next startPlayback as SEEK_TO.
                        if (fromUser && audioService != null)
                        {
                            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

                            if (isCurrentTrack)
                            {
                                // set the playback position
                                audioService.seekTo(progress);
                            }

                            // set the text for the current time
                            String positionText = TimeFormatter.formatTime(progress);
                            setCurrentTime(positionText);

                            if (audioCacheService != null)
                            {
                                // update audioCacheService with the current position
                                audioCacheService.setLevel(getCurrentItemUrl(), progress);
                            }
                        }
                    }
                });

                // Pause shows only when the service is playing and on this screen's track.
                updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    // ----------------------------------------------------------------

    private void syncPlaybackState()
    {
        // Reads the state from the bound service instead of waiting for a broadcast, and applies
        // it as AudioServiceReceiver applies STATE_CHANGED. When the service is on another track
        // or playlist, the controls go idle and nothing else changes. With no service the method
        // does nothing.
        if (audioService != null)
        {
            // Another track's state is not shown for this one
            if (!isPlayingCurrentTrack())
            {
                updatePlayPauseButtons(false);
                stopStatusBlink();
                return;
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);

            AudioService.PlaybackState currentState = audioService.getPlaybackState();

            if (currentState == AudioService.PlaybackState.Playing)
            {
                setupSeekBar();
                startStatusBlink();
                showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.PLAYING));
            }
            else if (currentState == AudioService.PlaybackState.Paused)
            {
                stopStatusBlink();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            }
            else if (currentState == AudioService.PlaybackState.Stopped)
            {
                resetSeekBar();
                startStatusBlink();
                showCacheStatus(resolveCacheState(getCurrentItemUrl(), CacheItem.CacheState.STOPPED));
            }
            else if (currentState == AudioService.PlaybackState.Preparing)
            {
                startStatusBlink();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null)
                    {
                        // Same buffering rule as the receiver: the item is remote and not known to
                        // be downloaded, with an unbound cache counted as not downloaded.
                        if (audioItem.isRemote() && !(audioCacheService != null && audioCacheService.isDownloaded(audioItem.uri)))
                        {
                            String msg = getString(R.string.buffering);
                            showStatusMessage(msg);
                        }
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------

    private void loadTrack(int trackIndex)
    {
        // Fills the screen for the item at trackIndex and then brings each control in line with
        // it. When there is no playlist or getItem returns null, nothing changes, not even
        // this.trackIndex, and the previous episode stays on screen.
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                // update track index
                this.trackIndex = trackIndex;

                // populate the view with the loaded item

                String title = audioItem.title;
                String description = audioItem.description;
                String relativeTimeSpan = "";

                // A date that parses becomes a span relative to now, with minutes as the finest
                // unit because the resolution is 60 * 1000 ms. An unparsable date is shown as
                // given. A missing or empty date hides the date row below.
                if (audioItem.date != null && audioItem.date.length() > 0)
                {
                    Date itemDate = DateParser.parse(audioItem.date);

                    // get current date
                    Date currentDate = new Date();

                    if (itemDate != null)       // got something
                    {
                        // Use DateUtils to format the date relative to now
                        relativeTimeSpan = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), currentDate.getTime(), 60 * 1000L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        // use original string
                        relativeTimeSpan = audioItem.date;
                    }
                }

                TextView tv = (TextView)findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText(title);
                }

                tv = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    // Tracks are numbered from 1 for display: trackIndex 0 in a playlist of 12
                    // fills the x_of_y string with 1 and 12.
                    String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (tv != null)
                    {
                        tv.setText(trackString);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView)findViewById(R.id.date_text);
                if (relativeTimeSpan == null || relativeTimeSpan.length() == 0)
                {
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (tv != null)
                    {
                        tv.setText(relativeTimeSpan);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null)
                {
                    // A null description is replaced by the no_description string; an empty one is
                    // shown as is.
                    if (description == null)
                    {
                        description = getString(R.string.no_description);
                    }
                    tv.setText(description);
                }

                // get artist
                String artist = "";

                // look for the artist heading, it could be hdden
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);

                // look for the artist text field
                TextView artistTextField = (TextView)findViewById(R.id.artist_text);

                if (artist.length() > 0)
                {
                    // show artist row
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextField != null)
                    {
                        artistTextField.setText(artist);
                        artistTextField.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide the artist rows
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextField != null)
                    {
                        artistTextField.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(audioItem.uri);

                // The download bar is hidden unless this item is DOWNLOADING, so a bar left over
                // from another episode does not stay on screen.
                CacheItem.CacheState status = getCacheStatus(audioItem.uri);
                if (status != CacheItem.CacheState.DOWNLOADING)
                {
                    hideDownloadProgress();
                }

                // The duration is multiplied by 1000 for the bar's max, so 90 gives 90000. It is
                // set before restoreDownloadProgress because a SeekBar clamps progress to its max.
                // An item with no duration keeps the previous max, and setupSeekBar replaces the
                // max with getDuration once the service is prepared on this track.
                if (audioItem.duration > 0)
                {
                    setTotalTime( TimeFormatter.formatSeconds(audioItem.duration) );

                    if (getSeekBar() != null)
                    {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                restoreDownloadProgress(audioItem.uri);

                // Menus and play state come last, after trackIndex and the item are in place,
                // because each of them reads trackIndex.
                updateGotoTrackItem();
                updateMenuItems();

                // sync play/pause button and seek bar
                syncPlaybackState();

                // build analytics strings
                String analyticsScreenName = getActivityTitleForAnalytics();
                String analyticsEvent = "Podcast" + " (" + ResourceLookup.getName(this, podcastId) + ")";
            }
        }
    }

    // ----------------------------------------------------------------

    final class PlayClickListener implements View.OnClickListener {

        /**
         * Uses the play mode read from preferences in onStart, which is STREAM until then.
         */
        @Override
        public void onClick(View v) {
            startPlayback(playerMode);

            getActivityTitleForAnalytics();
        }
    }

    // ----------------------------------------------------------------

    final class PauseClickListener implements View.OnClickListener {

        /**
         * pausePlayback ignores the tap unless the service is on this screen's track.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // ----------------------------------------------------------------

    private void pausePlayback() {
        // The cache entry is marked PAUSED before the PAUSE intent goes to the service. When the
        // service is on another track or playlist, nothing happens.
        if (isPlayingCurrentTrack()) {
            // pause cache first
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentItemUrl(), CacheItem.CacheState.PAUSED);
            }

            // pause audio service
            Intent iPAUSE = new Intent("com.callara.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            startService(iPAUSE);
        }
    }

    // ----------------------------------------------------------------

    private void startPlayback(PlayerType playerMode) {
        // Picks one of three routes for the item at trackIndex. Local files and assets play
        // directly, as do remote items already in the cache. Other remote items stream when
        // playerMode is STREAM and are queued for download otherwise. Each PLAY intent carries
        // trackIndex, player type 2 and the bar position as SEEK_TO, and that position is written
        // to the cache first. A missing playlist or invalid index does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // load playlist
                audioService.setPlaylist(playlist);

                // When bound, the service gets this playlist and player type 2 before the intent
                // arrives. The receivers and isPlaylistActive test for exactly these when deciding
                // whether later broadcasts belong to this screen.
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // it is cached or downloaded
                    Intent iPLAY = new Intent("com.callara.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);

                    iPLAY.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    iPLAY.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                    int currentPosition = getSeekPosition();
                    iPLAY.putExtra("com.callara.extra.SEEK_TO", currentPosition);

                    // update the cache level first
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(audioItem.uri, currentPosition);
                    }

                    showCacheStatus(CacheItem.CacheState.PLAYING);

                    startAndBindAudioService(iPLAY);
                } else if (audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(audioItem.uri)) {
                            Intent iPLAY = new Intent("com.callara.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            iPLAY.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            iPLAY.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                            int currentPosition = getSeekPosition();
                            iPLAY.putExtra("com.callara.extra.SEEK_TO", currentPosition);

                            // update the cache level first
                            audioCacheService.setLevel(audioItem.uri, currentPosition);

                            // update the status *after* setting the level
                            if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                // After the level is stored, the label shows STREAMING when the
                                // service is currently streaming this very item, and PLAYING
                                // otherwise.
                                showCacheStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                showCacheStatus(CacheItem.CacheState.PLAYING);
                            }

                            startAndBindAudioService(iPLAY);
                        } else {
                            if (playerMode == PlayerType.STREAM) {
                                // start playing from the remote source
                                Intent iPLAY = new Intent("com.callara.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);

                                iPLAY.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                                iPLAY.putExtra("com.callara.extra.PLAYER_TYPE", 2);

                                int currentPosition = getSeekPosition();
                                iPLAY.putExtra("com.callara.extra.SEEK_TO", currentPosition);

                                audioCacheService.setLevel(audioItem.uri, currentPosition);

                                // Mirror of the downloaded case: a stream request shows PLAYING
                                // when the service is already on this item from a cached file, and
                                // STREAMING otherwise.
                                if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile()) {
                                    showCacheStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    showCacheStatus(CacheItem.CacheState.STREAMING);
                                }

                                startAndBindAudioService(iPLAY);
                            } else if (isDownloadable(audioItem.uri)) {
                                // Not streaming but downloadable: the item is queued with
                                // download(url, true) instead of played, after the seek position
                                // is saved. When isDownloadable is false, as for an item already
                                // queued or downloading, the request does nothing.
                                String url = audioItem.uri;
                                if (url != null && url.length() > 0) {
                                    // if external storage is available, then allow the download
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The download needs external storage. Missing storage, or
                                        // a download that could not be queued, ends in a toast and
                                        // no playback.
                                        audioCacheService.setLevel(audioItem.uri, getSeekPosition());

                                        // queue the file for download in the cache
                                        boolean success = audioCacheService.download(url, true);
                                        if (!success) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote items need the cache service to choose between playing, streaming
                        // and downloading, so without it only a toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starts the service with the intent, then binds with the same intent unless already bound.
     * When already bound, no onServiceConnected follows, so the seek bar is refreshed here
     * directly. audioBindRequested keeps onStart from binding a second time while this bind is
     * pending.
     */
    private void startAndBindAudioService(Intent iPLAY) {
        startService(iPLAY);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(iPLAY, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    // ----------------------------------------------------------------

    private static boolean downloadEnabled;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /**
     * Handles binding to the audio service, which may complete at any point after onStart's bind.
     * It adopts the service's playlist when this screen has none and that playlist came from this
     * class. Otherwise it reconciles the service's playlist with this screen's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service through serviceReference. A cleared reference returns
            // early and leaves audioServiceBound false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // the service may already be gone
            if (audioService == null) {
                return;
            }

            // keep track of whether the audioService is bound or not. Don't know when the service will
            // be connected in relation to onCreate()
            audioServiceBound = true;

            // initialize seek bar and play/pause button
            setupSeekBar();

            // if this activity was just created, then playlist will be null.
            // the audioService might already be playing, so ask it what is what.
            if (playlist == null) {
                // ask the audioService if anything is playing
                Playlist currentPlaylist = audioService.getPlaylist();

                // is there a playlist running?
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // A running playlist is adopted only when its activityClassName equals this
                    // class's name or this class name contains its classNameFragment. The screen
                    // then loads that playlist's current index.
                    String activityClassName = getClass().getName();

                    // was it started by this class?
                    if (activityClassName.equals(currentPlaylist.activityClassName) ||
                            activityClassName.contains(currentPlaylist.classNameFragment)) {
                        // update the playlist variable that is local to this activity
                        playlist = currentPlaylist;

                        // update the UI from the playlist
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            } else {
                // get the audioService's playlist.
                // check if it is the same one we are using now.
                Playlist currentPlaylist = audioService.getPlaylist();
                // A same playlist replaces this screen's instance so both share one current index.
                // A different playlist is replaced only when it is not Preparing, Playing or
                // Paused, so a playlist in use is not interrupted here. A missing or empty one is
                // replaced straight away.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // was it started by this class?
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // yes -- update the playlist variable that is local to this activity
                        playlist = currentPlaylist;
                    } else if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                            && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // no, and the service is idle -- set the default playlist for this activity
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // the audioService's playlist was null or empty.
                    // just set the default playlist for this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // invalidate options menu so it can be updated with the correct play / pause options
                supportInvalidateOptionsMenu();


                if (audioService != null) {
                    // When the service is paused on exactly this item, blinking stops so the time
                    // text stays steady.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        // only when the service is paused on this very item
                        if (currentItem != null && currentItem.isSameAs(serviceCurrentItem)) {
                            stopStatusBlink();
                        }
                    }
                }
            }
        }

        // Only clears the bound flag and the reference; audioBindRequested stays set until onStop
        // clears it.
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean audioServiceBound;
    /**
     * Set whenever bindService is called and cleared in onStop. With audioServiceBound it keeps
     * onStart and startAndBindAudioService from binding twice, and it tells onStop that an unbind
     * is owed.
     */
    private boolean audioBindRequested;
    /**
     * Null while unbound; the helpers check it before each use.
     */
    private AudioService audioService;

    // ----------------------------------------------------------------

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Takes the cache service from the binder, selects audio_cache.dat as the current file and
        // preloads this podcast's own cache file. It then shows the current item's status and
        // updates the menus. The stored position is restored only when the audio service is not on
        // this track, because a playing track's position comes from the service.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // Set even when the reference came back null, so onStop still unbinds.
            cacheServiceConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1598721316_a1a0faf085_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // is this a different playlist or track than playing currently?
                        boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (!isCurrentTrack) {
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * True from connection until a disconnect or onStop; onStop unbinds only when it is set.
     */
    private boolean cacheServiceConnected;
    /**
     * Set when onStart calls bindService and cleared in onStop after unbinding, so a pending bind
     * is not repeated.
     */
    private boolean cacheServiceBinding;
    /**
     * Null while unbound; helpers then treat the item as having no cache information, as
     * getCacheStatus does by returning NONE.
     */
    private AudioCacheService audioCacheService;

    // ----------------------------------------------------------------

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so a non-null field means registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // ----------------------------------------------------------------

    int podcastId = -1;
    /**
     * Index of the episode shown in playlist, with -1 meaning none. It is set by loadTrack and by
     * the saved Track value in onCreate.
     */
    private int trackIndex = -1;
    private int toolbarColor;
    private int iconColor = 0xdfffffff;
    /**
     * Either taken from the playlist manager, or swapped with the service's instance in
     * audioServiceConnection. It is compared through isSamePlaylist, not by identity.
     */
    private Playlist playlist;
    private boolean showShareItem = true;

    // ----------------------------------------------------------------

    private MenuItem gotoCurrentTrackItem;

    /**
     * Found in onCreateOptionsMenu and kept so updateMenuItems and onPrepareOptionsMenu can change
     * their visibility later; each is null until the menu exists.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * One instance of each listener, swapped onto the buttons row by updatePlayPauseButtons.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * The views below are found lazily by their helpers. onStop clears statusText and seekBar so
     * both are looked up again after a restart.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Blink phase toggled by statusBlinker; its value after a stop does not matter, because
     * stopStatusBlink forces the text visible.
     */
    private boolean statusBlinkOn;
    /**
     * Route used by the play button and the play menu entry; onStart replaces it from preferences
     * each time.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Bound to the looper of the thread that creates the activity, so the delayed status restore
     * in AudioCacheServiceReceiver runs on that thread.
     */
    private final Handler handler = new Handler();

    // ----------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1598721316_a1a0faf085_activity_title);
    }

    // ----------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    // ----------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // ----------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ----------------------------------------------------------------

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    // ----------------------------------------------------------------

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    // ----------------------------------------------------------------

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ----------------------------------------------------------------

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    // ----------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids match those passed to addContextMenuItem in onCreateContextMenu. Download and delete
        // fall back to intents to AudioCacheService when it is not bound, while cancel needs the
        // bound service. Unknown ids go to the base class.
        Intent intent;

        switch (item.getItemId()) {
            case 14: // stream
                // Stream forces PlayerType.STREAM whatever the preference, unlike play below,
                // which uses playerMode.
                startPlayback(PlayerType.STREAM);

                getActivityTitleForAnalytics();
                break;

            case 15: // play
                startPlayback(playerMode);

                getActivityTitleForAnalytics();
                break;

            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case 17: // stop
                if (isPlaylistActive()) {
                    intent = new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new id from IdGenerator is handed to getPlayPendingIntent as the
                        // request code for each download-and-play request.
                        int requestCode = IdGenerator.nextId();
                        String itemTitle = audioItem.title;

                        // Play the episode when downloaded
                        PendingIntent playWhenDownloaded =
                                Podcast_1598721316_a1a0faf085.getPlayPendingIntent(this, playlist, trackIndex, itemTitle, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentItemUrl(), false, true, playWhenDownloaded);
                        } else {
                            // use intent
                            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentItemUrl());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playWhenDownloaded);

                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12: // download only
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentItemUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                break;

            case 18: // rewind
                // Rewinds the service and resets the stored position of the playlist's current
                // item, which need not be this screen's track. The bar here is reset only when the
                // service is on this screen's track.
                if (isPlaylistActive()) {
                    // rewind the playback
                    audioService.seekTo(0);

                    // update the cache service
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setLevel(audioItem.uri, 0);
                            }
                        }
                    }

                    // if this track is playing, then update the seek bar
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentItemUrl());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentItemUrl());
                    startService(intent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // ----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and the one-off state. onStart runs after this and loads the track
        // at trackIndex once the playlist is known, so the restored Track index brings back the
        // same episode after re-creation.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1598721316_a1a0faf085_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of one taken
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Play, pause and the buttons row are registered for the context menu, so a long press
            // opens the entries built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // podcastId is looked up by name once per instance; -1 marks it as not yet set.
        if (podcastId == -1)
        {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast_1598721316_a1a0faf085");
        }

        // restore track index and load track only if we are being re-created
        if (savedInstanceState != null) {
            // getInt gives 0 when the key is absent. onSaveInstanceState writes the key on each
            // save.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            // no saved track index, take it from the intent
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1598721316_a1a0faf085_PlaylistManager.getCurrentPlaylist();
                loadTrack(requestedTrackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor for the toolbar theme's text color; onToolbarSwatchReady later
        // applies the swatch's title color.
        applyThemeColor(-1);
    }

    // ----------------------------------------------------------------

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background of -1 leaves the controls and header backgrounds as they are, but the title
        // color is applied either way.
        if (backgroundColor != -1) {
            LinearLayout ll;
            toolbarColor = backgroundColor;
            ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(titleColor);
    }

    // ----------------------------------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // ----------------------------------------------------------------

    private void applyThemeColor(int color) {
        // Tints the play and pause icons with SRC_IN and colors the time, status, track and date
        // texts. With -1 the color comes from the toolbar theme; if the theme attribute resolves
        // to 0, the current iconColor is kept.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconColor = color;
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    // ----------------------------------------------------------------

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the cache and playback state, adding nothing but the
        // header when the cache service or playlist is missing. A remote item not yet downloaded
        // gets download, cancel and stream entries as its state allows, and other items get play.
        // Pause and stop appear only while the service is on this track and playing or paused.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !(audioCacheService.isDownloaded( getCurrentItemUrl() ))) {
                // Both download entries also need downloadEnabled.
                if (downloadEnabled && isDownloadable(getCurrentItemUrl())) {
                    // Play the episode when downloaded
                    addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

                    // Cache episode for later
                    addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentItemUrl())) {
                    // Cancel download
                    addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                if (isStreamable(getCurrentItemUrl())) {
                    addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service, isPlayingCurrentTrack is false, so play is offered without
                // calling into the service.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar is past 0, a position restored from the cache
            // included. Delete is offered whenever the file is in the cache.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.isDownloaded( getCurrentItemUrl() )) {
                addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // ----------------------------------------------------------------

    private static void addContextMenuItem(ContextMenu menu, int menuId, int resourceId) {
        // Adds an item only when its id is not present yet, so two branches offering the same id
        // do not create duplicates.
        if (menu.findItem(menuId) == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, resourceId);
        }
    }

    // ----------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps the items whose visibility updateGotoTrackItem,
        // updateMenuItems and onPrepareOptionsMenu change later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // get menu items
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // handle share
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // ----------------------------------------------------------------

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ----------------------------------------------------------------

    @Override
    public void onDestroy() {
        stopStatusBlink();
        super.onDestroy();
    }

    // ----------------------------------------------------------------

    @Override
    public void onNewIntent(Intent intent) {
        // Handles an intent delivered to an existing instance. The playlist is refreshed from the
        // manager when the manager has one, and the requested track is loaded. A missing
        // TRACK_INDEX keeps the current episode.
        if (intent != null) {
            setIntent(intent);

            Playlist latestPlaylist = Podcast_1598721316_a1a0faf085_PlaylistManager.getCurrentPlaylist();
            if (latestPlaylist != null) {
                playlist = latestPlaylist;
            }

            int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrackIndex != -1) {
                loadTrack(requestedTrackIndex);
            }
        }
    }

    // ----------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch (item.getItemId()) {
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            case R.id.share:

                // Without a playlist, the shared text is the activity title. With one, it is the
                // episode title, then any of artist, album and a formatted date in parentheses,
                // then the uri; a title with artist and date gives "title (artist, date) uri".
                String title = getTitle().toString();

                if (playlist != null) {
                    String shareText = "";
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episodeTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String composer = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasComposer = (composer != null && composer.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        boolean hasExtras = (hasArtist || hasComposer || hasDate);

                        if (hasExtras) {
                            episodeTitle += " (";

                            Date itemDate;

                            if (hasArtist) {
                                episodeTitle += artist;
                                if (hasComposer) {
                                    episodeTitle += ", " + composer;
                                }
                                if (hasDate) {
                                    itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        // A date that does not parse is left out; one that parses
                                        // is formatted as an abbreviated date without time.
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasComposer) {
                                episodeTitle += composer;
                                if (hasDate) {
                                    itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            episodeTitle += ")";
                        }

                        shareText = episodeTitle + " " + audioItem.uri;
                    }
                    title = shareText;
                }

                // Create and start the share intent
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                // The text is wrapped in the listening_to string and sent as plain text to any app
                // that handles ACTION_SEND.
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(i);
                return true;

            case R.id.stop:
                // Stop is sent only when the service works on this playlist, so another playlist
                // keeps playing.
                if (isPlaylistActive()) {
                    startService(new Intent("com.callara.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }
                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentItemUrl(), false);
                } else {
                    i = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    i.putExtra("com.callara.extra.FROM_URI", getCurrentItemUrl());
                    i.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentItemUrl());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentItemUrl());
                } else {
                    i = new Intent("com.callara.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    i.putExtra("com.callara.extra.FROM_URI", getCurrentItemUrl());
                    startService(i);
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    // rewind the playback
                    audioService.seekTo(0);

                    // update the cache service
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setLevel(audioItem.uri, 0);
                            }
                        }
                    }

                    // if this track is playing, then update the seek bar
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // goto (possibly new) current track
                int currentTrackIndex = -1;
                // Holds the string resource for the toast; a successful load returns before the
                // toast.
                int text = 0;

                if (playlist != null) {
                    // Loads the playlist's own current index, which may be a different track from
                    // the one shown; -1 means there is none.
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    } else {
                        text = R.string.no_current_track;
                    }
                } else {
                    text = R.string.error_no_playlist;
                }

                // notify user there is no current track, or no playlist available
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // ----------------------------------------------------------------

    @Override
    public void onPause() {
        super.onPause();
    }

    // ----------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Sets visibility again each time the menu is prepared. Goto-current-track shows when the
        // service is on this playlist and its current index differs from trackIndex. Download,
        // cancel and delete need downloadEnabled as well as a bound cache service and playlist.
        // Here cancel covers QUEUED as well as DOWNLOADING.
        int currentTrackIndex = -1;

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                // are we on the current playlist?
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                currentTrackIndex = playlist.getCurrentIndex();

                // if we are on the current playlist, and there is a current track,
                // and we are not on the current track, then this enables the menu item
                boolean enabled = (isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(enabled);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String currentItemUrl = getCurrentItemUrl();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean remote = (audioItem != null && audioItem.isRemote() && !audioCacheService.isDownloaded(currentItemUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(remote && isDownloadable(currentItemUrl));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remote && isQueuedOrDownloading(currentItemUrl));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded( getCurrentItemUrl() ));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ----------------------------------------------------------------

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ----------------------------------------------------------------

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // ----------------------------------------------------------------

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written after super under the Track key that onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    // ----------------------------------------------------------------

    @Override
    public void onStart()
    {
        // Takes the shared playlist if none is held, loads the track from trackIndex or the
        // intent, and reads the play mode. It then binds each service not bound or pending,
        // registers the three receivers and sets up the seek bar. Receivers are removed in onStop,
        // so broadcasts are handled only while started.
        super.onStart();

        // get the service playlist
        if (playlist == null) {
            playlist = Podcast_1598721316_a1a0faf085_PlaylistManager.getCurrentPlaylist();
        }

        // if we have a playlist, but it does not have a valid index,
        // take the track index from the intent instead.
        if (playlist != null) {
            // check for a valid index
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // no valid index.  try to get one from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrackIndex != -1) {
                        loadTrack(requestedTrackIndex);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // connect to the audio service
        if (!audioServiceBound && !audioBindRequested) {
            // bindService with BIND_AUTO_CREATE creates the audio service for the binding; unlike
            // the cache service it is not started here, and a PLAY intent from startPlayback
            // starts it.
            audioBindRequested = true;
            Intent iSTART = new Intent("com.callara.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            iSTART.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            
            bindService(iSTART, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // connect to the audio cache service
        if (!cacheServiceConnected && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_NOT_FOREGROUND keeps this binding from raising the service's process
            // to foreground scheduling priority.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
        } else {
            // When already connected, the cache files are selected again so this podcast's file is
            // the one in use.
            if (cacheServiceConnected && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast_1598721316_a1a0faf085_cache.dat");
            }
        }

        // audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        // file downloader service receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // audio cache service receiver
        if (audioCacheServiceReceiver == null) {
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
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        
        // Runs before the service connects as well. Without a service it only finds the view, and
        // onServiceConnected calls it again.
        setupSeekBar();
    }

    // ----------------------------------------------------------------

    @Override
    public void onStop() {
        // Saves the cache state, unbinds both services, unregisters the three receivers and drops
        // two cached views. The audio unbind also runs when a bind was only requested, because
        // bindService was already called then.
        super.onStop();

        // save cache state
        AudioCacheService.saveCache(this, audioCacheService);

        // unbind from the audio service
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // unbind from the audio cache service
        if (cacheServiceConnected) {
            // The cache service is unbound only once connected, and both of its flags are then
            // cleared so the next onStart binds again.
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // unhook audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unhook file downloader service receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        // unhook audio cache service receiver
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }
}
