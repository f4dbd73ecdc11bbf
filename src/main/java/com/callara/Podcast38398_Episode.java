/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. In onStart the activity loads the track, binds to AudioService
 * for playback and to AudioCacheService for download status and stored positions, and registers
 * three local broadcast receivers; onStop saves the cache, unbinds both services and unregisters
 * the receivers. Commands go to the services either as direct calls on the bound instance or as
 * action intents through startService when the service is not bound. The fields playlist and
 * trackIndex decide which item every helper, menu and receiver acts on. Broadcasts about any other
 * file or track are ignored or reset the controls.
 */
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
 * Holds the screen state shared by the service connections, the receivers and the menu handlers.
 * Every service or view reference can be null, so nearly every path checks it before use.
 */
public class Podcast38398_Episode extends AndromoActivity {
    /**
     * Stays -1 until onCreate looks up the theme resource id once; loadTrack later resolves its
     * name.
     */
    int themeColor = -1;
    /**
     * -1 means no track is shown yet. Only loadTrack changes it, and only for an index the
     * playlist returns an item for. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the share item from the menu.
     */
    private boolean showShareOption = true;
    /**
     * Starts as STREAM, and onStart overwrites it from the podcast preferences each time the
     * activity starts. The play button and the Play context item pass it to startPlayback.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Used only to post the delayed status refresh after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Set by onToolbarSwatchReady only when the swatch colour is not -1, then painted behind the
     * controls and the episode header.
     */
    private int toolbarColor;
    /**
     * Color.WHITE is 0xffffffff, so the mask gives 0xdfffffff: white with alpha 0xdf.
     * applyToolbarColor replaces it with the theme's text colour or with the swatch body colour.
     */
    private int toolbarIconColor = Color.WHITE & 0xdfffffff;
    private ImageButton playButton;
    /**
     * The same listener is set on the play button and, while nothing plays, on the surrounding
     * buttons view.
     */
    private Podcast38398_Episode.PlayClickListener playClickListener = new Podcast38398_Episode.PlayClickListener();
    private ImageButton pauseButton;
    /**
     * The pause listener. updatePlayButtons swaps it onto the buttons view while playback runs.
     */
    private Podcast38398_Episode.PauseClickListener pauseClickListener = new Podcast38398_Episode.PauseClickListener();
    /**
     * These four menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every visibility update checks them first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Obtained in onCreate. The receivers are registered with it in onStart and unregistered in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The flag becomes true once the connection delivers a service. onStop unbinds when either
     * this flag or the pending flag is set, so a bind still in flight is released too.
     */
    private boolean audioServiceBound;
    /**
     * Set before each bindService call, so onStart does not bind a second time while a connection
     * is outstanding. Only onStop clears it.
     */
    private boolean audioServiceBindPending;
    /**
     * Non-null only between a successful connection and a disconnect or onStop. Helpers treat null
     * as "service not available".
     */
    private AudioService audioService;
    /**
     * Reconciles this screen's playlist with the one the service holds, so both agree on which
     * list track indexes refer to.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the concrete AudioService
            ServiceBinder binder = (ServiceBinder) service;
            // If the binder's reference yields null, the method returns at once. audioServiceBound
            // stays false, but the pending flag stays true, so onStart will not bind again until
            // onStop has reset both flags.
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            // Refreshes the seek bar, its drag listener and the play or pause buttons against the
            // service as soon as it is reachable.
            updateSeekBar();

            // If we have a playlist, check that the service is using it
            if (playlist != null) {
                // Case one: the service has no playlist or an empty one, so it takes ours with
                // player type 2.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist == null) || (svcPlaylist.size() == 0)) {
                    // There is no current playlist in the service; set ours and make sure the player type is correct
                    audioService.setPlaylist(playlist);
                    // The player type is written straight into the service field, as startPlayback
                    // does too.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // Service and UI are using the same playlist; use the service's playlist
                    // so that we have the latest changes (e.g. currentIndex)
                    playlist = svcPlaylist;
                }
                else {
                    // There's a playlist in the service, but it's different.
                    // If the service is playing anything, just leave things as they are.
                    // If the service currently has nothing to play, put our playlist in there.
                    if ((svcPlaylist.playbackState == AudioService.PlaybackState.Preparing) ||
                        (svcPlaylist.playbackState == AudioService.PlaybackState.Playing) ||
                        (svcPlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        // The service has something to play; leave things as-is
                    }
                    else {
                        // Put our playlist in the service and set the player type
                        audioService.setPlaylist(playlist);
                        // The service is idle (not preparing, playing or paused) and holds a
                        // different list, so ours replaces it.
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu so onPrepareOptionsMenu sees the bound service, for
                // example when deciding whether "go to current track" applies.
                supportInvalidateOptionsMenu();

                // If we're paused and playing this track, stop the blinking time
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem thisItem = playlist.getCurrentItem();
                    if ((thisItem != null) && thisItem.isSameAs(audioService.getCurrentItem())) {
                        // Stop the blinker
                        stopBlink();
                    }
                }
            }
            else {
                // There's no playlist for this activity; get it from the service, if it is Radio
                Playlist svcPlaylist = audioService.getPlaylist();
                // Without a playlist of its own, the screen adopts the service's list only when
                // the list is non-empty and the service reports player type 2.
                if ((svcPlaylist != null) && (svcPlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String activityClassName = Podcast38398_Episode.this.getClass().getName();
                    // Either the names are equal, or this activity's class name contains the
                    // list's classNameFragment; a class named "x.Podcast38398_Episode" matches the
                    // fragment "Podcast38398".
                    if (activityClassName.equals(svcPlaylist.activityClassName) || activityClassName.contains(svcPlaylist.classNameFragment)) {
                        // This thing is running in an Activity of the same Class, or the
                        // fragment part of the Class's name matches the fragment part of the
                        // Class name of the activity the service is saying it belongs to.
                        // Consider this to be the same playlist.
                        playlist = svcPlaylist;
                        // Shows the episode the adopted playlist marks as current, instead of
                        // staying blank.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and the reference are cleared; the pending flag stays set until
            // onStop.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheService cacheService;
    /**
     * Once connected, selects this podcast's cache files and then shows the stored status and
     * position of the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the concrete AudioCacheService
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // The flag is set even when the reference yields null, so onStop still unbinds this
            // connection.
            cacheServiceBound = true;

            if (cacheService != null) {
                // Selects the shared cache file and preloads this podcast's file. onStart repeats
                // the pair when already bound, and a LOADED broadcast for either name refreshes
                // the menu.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38398_cache.dat");

                // Get the current status for the file
                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        updateStatus(thisItem.uri);

                        // The same "service is on this track" test that isPlayingCurrentTrack
                        // performs, written out inline.
                        boolean isAudioServicePlayingTrack = ((audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex));

                        // If we're not playing this file, load up the stored position for the file.
                        if (!isAudioServicePlayingTrack) {
                            // The stored position is restored only when the service is not on this
                            // track; otherwise the live position from updateSeekBar would be
                            // overwritten with an older stored one.
                            restoreProgress(thisItem.uri);
                        }
                    }

                    // Go ahead and update the menu
                    updateMenuItems();
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Each tick shows the time text if timeVisible is true, hides it otherwise, then flips the
     * flag, so the text alternates between visible and invisible. stopBlink ends with the text
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Blink the current time
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    // Refreshes the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isAudioServicePlayingTrack = ((playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    (audioService.currentTrackIndex == trackIndex));

                // The bar only moves when the service is on the shown track, but the repost below
                // still follows the service's playing state, whichever track it plays.
                if (isAudioServicePlayingTrack) {
                    int position = audioService.getCurrentPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast38398_Episode.this.progressUpdater, 1000);
                }
            }
        }
    };

    private boolean timeVisible;

    private ProgressBar downloadProgress;

    private Playlist playlist;

    /**
     * Gives the uri of the shown track (trackIndex), not of the playlist's current index. Without
     * a playlist or item it returns an empty string, which isCurrentFile never treats as a match.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }

        return "";
    }

    /**
     * False when the cache service is unbound. Otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING; for example, PAUSED or CANCELLED still allow a
     * download.
     */
    private boolean canDownload(String fileUrl) {
        boolean maybe = false;

        if (cacheService != null) {
            CacheItem.CacheState currentStatus = cacheService.getStatus(fileUrl);
            maybe =
                !((currentStatus == CacheItem.CacheState.QUEUED) ||
                    (currentStatus == CacheItem.CacheState.DOWNLOADING) ||
                    (currentStatus == CacheItem.CacheState.DOWNLOADED) ||
                    (currentStatus == CacheItem.CacheState.PLAYING));
        }

        return maybe;
    }

    /**
     * True only for QUEUED or DOWNLOADING. Used by onPrepareOptionsMenu and by the context menu's
     * Cancel entry.
     */
    private boolean isQueuedOrDownloading(String fileUrl) {
        boolean is = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fileUrl);
            is = ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING));
        }

        return is;
    }

    /**
     * Narrower than isQueuedOrDownloading; updateMenuItems uses it for the cancel item, so a
     * merely queued file does not show cancel there.
     */
    private boolean isDownloading(String fileUrl) {
        boolean is = false;

        if (cacheService != null) {
            CacheItem.CacheState status = cacheService.getStatus(fileUrl);
            is = (status == CacheItem.CacheState.DOWNLOADING);
        }

        return is;
    }

    /**
     * Matches a broadcast's file or uri against the shown track. Null or empty input is rejected
     * before the comparison.
     */
    private boolean isCurrentFile(String fileUrl) {
        return ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl()));
    }

    /**
     * True when the service holds the same playlist and its currentTrackIndex equals the shown
     * trackIndex. This gates pause, the rewind UI update and the context menu's playback entries.
     */
    private boolean isPlayingCurrentTrack() {
        return ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Weaker than isPlayingCurrentTrack: only the playlist must match, whatever track plays. Stop,
     * rewind and the TRACK_CHANGED handling use it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Picks one of three routes: a PLAY intent for live streams and local files, a PLAY intent for
     * remote files that are downloaded or played in STREAM mode, or a cache download when
     * playerType is not STREAM.
     */
    private void startPlayback(PlayerType playerType) {
        // We need to know what to play; we can play the item only if it's downloadable
        // or is a stream.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // ALWAYS configure AudioService so that it has the right currentPlaylist
            if (audioService != null) {
                // The playlist is pushed to the service before any PLAY intent, so the intent's
                // TRACK_INDEX is read against this list; it is also pushed when the route later
                // ends in a download.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Live streams and local files skip the cache checks and go straight to the
                // service.
                if (item.isLiveStream() || item.isLocalFile()) {
                    // Need to start the play back for this item in the AudioService
                    Intent play = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    play.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    // The start position comes from the seek bar (0 if none) and is also stored as
                    // the file's level in the cache, so it is remembered for this uri.
                    int seekTo = getSeekPosition();
                    play.putExtra("com.callara.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setLevel(item.uri, seekTo);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);

                    // Starts the service with the PLAY intent and binds to it if needed.
                    startAudioService(play);
                }
                else if (!item.isLiveStream() && item.isRemote())
                {
                    // See if we can play it from the cache, if the cache service is available;
                    // if not, download it, if possible; if that's a no-go, we can't play it.
                    if (cacheService != null) {
                        // If the file is downloaded, start playing from local file.
                        // Otherwise, depending on the player type, either stream it or download
                        // it (and play it when the download's finished).
                        if (cacheService.isDownloaded(item.uri)) {
                            // Start the audio service playing from the local file.
                            Intent play = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            play.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            play.putExtra("com.callara.extra.SEEK_TO", seekTo);
                            cacheService.setLevel(item.uri, seekTo);
                            setStatusText(
                                (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

                            startAudioService(play);
                        }
                        else if (playerType == PlayerType.STREAM) {
                            // Need to start the play back for this item in the AudioService
                            Intent play = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            play.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            play.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekPosition();
                            play.putExtra("com.callara.extra.SEEK_TO", seekTo);
                            cacheService.setLevel(item.uri, seekTo);
                            setStatusText(
                                (audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

                            startAudioService(play);
                        }
                        else {
                            // Download the file and play when downloaded; check first to see if it's
                            // already downloading and if so, do nothing.
                            if (!canDownload(item.uri)) {
                                // Do nothing; it's either downloading, queued, or already downloaded.
                                return;
                            }

                            String fileUrl = item.uri;
                            if ((fileUrl != null) && (fileUrl.length() > 0)) {
                                // We don't support caching things if no external storage is available.
                                if (!StorageUtils.isExternalStorageAvailable()) {
                                    Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                                    return;
                                }

                                int seekTo = getSeekPosition();

                                cacheService.setLevel(item.uri, seekTo);
                                // The same call with false is what the Download entries use; the
                                // boolean result reports whether the download could be started.
                                boolean b = cacheService.download(fileUrl, true);

                                if (!b) {
                                    // Unable to start the download
                                    Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Reached only for remote, non-live items while the cache service is
                        // unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * startService keeps the service running apart from this activity's binding. The bind uses the
     * PLAY intent itself and marks a pending bind; when already bound, only the seek bar and
     * buttons are refreshed.
     */
    private void startAudioService(final Intent play) {
        startService(play);
        if (!audioServiceBound) {
            // Bind to AudioService
            audioServiceBindPending = true;
            bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Acts only when the service plays the shown track, so pausing never stops a different
     * episode.
     */
    private void pausePlayback() {
        boolean currentTrack = ((audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            (audioService.currentTrackIndex == trackIndex));

        if (currentTrack) {
            // Save the paused status for this track
            if (cacheService != null) {
                // PAUSED is written to the cache before the PAUSE intent is sent, so the stored
                // status already reads paused when the service reacts.
                cacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheState.PAUSED);
            }

            // Pause playback
            Intent pause = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pause);
        }
    }

    /**
     * The item is shown when the service is bound, a track is loaded, the playlists match, and the
     * playlist's current index differs from the shown track. The menu is invalidated only when
     * visibility actually flips.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean oldVisibility = goToTrackItem.isVisible();

            boolean shouldBeDisplayed = (audioService != null) &&
                (trackIndex != -1) &&
                isPlaylistPlaying() &&
                !isCurrentTrack();

            if (oldVisibility != shouldBeDisplayed) {
                goToTrackItem.setVisible(shouldBeDisplayed);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares against the playlist's currentIndex, which the service updates once the screen uses
     * the service's own playlist object.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * Recomputes the download, cancel and delete items after cache events, and invalidates the
     * menu only when a visibility changed.
     */
    private void updateMenuItems() {
        boolean refreshMenu = false;

        // Without the cache service or a playlist, statuses cannot be read, so all three items are
        // hidden.
        if (cacheService == null || playlist == null) {
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }

            if (refreshMenu) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);

            // The download and cancel items share this precondition. The item must exist, be
            // downloadable, and not already be downloaded. Delete needs it downloaded.
            boolean anyDownloadableItems =
                ((currentItem != null) && currentItem.isRemote() && !cacheService.isDownloaded(currentFileUrl));

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (anyDownloadableItems && canDownload(currentFileUrl));
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = (anyDownloadableItems && isDownloading(currentFileUrl));
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = ((currentItem != null) && currentItem.isRemote() && cacheService.isDownloaded(getCurrentFileUrl()));
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    refreshMenu = true;
                }
            }

            // Invalidating only on a change avoids rebuilding the menu on every progress
            // broadcast.
            if (refreshMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Finds the bar only while the field is null; onStop clears the field so the next lookup
     * searches the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Without a cache service the status text keeps whatever it showed before.
     */
    private void updateStatus(String fileUrl) {
        if (cacheService != null) {
            setStatusText(cacheService.getStatus(fileUrl));
        }
    }

    /**
     * Reports NONE while the cache service is unbound, so loadTrack then hides the download
     * progress bar.
     */
    private CacheItem.CacheState getStatusOf(String fileUrl) {
        if (cacheService != null) {
            return cacheService.getStatus(fileUrl);
        }

        return CacheItem.CacheState.NONE;
    }

    /**
     * Copies the service's playback state onto this screen. It uses the same state-to-UI mapping
     * as the STATE_CHANGED branch of AudioServiceReceiver.
     */
    private void syncWithService() {
        if (audioService != null) {
            // Another track's state is not shown for this one.
            if (!isPlayingCurrentTrack()) {
                updatePlayButtons(false);
                return;
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);

            // Playing starts the blink and refreshes the bar, Paused holds the time steady,
            // Stopped zeroes the bar and blinks, and Preparing blinks and may show the buffering
            // text.
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    // Retrieve the current item
                    AudioItem thisItem = playlist.getItem(trackIndex);
                    if (thisItem != null) {
                        // If we can actually download this item, update the "buffering" status before doing anything else
                        if (thisItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(thisItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's status and falls back to ifNone only on NONE. For example, a playing
     * file with no cache entry shows PLAYING, while a downloaded one keeps DOWNLOADED.
     */
    private CacheItem.CacheState resolveCacheStatus(String fileUrl, CacheItem.CacheState ifNone) {
        CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus(fileUrl) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            status = ifNone;
        }
        return status;
    }

    /**
     * Looks the bar up again on every call, unlike getSeekBar. It does nothing unless both the bar
     * and the service are available.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            // If we're playing the current track, then we should reflect audioservice.
            // If we're playing something else, then we'll show the current item in the
            // playlist untouched - either at zero or using whatever we have from
            // cacheService.
            boolean isAudioServicePlayingTrack = ((playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentTrackIndex == trackIndex));

            // Live values are used only when the service is prepared and on this track; the bar's
            // maximum then becomes the service duration.
            if (audioService.isPrepared() && isAudioServicePlayingTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTimeTotal(TimeFormatter.formatTime(duration));
                }
                else {
                    setTimeTotal("0:00");
                }

                // Starts the once-a-second refresh only while the service actually plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Show the current item's stored position, if there is one.
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if ((cacheService != null) && (item != null)) {
                    int progress = cacheService.getPosition(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                else {
                    // Without the cache service or an item, the bar goes to 0 but the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }

            // Seek the player when the user drags the bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean isAudioServicePlayingTrack = ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            (audioService.currentTrackIndex == trackIndex));

                        if (isAudioServicePlayingTrack) {
                            audioService.seekTo(progress);
                        }

                        setTimeCurrent(TimeFormatter.formatTime(progress));

                        // Might as well store this anyhow.
                        if (cacheService != null) {
                            cacheService.setLevel(getCurrentFileUrl(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service plays the shown track.
            updatePlayButtons(audioService.isPlaying() && isAudioServicePlayingTrack);
        }
    }

    /**
     * Blinking starts only once the time view has been found, and the text is made visible at the
     * start.
     */
    private void startBlink() {
        if ((blinker != null) && (timeCurrentText != null)) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always leaves the time visible, whichever phase the blink stopped in.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentText != null) {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title and a fixed type string describe this screen to analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38398_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * These four overrides return constant answers to the base activity's questions about this
     * screen.
     */
    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of the activities that can act as a parent, read from a string array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * finish() runs before the base handling of the back press.
     */
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Builds the controls and wires the buttons. A track is loaded here only if a playlist already
     * exists; otherwise onStart fetches the playlist and loads it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38398_activity_title);

        // View.NO_ID leaves the inflated root with whatever id its own layout gives it. The stub
        // is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons view also get context menus, so a long press on any of them
        // opens the audio context menu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        // Looked up only once, while the field still holds its -1 initial value.
        if (themeColor == -1) {
            themeColor = ResourceLookup.getId(this, "com.callara.Podcast38398");
        }

        if (savedInstanceState != null) {
            // The restored index is loaded here only if a playlist is already set; otherwise
            // onStart reloads it once it has fetched the playlist.
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }

        // This local trackIndex shadows the field; loadTrack sets the field only if the index
        // names a real item.
        if ((playlist != null) && (trackIndex == -1)) {
            // Retrieve the track
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38398_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The volume keys then change the music stream while this screen is shown.
        int volumeControlStream = AudioManager.STREAM_MUSIC;
        setVolumeControlStream(volumeControlStream);

        // Passing -1 makes the icons and texts use the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * -1 means "take the text colour of the toolbar theme"; when the theme attribute is missing,
     * the colour already stored stays. Play and pause are tinted with SRC_IN, so only the icon
     * shapes take the colour.
     */
    private void applyToolbarColor(int newToolbarIconColor) {
        if (newToolbarIconColor == -1) {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (attrId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, attrId);
                newToolbarIconColor = ThemeUtils.getTextColor(themedContext);
                toolbarIconColor = newToolbarIconColor;
            }
        }
        else {
            toolbarIconColor = newToolbarIconColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }

        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }

        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }

        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(toolbarIconColor);
        }
    }

    /**
     * A -1 swatch colour leaves the backgrounds alone, but the body text colour is still applied;
     * -1 there falls back to the theme colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int bodyTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A class-wide switch. While it is false, the options menu hides download, cancel and delete,
     * and the context menu omits both download entries.
     */
    private static boolean downloadMenuEnabled;
    /**
     * One helper shared by all instances; it checks whether the parent screen is reachable for the
     * given style.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs every time the menu is shown or invalidated, so the download items always reflect the
     * current cache status.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            boolean visible = true;

            if ((playlist == null) || (audioService == null)) {
                visible = false;
            }
            else {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Example: the shown track is 3 and the playlist's current index is 5 in the same
                // list, so the item is visible; a current index of -1 or 3 hides it.
                visible = (match && (index != -1) && (index != trackIndex));
            }

            goToTrackItem.setVisible(visible);
        }

        // Unlike updateMenuItems, this also honours downloadMenuEnabled and lets cancel appear for
        // queued files.
        if (!downloadMenuEnabled || (cacheService == null) || (playlist == null)) {
            // If the menu options are disabled, or the service or playlist hasn't been initialized,
            // hide the download items.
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
        else {
            String currentFileUrl = getCurrentFileUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);

            boolean anyDownloadableItems =
                ((currentItem != null) && currentItem.isRemote() && !cacheService.isDownloaded(currentFileUrl));

            if (downloadItem != null) {
                downloadItem.setVisible(anyDownloadableItems && canDownload(currentFileUrl));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(anyDownloadableItems && isQueuedOrDownloading(currentFileUrl));
            }

            if (deleteItem != null) {
                deleteItem.setVisible((currentItem != null) && currentItem.isRemote() && cacheService.isDownloaded(getCurrentFileUrl()));
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu and keeps references to the items whose visibility changes later.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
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

        // The base class receives the inflater and the menu to finish the menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Skips an id already in the menu, so a rebuilt context menu never lists an entry twice.
     */
    private static void addContextMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * Builds the long-press menu. Without the cache service or a playlist, only the header title
     * is set.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((cacheService != null) && (playlist != null)) {
            AudioItem thisItem = playlist.getItem(trackIndex);
            // First branch: a remote file that is not downloaded gets download, cancel, stream,
            // pause and stop options as its status allows.
            if ((thisItem != null) && thisItem.isRemote() && !cacheService.isDownloaded(getCurrentFileUrl())) {
                // Not downloaded - offer download options

                // Download options
                if (downloadMenuEnabled && canDownload(getCurrentFileUrl())) {
                    // Download and play
                    addContextMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    // Download only
                    addContextMenuItem(menu, MENU_ITEM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                }
                // Cancel download
                if (isQueuedOrDownloading(getCurrentFileUrl())) {
                    addContextMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                // Stream only
                String fileUrl = getCurrentFileUrl();
                // Streaming is offered unless the file is already streaming, downloading,
                // downloaded, playing or paused; QUEUED and NONE still allow it.
                boolean canStream =
                    (cacheService != null) && cacheService.getStatus(fileUrl) != CacheItem.CacheState.STREAMING &&
                        (cacheService.getStatus(fileUrl) != CacheItem.CacheState.DOWNLOADING) &&
                        (cacheService.getStatus(fileUrl) != CacheItem.CacheState.DOWNLOADED) &&
                        (cacheService.getStatus(fileUrl) != CacheItem.CacheState.PLAYING) &&
                        (cacheService.getStatus(fileUrl) != CacheItem.CacheState.PAUSED);
                if (canStream) {
                    addContextMenuItem(menu, MENU_ITEM_STREAM_ONLY, R.string.audio_context_menu_stream);
                }

                // Pause and Stop here require the service to be on this track, which also implies
                // it is bound.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }

                // Stop (if the audio is playing or paused)
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // Downloaded, or not downloadable - offer playback options

                if (audioService == null) {
                    // Play
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Play
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                    }

                    // Pause
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                    }

                    // Stop (if the audio is playing or paused)
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addContextMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any downloaded file, whichever branch above was taken.
            if (cacheService.isDownloaded(getCurrentFileUrl())) {
                // Delete downloaded file
                addContextMenuItem(menu, MENU_ITEM_DELETE_FILE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Entries that act on the cache return true at once; stream, download-and-play and play leave
     * the switch and reach the final return true.
     */
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Forces STREAM, ignoring the preferred playMode.
            case MENU_ITEM_STREAM_ONLY:
                startPlayback(PlayerType.STREAM);
                break;
            // When unbound, a DOWNLOAD intent with AUTOPLAY false starts the cache service to do
            // the same work.
            case MENU_ITEM_DOWNLOAD_ONLY:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist == null) {
                    return true;
                }

                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    return true;
                }

                // A fresh request code gives each play PendingIntent its own identity, so a later
                // one does not replace an earlier one.
                int requestCode = IdGenerator.nextId();
                PendingIntent autoplayIntent = Podcast38398.buildPendingPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                if (cacheService != null) {
                    // The pending intent is handed over so playback can start once the download
                    // completes.
                    cacheService.startDownload(getCurrentFileUrl(), false, true, autoplayIntent);
                }
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;

            // Cancelling needs the bound service; there is no intent fallback.
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                return true;
            case MENU_ITEM_DELETE_FILE:
                // Delete downloaded file from local storage
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUrl());
                }
                else {
                    // Delete downloaded file from local storage
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                return true;
            // Uses the preferred mode, unlike the Stream entry.
            case MENU_ITEM_PLAY:
                startPlayback(playMode);
                break;
            case MENU_ITEM_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // Stop is sent whenever the playlists match, even if the service plays another track.
            case MENU_ITEM_STOP:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // The service seeks to 0 and level 0 is stored for the playlist's current item, which
            // is the playing one; the bar resets only when the shown track is that item.
            case MENU_ITEM_REWIND:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setLevel(playingItem.uri, 0);
                        }
                    }

                    // Update UI
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Unhandled ids fall through to the base class because processed stays false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index, or explains with a toast why it cannot.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;

            // Same steps as the Rewind context entry.
            case R.id.rewind:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setLevel(currentItem.uri, 0);
                        }
                    }

                    // Update UI
                    if ((getSeekBar() != null) && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                processed = true;
                break;

            case R.id.stop:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                processed = true;
                break;

            // Same as the Download only context entry: a direct call when bound, otherwise a
            // DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUrl(), false);
                }
                else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUrl());
                }
                processed = true;
                break;

            case R.id.delete:
                // Delete downloaded file from local storage
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUrl());
                }
                else {
                    // Delete downloaded file from local storage
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                }
                processed = true;
                break;

            // Builds the shared text. Without a playlist it is the activity title; otherwise it is
            // the episode title, then any author, owner and formatted date in parentheses, then
            // the file url.
            case R.id.share:
                String title = "";
                String trackTitle = getTitle().toString();
                title = trackTitle;
                String track = "";
                if (playlist != null) {
                    int trackIndex = this.trackIndex;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String pubDatePart = "";
                        String fileUrl = audioItem.uri;
                        String episodeTitle = audioItem.title;
                        String author = audioItem.artist;
                        String owner = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasOwner = owner != null && owner.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        // Example: title "T", author "A", no owner and an unparseable date give "T
                        // (A)"; title "T" with only an owner "O" gives "T (O)".
                        if (hasAuthor || hasOwner || hasPubDate) {
                            episodeTitle = episodeTitle + " (";
                            if (hasAuthor) {
                                episodeTitle += author;
                                if (hasOwner) {
                                    episodeTitle += ", " + owner;
                                }
                                if (hasPubDate) {
                                    Date datePublished = DateParser.parse(pubDate);
                                    if (datePublished != null) {
                                        pubDatePart = (DateUtils.formatDateTime(this,
                                            datePublished.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL));
                                        episodeTitle += ", " + pubDatePart;
                                    }
                                }
                            }
                            else if (hasOwner) {
                                episodeTitle += owner;
                                if (hasPubDate) {
                                    Date datePublished = DateParser.parse(pubDate);
                                    if (datePublished != null) {
                                        pubDatePart = (DateUtils.formatDateTime(this,
                                            datePublished.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL));
                                        episodeTitle += ", " + pubDatePart;
                                    }
                                }
                            }
                            else if (hasPubDate) {
                                Date datePublished = DateParser.parse(pubDate);
                                if (datePublished != null) {
                                    pubDatePart = (DateUtils.formatDateTime(this,
                                        datePublished.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL));
                                    episodeTitle += pubDatePart;
                                }
                            }
                            episodeTitle += ")";
                        }
                        track = episodeTitle + " " + fileUrl;
                    }
                    title = track;
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen title is inserted into the listening_to string before ACTION_SEND
                // goes out as plain text.
                String extra = getString(R.string.listening_to, title);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
                startActivity(intent);
                processed = true;
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * setIntent makes later getIntent calls see this intent. The manager's playlist replaces the
     * current one only when it is not null, and a missing TRACK_INDEX keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            // Look for a new track playlist
            Playlist newPlaylist = Podcast38398_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Retrieve the track index from the new intent
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Order matters: the playlist and track are loaded first, then the services are bound and the
     * receivers registered, and finally the seek bar is synced.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the shared manager when none is set yet.
        if (playlist == null) {
            playlist = Podcast38398_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A trackIndex kept from before, such as one restored from the bundle, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                // See if we were passed a track index
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        // If so, load it.
                        loadTrack(index);
                    }
                }
            }
        }

        // This will get the default play mode from the preferences
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to AudioService and AudioCacheService
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            Intent serviceIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;

            Intent serviceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, so it keeps running beyond this binding, and
            // BIND_WAIVE_PRIORITY keeps this binding from raising the service's process priority.
            startService(serviceIntent);
            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
        }
        else if (cacheServiceBound && (cacheService != null)) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38398_cache.dat");
        }

        // A receiver is created and registered only while its field is null; onStop clears the
        // fields, so each start registers one fresh set.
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

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Turns AudioService broadcasts into UI changes for the shown track only.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentAudioItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // We only care if: (a) it's a radio player state change,
                // (b) we have a valid current item, (c) the position we're browsing
                // is the position that is currently playing, (d) that position
                // corresponds to the same item the service is currently playing
                if ((playerType == 2) && (playlist != null) && (currentAudioItem != null) &&
                    (playlist.getCurrentIndex() == trackIndex) && currentAudioItem.isSameAs(playlist.getCurrentItem())) {

                    // valueOf needs the extra to name a PlaybackState constant exactly; a missing
                    // or unknown name throws.
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(playbackState);

                    updatePlayButtons(currentState == AudioService.PlaybackState.Playing);

                    if (currentState == AudioService.PlaybackState.Playing) {
                        // Music's being played again - update the progress bar.
                        updateSeekBar();

                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.PLAYING));
                    }
                    else if (currentState == AudioService.PlaybackState.Paused) {
                        // If the music was paused, stop blinking the time, and just show it
                        stopBlink();

                        setStatusText(CacheItem.CacheState.PAUSED);
                    }
                    else if (currentState == AudioService.PlaybackState.Stopped) {
                        // If the music was stopped for some reason, then reset the progress bar
                        resetProgress();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheState.STOPPED));
                    }
                    else if (currentState == AudioService.PlaybackState.Preparing) {
                        // If the music is preparing, start the time blinking early in anticipation of playback.
                        startBlink();

                        if (playlist != null) {
                            // Retrieve the current item
                            AudioItem thisItem = playlist.getItem(trackIndex);
                            if (thisItem != null) {
                                // If we can actually download this item, update the "buffering" status before doing anything else
                                if (thisItem.isRemote() && (cacheService == null || !cacheService.isDownloaded(thisItem.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-track item is refreshed only when playback is running.
                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                }
                else {
                    // Not the track being shown; reset the controls
                    resetProgress();
                    updatePlayButtons(false);
                    startBlink();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Only do anything if the position change has to do with the track being shown
                String filePath = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(filePath)) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.formatTime(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setLevel(filePath, seekPosition);
                    }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used for podcast episodes.
            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. A change of track in this screen's playlist moves
                // this screen to the new index, if the playlist accepts it.
                int trackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast38398_Episode.this.trackIndex && isPlaylistPlaying()) {
                    loadTrack(trackIndex);
                }
            }
            else if ("com.callara.broadcast.ERROR".equals(action) && audioService != null) {
                // There's an error
                setStatusText(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Unlike updateSeekBar, this keeps the bar's maximum and always resets the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Reacts to cache events for the shown file, plus cache file loads, by updating the status
     * text and the menu.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null) {
                    // Only the two files selected in the connection and in onStart are of
                    // interest.
                    if (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast38398_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    if ((cacheService != null) && (playlist != null)) {
                        int level = -1;

                        // The service position is saved with the DOWNLOADED status so playback can
                        // resume there. A level of -1 means the service is not playing or paused on
                        // this track, and then only the status is stored.
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            // Example: the service is paused at 125000 on this track, so the level
                            // 125000 is stored with DOWNLOADED.
                            level = audioService.getCurrentPosition();
                        }

                        if (level != -1) {
                            cacheService.setLevelWithStatus(uri, level, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    // "Deleted" shows at once; after 4500 ms the runnable replaces it with the
                    // live status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Determine the cache status
                                CacheItem.CacheState cacheStatus;
                                // A playing or paused service wins over the cache status,
                                // whichever track it plays; otherwise the shown file's cache
                                // status is used.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        cacheStatus = CacheItem.CacheState.PLAYING;
                                        setStatusText(cacheStatus);
                                    }
                                    else if (audioService.isPaused()) {
                                        cacheStatus = CacheItem.CacheState.PAUSED;
                                        setStatusText(cacheStatus);
                                    }
                                    else if (cacheService != null) {
                                        cacheStatus = cacheService.getStatus(getCurrentFileUrl());
                                        setStatusText(cacheStatus);
                                    }
                                }
                                else if (cacheService != null) {
                                    cacheStatus = cacheService.getStatus(getCurrentFileUrl());
                                    setStatusText(cacheStatus);
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38398_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty message is shown inside the error_message string; otherwise the
                // generic ERROR label.
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.callara.extra.FILE");
                if ((fileUrl != null) && (fileUrl.length() > 0) && fileUrl.equals(getCurrentFileUrl())) {
                    String cacheStatus = intent.getStringExtra("com.callara.extra.STATUS");
                    if (cacheStatus != null) {
                        // Change the message
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(cacheStatus);
                        setStatusText(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own label. The view is looked
     * up again after onStop clears the field.
     */
    private void setStatusText(CacheItem.CacheState status) {
        String text = "";
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            }
            else {
                text = status.getLabel(this);
                statusText.setText(text);
            }
        }
    }

    /**
     * Shows a free-form message, such as buffering, download progress or an error.
     */
    private void setStatusMessage(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Cleared in onStop so that the next write finds the view again.
     */
    private TextView statusText;

    /**
     * Shows download progress, cancels and errors for the shown file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows progress out of the total and the bar
                    // moves; with no total, only the byte count is shown.
                    if (totalBytes > 0) {
                        // Show the progress string
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Byte counts go through toProgressValue so they fit the ProgressBar's int
                        // range.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int maximum = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maximum);
                            downloadProgress.setProgress(progress);
                            // The bar disappears once progress reaches the maximum; for example,
                            // 500 of 1000 stays visible, while 1000 of 1000 hides it.
                            int visibility = (progress < maximum) ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else {
                        // Show the progress string
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }

            else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }

            else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * No cache service leaves the bar where it is; a stored position of zero or less starts it at
     * the beginning.
     */
    private void restoreProgress(String fileUrl)
    {
        // Restore the stored position for the file
        int progress = (cacheService != null) ? Math.max(cacheService.getPosition(fileUrl), 0) : -1;
        // Math.max turns negative stored positions into 0, so -1 here marks only a missing cache
        // service.
        if (progress >= 0) {
            // Update the SeekBar
            if (getSeekBar() != null) {
                seekBar.setProgress(progress);
                setTimeCurrent(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * These views are found lazily by their setters and kept; onStop clears statusText and seekBar
     * only.
     */
    private TextView timeCurrentText;

    private TextView timeTotalText;

    private SeekBar seekBar;

    private View buttonsView;

    /**
     * A pause click goes through pausePlayback, so it only works on the track the service plays.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * A play click starts playback in the preferred play mode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    public void onResume() {
        super.onResume();

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Stores the shown track so onCreate can restore it under the same key.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * The cache is saved first, while cacheService is still set, then both services are unbound
     * and the receivers unregistered.
     */
    public void onStop() {
        super.onStop();

        // Save the cache
        AudioCacheService.saveCache(this, cacheService);

        if (audioServiceBound || audioServiceBindPending) {
            // Unbind from the AudioService
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBindPending) {
            // Unbind from the AudioCacheService
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing these forces fresh lookups after the activity restarts.
        statusText = null;
        seekBar = null;
    }

    /**
     * Stops the blink timer before the activity is torn down.
     */
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Reloads the content ad when the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finds the view once and then keeps it; the blinker toggles this same view.
     */
    private void setTimeCurrent(String timeString) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(timeString);
        }
    }

    private void setTimeTotal(String timeString) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(timeString);
        }
    }

    /**
     * An index the playlist rejects is ignored and leaves the shown track unchanged.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // Cache the new track index
                this.trackIndex = trackIndex;

                // Retrieve the track items
                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";
                String publicationDate = audioItem.date;

                // A parseable date becomes relative text at minute resolution, such as an
                // abbreviated "3 hours ago"; an unparseable one is shown as given.
                if (publicationDate != null && publicationDate.length() > 0) {
                    Date datePublished = DateParser.parse(publicationDate);
                    Date currentDate = new Date();
                    if (datePublished != null) {
                        date = DateUtils.getRelativeTimeSpanString(datePublished.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = publicationDate;
                    }
                }

                // Show the items in the UI
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is shown 1-based: index 0 in a list of 12 gives the arguments 1
                    // and 12.
                    String trackString = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView datePublishedView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (datePublishedView != null) {
                        datePublishedView.setText(date);
                        datePublishedView.setVisibility(View.VISIBLE);
                    }
                }
                else if (datePublishedView != null) {
                    datePublishedView.setVisibility(View.GONE);
                }

                // If there's no description, place some dummy text in there.
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }

                int LEN = 0;

                // Artist section; hidden while there is no artist text
                TextView heading = (TextView) findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView body = (TextView) findViewById(R.id.artist_text);

                if ("".length() > LEN) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (body != null) {
                        body.setText("");
                        body.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (body != null) {
                        body.setVisibility(View.GONE);
                    }
                }

                // Determine the cache status
                updateStatus(audioItem.uri);

                // Hide the download progress bar unless the file is downloading
                if (getStatusOf(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Update the total progress time, too.
                if (audioItem.duration > 0) {
                    setTimeTotal(TimeFormatter.formatSeconds(audioItem.duration));

                    // Update the SeekBar maximum
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Restored after the max is set, so the position is not clamped to an older max.
                restoreProgress(audioItem.uri);

                // Update the "go to current track" item in the options menu
                updateGoToTrackItem();
                updateMenuItems();

                // Check the current item in the AudioService
                syncWithService();

                String activityTitle = getActivityTitleForAnalytics();
                String fragmentTitle = "Podcast (" + ResourceLookup.getName(this, themeColor) + ")";
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a click on the buttons view does the opposite
     * of the current state.
     */
    private void updatePlayButtons(boolean playing) {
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
            View.OnClickListener handler = (playing ? pauseClickListener : playClickListener);
            buttonsView.setOnClickListener(handler);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Ids for the context menu entries: nine distinct values from 11 to 19, added through
     * addContextMenuItem and matched in onContextItemSelected.
     */
    private static final int MENU_ITEM_STREAM_ONLY = 14;
    private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DELETE_FILE = 19;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
}
