/*
 * Drives a single podcast episode screen: it shows one track of a Playlist and lets the user play,
 * pause, seek, stream, download or delete it. onStart binds AudioService for playback and
 * AudioCacheService for download status and stored positions, and it registers three local
 * broadcast receivers. onStop saves the cache, unbinds both services and unregisters the
 * receivers, so every service and receiver field is usable only between those two calls and may be
 * null at any time. User actions go out as direct service calls or as intents to the services.
 * Results come back through the receivers, which act only when a broadcast's URI or index matches
 * the shown track. The playlist, trackIndex and the lazily looked-up views are shared state that
 * showTrack, syncWithService and updateSeekBar keep refreshed.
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
 * Detail activity for one episode, where trackIndex selects the shown item of playlist and -1
 * means no track is shown yet. Views are looked up lazily and cached in fields. onStop clears
 * seekBar and statusText so they are found again after a restart.
 */
public class Podcast38347_Episode extends AndromoActivity {

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
    /**
     * Never assigned in this class, so while it stays false onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu adds neither of the download
     * entries (ids 11 and 12).
     */
    private static boolean downloadsEnabled = false;

    /**
     * Starts the shown track in the mode read from preferences in onStart, which is STREAM until
     * then. The same instance serves the play button and, while the page is not playing, the
     * buttons container.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only when the service is on this playlist and on the shown track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();
    /**
     * Delivers only in-process broadcasts; it is set in onCreate before onStart registers
     * receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written only by onToolbarSwatchReady, which also paints the control and header backgrounds
     * with it.
     */
    private int toolbarColor;
    /**
     * Tint for icons and texts. applyToolbarColor replaces it, and it keeps its current value when
     * the theme attribute is missing.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * audioServiceConnected and audioBindPending together stop onStart and startAndBindService
     * from binding twice. Both are cleared only in onStop, so a bind that was requested but has
     * not yet connected still counts as held.
     */
    private boolean audioServiceConnected;
    private AudioService audioService;
    /**
     * Non-null only between a cache service connection and onStop or a disconnect. Every use
     * checks it first, or falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private boolean audioBindPending;
    private boolean cacheBindPending;

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    /**
     * Flipped by the blink runnable on each tick so the current-time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Taken from Podcast38347_PlaylistManager, or replaced by the service's own instance when both
     * are the same playlist, so current-index changes made by the service show through this field.
     */
    private Playlist playlist;
    /**
     * Package-visible; it stays -1 until onCreate looks it up by class name through
     * ResourceLookup.
     */
    int podcastId = -1;
    private int trackIndex = -1;
    private boolean showShareAction = true;
    /**
     * STREAM plays remote items directly; any other mode downloads first when possible. onStart
     * overwrites it with the preference value.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder holds the service in serviceReference. A null result leaves
            // audioServiceConnected false and stops here.
            ServiceBinder b = (ServiceBinder) service;

            audioService = (AudioService) b.serviceReference.get();
            if (audioService == null) return;

            audioServiceConnected = true;
            // Refreshes the seek bar and the play/pause button now that the service position is
            // available.
            updateSeekBar();
            if (playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // There are three cases. The same playlist makes the page adopt the service's
                    // instance. A service busy with another playlist (Preparing, Playing or
                    // Paused) keeps its own. Otherwise, or when the service has none, the service
                    // gets this playlist with player type 2, the value this class also sends in
                    // every PLAY intent.
                    if (playlist.isSamePlaylist(p))
                        playlist = p;
                    else if (p.playbackState == PlaybackState.Preparing ||
                            p.playbackState == PlaybackState.Playing ||
                            p.playbackState == PlaybackState.Paused) {
                                // don't replace the current playlist if it's being used
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Update if there is no current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Make sure track changes in service are reflected in the menus
                supportInvalidateOptionsMenu();
                // When the service is paused on the shown track, the time text stays visible
                // instead of blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            stopBlink();
                    }
                }
            } else {
                // Manually restore the playlist
                Playlist p = audioService.getPlaylist();
                // With no playlist of its own, the page takes the service's playlist. It does so
                // only if that playlist was set with player type 2 and names this activity class,
                // exactly or by its stored fragment. The page then shows the service's current
                // track.
                if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
                    String name = getClass().getName();
                    if (name.equals(p.activityClassName) || name.contains(p.classNameFragment)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the connection state is cleared; the binding stays registered, and
            // audioBindPending is left for onStop to reset.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder b = (ServiceBinder) service;

            // Unlike the audio connection, cacheServiceBound is set here even when the reference
            // is null.
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                // Load the cache
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38347_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Update the status text with the cache status
                        updateStatus(item.uri);
                        // Restore the seek position unless the service is on this track
                        boolean ready = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.currentTrackIndex == trackIndex;
                        // A service already on this track owns the position, so the stored
                        // position is restored only in the other cases.
                        if (!ready)
                            restoreSeekPosition(item.uri);
                    }
                    // Runs here because the download and delete visibility depends on the cache,
                    // which was unavailable before this point.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Used to refresh the status text some time after a file was deleted
    private final Handler handler = new Handler();

    // Timer to blink the current playback state without animation
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each BlinkTimer tick and does nothing until the time text has been looked
            // up.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // seek bar position updater
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Keeps itself scheduled: it reposts after 1000 ms while the service plays. It stops
            // posting once the service pauses or stops, which leaves the last position on the bar.
            // updateSeekBar starts the cycle.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean pl = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
                // Only a service on the same playlist and on the shown track may move this page's
                // bar. For another track the loop keeps running but leaves the bar alone.
                boolean ready = pl &&
                    audioService.currentTrackIndex == trackIndex;
                if (ready) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Lazy lookup that caches the bar. Callers then use the seekBar field directly after a
     * non-null result.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * The value 0xFFFFFFFF is a sentinel that asks for the text color of the theme named by the
     * toolbar_theme attribute; if that attribute is absent, tintColor keeps its previous value.
     * Any other color is used as given. SRC_IN recolors the icons' opaque pixels with the tint and
     * keeps their shape.
     */
    private void applyToolbarColor(int color) {
        if (color == 0xFFFFFFFF) {
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * startService comes before bindService so the service stays started after onStop unbinds.
     * When the service is already connected, only the seek bar is refreshed, since
     * onServiceConnected will not fire again.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            audioBindPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tint) {
        // A white swatch leaves the backgrounds unchanged; the tint is applied either way.
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(tint);
    }

    // Based on the current cache state, the same state may be used for the
    // service state
    private CacheState resolveCacheState(String fileUri, CacheState cacheState) {
        // If no cache state available, return service state
        CacheState state = audioCacheService != null ?
        audioCacheService.getStatus(fileUri) : CacheState.NONE;
        // Example: a cache status of DOWNLOADED with the fallback PLAYING shows DOWNLOADED. A
        // status of NONE, or no bound cache service, shows the fallback PLAYING.
        if (state == CacheState.NONE) {
            // Cache URI is empty or not cached
            return cacheState;
        }
        // Prefer cached object status
        return state;
    }

    /**
     * Keeps the context menu free of duplicate ids when the same item could be added from more
     * than one branch.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleId);
    }

    private void showStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label; every other state shows
            // its getLabel text.
            if (state == CacheState.STOPPED ||
                state == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Picks one of four paths, in order. A local file or asset plays directly, a remote item
     * already downloaded plays that file, and in STREAM mode a remote item streams. Otherwise the
     * item is downloaded first if canDownload allows it. Each play path sends the bar's position
     * as SEEK_TO and records it with setLevel, so playback starts where the bar stands. A missing
     * playlist or an invalid index does nothing.
     */
    private void playEpisode(PlayerType mode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        // A bound service receives this playlist, player type 2 and setActive(true) before the
        // PLAY intent is sent. An unbound service gets none of these here.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;
        if (item.isLocalFile() || item.isAsset()) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            intent.putExtra("com.callara.extra.SEEK_TO", position);
            // Local items do not need the cache service, so the position is recorded only when the
            // service is bound.
            if (audioCacheService != null)
                audioCacheService.setLevel(item.uri, position);
            showStatus(CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }
        // An item that is neither local, an asset nor remote is not played.
        if (!item.isRemote())
            return;
        // Every remote path needs the cache service to know the download state, so without it only
        // a toast is shown.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioCacheService.isDownloaded(item.uri)) {
            // Play the downloaded file
            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            intent.putExtra("com.callara.extra.SEEK_TO", position);
            audioCacheService.setLevel(item.uri, position);
            // The label reads STREAMING only when the service is already on this file and
            // streaming it; otherwise it reads PLAYING.
            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
            startAndBindService(intent);
            return;
        }
        if (mode == PlayerType.STREAM) {
            // Stream the file
            Intent intent = new Intent("com.callara.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            intent.putExtra("com.callara.extra.SEEK_TO", position);
            audioCacheService.setLevel(item.uri, position);
            // The reverse check: the label is PLAYING if the service already plays this file from
            // the cache, and STREAMING otherwise.
            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                audioService.isPlayingCachedFile() ? CacheState.PLAYING : CacheState.STREAMING);
            startAndBindService(intent);
            return;
        }
        // Returns quietly when the item is already queued, downloading, downloaded or playing. A
        // null or empty URL also does nothing.
        if (canDownload(item.uri)) {
            // Download the file before playing it
            String url = item.uri;
            if (url != null && url.length() > 0) {
                // The position is recorded before the download starts. A failed start is reported
                // by toast, and missing external storage by a different toast.
                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setLevel(item.uri, getSeekProgress());
                    if (!audioCacheService.download(url, true)) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                            Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and a click on the container does the
     * opposite action: it pauses while playing and plays otherwise.
     */
    private void setPlayButtonState(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: a status of NONE or CANCELLED allows a download, while QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING do not. Without the cache service nothing can be downloaded.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheState state = audioCacheService.getStatus(fileUri);
        return state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
            state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    }

    /**
     * Makes index i the shown track and redraws everything for it. An index the playlist has no
     * item for is ignored, and trackIndex keeps its old value.
     */
    private void showTrack(int i) {
        if (playlist == null)
            return;
        AudioItem item = playlist.getItem(i);
        if (item == null)
            return;
        // Set before the UI work because getCurrentFileUri, restoreSeekPosition and the menu
        // updates below all read trackIndex.
        trackIndex = i;

        String title = item.title;
        String description = item.description;
        String artist = "";
        String date = "";

        // A parsable date becomes an abbreviated relative span with minute resolution. An
        // unparsable date is shown as given, and an empty one hides the date row.
        if (item.date != null && item.date.length() > 0) {
            Date d = DateParser.parse(item.date);
            Date now = new Date();
            if (d != null)
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                date = item.date;
        }
        // Set the UI
        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        // The index is shown one-based: index 0 in a 12-item playlist becomes 1 and 12 in the
        // x_of_y string.
        if (trackIndex != -1 && playlist != null) {
            String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(text);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description string; an empty one is shown as empty
            // text.
            if (description == null)
                descriptionText.setText(R.string.no_description);
            else
                descriptionText.setText(description);
        }
        TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
        View artistSeparator = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        // artist is assigned only "" in this method, so the else branch always runs and hides the
        // heading, the separator and the text.
        if (artist.length() > 0) {
            if (artistLabel != null)
                artistLabel.setVisibility(View.VISIBLE);
            if (artistSeparator != null)
                artistSeparator.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistLabel != null)
                artistLabel.setVisibility(View.GONE);
            if (artistSeparator != null)
                artistSeparator.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }
        // (Make sure status matches cache state)
        updateStatus(item.uri);
        // Update the progress bar and current time based on the cached position
        if (getCacheState(item.uri) != CacheState.DOWNLOADING)
            hideDownloadProgress();
        // The duration is converted to the millisecond scale used by the seek bar. For example,
        // 1800 s gives a max of 1,800,000. A zero duration leaves the total time and max
        // untouched.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // Runs after setMax so the stored position fits the new range. syncWithService runs last
        // so that a live service position and state override the stored ones.
        restoreSeekPosition(item.uri);
        updateGotoTrackItem();
        updateMenuItems();
        syncWithService();
        String name = getActivityTitleForAnalytics();
        String state = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
    }

    /**
     * True when the service holds this playlist, whatever track it is on; isCurrentTrackPlaying
     * adds the track check.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheState state = audioCacheService.getStatus(fileUri);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the shown index. That index follows the
     * service once the service's instance has been adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null)
            return false;
        CacheState state = audioCacheService.getStatus(fileUri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Does not check whether the service is actually playing, so it also holds while paused or
     * stopped. Callers add isPlaying or isPaused where that matters.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty URI never counts as the current file.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 &&
            fileUri.equals(getCurrentFileUri());
    }

    /**
     * Sets the cache status to PAUSED before the PAUSE intent goes out. Nothing happens unless the
     * service is on this playlist and on the shown track.
     */
    private void pausePlayback() {
        boolean pl = audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        boolean ready = pl &&
            audioService.currentTrackIndex == trackIndex;
        if (ready) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFileUri(), CacheState.PAUSED);
            Intent intent = new Intent("com.callara.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns NONE when the cache service is not bound.
     */
    private CacheState getCacheState(String fileUri) {
        return audioCacheService != null ?
            audioCacheService.getStatus(fileUri) : CacheState.NONE;
    }

    /**
     * Returns the position shown on the bar, or 0 if the layout has no bar.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    private void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Does nothing without the cache service, which leaves the previous status text in place.
     */
    private void updateStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheState state = audioCacheService.getStatus(fileUri);
            showStatus(state);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Reads the stored position from the cache and shows it. Without the cache service, the bar
     * and time text are left untouched.
     */
    private void restoreSeekPosition(String fileUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getPosition(fileUri);
            // A stored position of 0 or less puts the bar back at the start.
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * The item is visible only when the service plays this playlist on another track. The menu is
     * invalidated only when that visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = (audioService != null &&
                    trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTimeString);
    }

    /**
     * Compares each item's current visibility with the required one and invalidates the options
     * menu once, only if any item changed. Download needs a remote item that is not yet downloaded
     * and that canDownload allows. Cancel needs the same kind of item with status DOWNLOADING, and
     * delete needs a downloaded file. Without the cache service or a playlist, all three are
     * hidden.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isRemote() &&
                !audioCacheService.isDownloaded(fileUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable && canDownload(fileUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable && isDownloading(fileUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = audioCacheService.isDownloaded(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }
        }
        if (updated)
            supportInvalidateOptionsMenu();
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /*
     * Sync the state of this page and the service
     */
    private void syncWithService() {
        if (audioService != null) {
            // The service's state belongs to another track, so only the play button is shown.
            if (!isCurrentTrackPlaying()) {
                setPlayButtonState(false);
                stopBlink();
                return;
            }
            setPlayButtonState(audioService.isPlaying());
            // Playing restarts the bar updates and the blink and shows the cache status if there
            // is one. Paused stops the blink. Stopped returns the bar to the stored resume point.
            // Preparing shows buffering only for a remote item that is not yet downloaded.
            PlaybackState state = audioService.getPlaybackState();
            if (state == PlaybackState.Playing) {
                // start track progress
                updateSeekBar();
                startBlink();
                showStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
            } else if (state == PlaybackState.Paused) {
                stopBlink();
                showStatus(CacheState.PAUSED);
            } else if (state == PlaybackState.Stopped) {
                // reset track progress to the saved resume point
                resetSeekBar();
                restoreSeekPosition(getCurrentFileUri());
                startBlink();
                showStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
            } else if (state == PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isDownloaded(item.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Unlike updateSeekBar, this only resets the position to 0 and the time to 0:00; the bar's max
     * and listener stay as they are.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            // reset position to zero
            seekBar.setProgress(0);
        // update current position
        setCurrentTime("0:00");
    }

    /**
     * Always looks the bar up again instead of using the cached field. With a prepared service on
     * this track, the bar takes the service's duration and position, and the update loop starts if
     * the service is playing. Otherwise the bar shows the cache's stored position, or 0. Each call
     * attaches a new listener that replaces the previous one.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;
        boolean pl = playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        boolean ready = pl &&
            audioService.currentTrackIndex == trackIndex;
        if (audioService.isPrepared() && ready) {
            // The service duration replaces any max that showTrack set from the item's duration.
            seekBar.setMax(audioService.getDuration());

            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.formatTime(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalDuration = audioService.getDuration();
            setTotalTime(totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00");
            if (audioService.isPlaying()) {
                // start track progress
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && item != null) {
                int cachePosition = audioCacheService.getPosition(item.uri);
                if (cachePosition > 0) {
                    seekBar.setProgress(cachePosition);
                    setCurrentTime(TimeFormatter.formatTime(cachePosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags act here. A drag seeks the service when it is on this track, and always
        // updates the time text and records the position with setLevel. Dragging while another
        // track plays therefore just moves this track's resume point.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null)
                    return;
                boolean pl = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
                boolean ready = pl &&
                    audioService.currentTrackIndex == trackIndex;
                if (ready)
                    audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
                if (audioCacheService != null)
                    audioCacheService.setLevel(getCurrentFileUri(), progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only while the service plays this very track.
        boolean state = audioService.isPlaying() && ready;
        setPlayButtonState(state);
    }

    /**
     * Leaves the text visible, so stopping the blink never freezes the text hidden.
     */
    private void stopBlink() {
        if (blinker != null)
            blinker.stop();
        if (currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until currentTimeText has been found, so blinking cannot start before the first
     * time update.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            // prevent invisible state
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38347_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the ids added by onCreateContextMenu: 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete. Without a bound cache
     * service, the download and delete actions go to AudioCacheService as intents instead.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 11:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    // A fresh request code on each call keeps each PendingIntent distinct, so an
                    // earlier play intent is not matched and reused.
                    int requestCode = IdGenerator.nextId();
                    PendingIntent playPendingIntent =
                        Podcast38347.createPlayPendingIntent(this, playlist,
                            trackIndex, trackItem.title, requestCode);
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(getCurrentFileUri(),
                            false, true, playPendingIntent);
                    } else {
                        Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(intent);
                    }
                    // break leads to the shared tail below the switch. A missing playlist or item
                    // returns true without reaching it.
                    break;
                }
            }
            return true;
        case 12:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
                return true;
            }
            Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
            downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
        case 13:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        case 14:
            // 14 always streams, while 15 uses the preferred mode; both continue to the tail below
            // the switch.
            playEpisode(PlayerType.STREAM);
            break;
        case 15:
            playEpisode(playbackMode);
            break;
        case 16:
            if (isCurrentTrackPlaying()) {
                pausePlayback();
            }
            return true;
        case 17:
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("com.callara.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
                return true;
            }
            return true;
        case 18:
            if (isPlaylistPlaying()) {
                // Rewinds the service's current item and resets its stored level, and that item
                // may differ from the shown one. The page's bar is reset only when the shown track
                // is the one playing.
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCacheService.setLevel(currentItem.uri, 0);
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case 19:
            if (audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFileUri());
            } else {
                Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        // Reached only by case 11 with a track item, and by cases 14 and 15.
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38347_activity_title);
        // The controls must be inflated from the stub before the play, pause and buttons views can
        // be found below. NO_ID keeps the inflated root's own id.
        ViewStub zstub = (ViewStub) findViewById(R.id.music_controls);
        if (zstub != null) {
            zstub.setLayoutResource(R.layout.episode_controls);
            zstub.setInflatedId(View.NO_ID);
            View inflated = zstub.inflate();
            if (inflated == null) {
                zstub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registered so that a long press opens the menu built in onCreateContextMenu.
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
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this,
                "com.callara.Podcast38347");
        }
        // Restores the index saved under "Track" by onSaveInstanceState. The track is shown here
        // only if a playlist is already set.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        // Check for a new intent
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The launching intent uses the plain "TRACK_INDEX" key, unlike the prefixed key
                // in service intents.
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                // Attempt to restore the previous playlist in case it's needed again
                playlist = Podcast38347_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Select the correct volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The white sentinel makes applyToolbarColor use the theme's toolbar text color.
        applyToolbarColor(0xFFFFFFFF);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The items depend on the cache state and on whether the service plays this track. Without
        // the cache service and a playlist, only the header is set.
        if (audioCacheService != null && playlist != null) {
            AudioItem trackItem = playlist.getItem(trackIndex);
            if (trackItem != null && trackItem.isRemote() &&
                !audioCacheService.isDownloaded(getCurrentFileUri())) {
                    if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                        addMenuItemIfAbsent(menu, 11,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12,
                                R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItemIfAbsent(menu, 13,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheState state = audioCacheService != null ?
                        audioCacheService.getStatus(getCurrentFileUri()) : CacheState.NONE;
                    // Stream is offered only when the file is not already streaming, downloading,
                    // downloaded, playing or paused. For example, a status of NONE or QUEUED
                    // allows it.
                    boolean streamingAllowed = state != CacheState.STREAMING &&
                        state != CacheState.DOWNLOADING &&
                        state != CacheState.DOWNLOADED &&
                        state != CacheState.PLAYING &&
                        state != CacheState.PAUSED;
                    if (streamingAllowed) {
                        addMenuItemIfAbsent(menu, 14,
                                R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 16,
                                R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(menu, 17,
                                R.string.audio_context_menu_stop);
            } else {
                // Audio is local or already downloaded
                if (audioService == null) {
                    // With no service, isCurrentTrackPlaying is false, so Play is always added and
                    // audioService is never dereferenced.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15,
                                R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 15,
                                R.string.audio_context_menu_play);
                    if (isCurrentTrackPlaying() && audioService.isPlaying())
                        addMenuItemIfAbsent(menu, 16,
                                R.string.audio_context_menu_pause);
                    if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfAbsent(menu, 17,
                                R.string.audio_context_menu_stop);
                }
            }
            // Applies to both branches: rewind appears once the bar has moved past 0, and delete
            // appears whenever a download exists.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18,
                        R.string.audio_context_menu_rewind);
            if (audioCacheService.isDownloaded(getCurrentFileUri()))
                addMenuItemIfAbsent(menu, 19,
                        R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept in fields so that updateMenuItems and updateGotoTrackItem can change visibility
        // outside of menu preparation.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable does not keep toggling a destroyed page.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent so later getIntent calls, such as the one in onStart, see
            // it. The page adopts the manager's current playlist when there is one and shows the
            // given index; -1 leaves the shown track unchanged.
            setIntent(intent);
            // Restored the previous playlist
            Playlist p = Podcast38347_PlaylistManager.getCurrentPlaylist();
            if (p != null)
                playlist = p;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1)
                showTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        case R.id.goto_current_track: {
            int messageId = R.string.no_current_track;
            if (playlist != null) {
                // Jumps to the track the playlist marks as current. It shows no_current_track when
                // that index is -1, and error_no_playlist when there is no playlist.
                int i = playlist.getCurrentIndex();
                if (i != -1) {
                    showTrack(i);
                    return true;
                }
            } else {
                messageId = R.string.error_no_playlist;
            }
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            return true;
            }
        case R.id.rewind:
            // Same as context item 18: the service's current item is rewound, and the bar resets
            // only for the shown track.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null)
                        audioCacheService.setLevel(currentItem.uri, 0);
                }
                if (getSeekBar() != null && isCurrentTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;
        case R.id.stop:
            // Sends STOP only when the service holds this playlist.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent("com.callara.audio.action.STOP", null,
                    getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        case R.id.download:
            if (audioCacheService != null) {
                audioCacheService.download(getCurrentFileUri(), false);
            } else {
                Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        case R.id.cancel_download:
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentFileUri());
            }
            return true;
        case R.id.delete:
            if (audioCacheService != null) {
                audioCacheService.deleteDownload(getCurrentFileUri());
            } else {
                Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        case R.id.share: {
            // Builds "title (author, subauthor, date) uri" and leaves out absent parts. For
            // example, only a parsable date gives "title (date) uri", and with no author,
            // subauthor or date the result is "title uri". An unparsable date adds nothing.
            // Without a playlist the subject is the activity title, and with an index that has no
            // item it stays empty.
            String shareString = "";
            String shareSubject = getTitle().toString();

            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    String title = trackItem.title;
                    String author = trackItem.artist;
                    String subauthor = trackItem.album;
                    String date = trackItem.date;
                    boolean hasAuthor = author != null &&
                        author.length() > 0;
                    boolean hasSubauthor = subauthor != null &&
                        subauthor.length() > 0;
                    boolean hasDate = date != null &&
                        date.length() > 0;
                    if (hasAuthor || hasSubauthor || hasDate) {
                        shareString = title + " (";

                        if (hasAuthor) {
                            shareString += author;
                            if (hasSubauthor)
                                shareString += ", " + subauthor;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    shareString += ", ";
                                    int flags = DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL;
                                    shareString += DateUtils.formatDateTime(this, d.getTime(), flags);
                                }
                            }
                        } else if (hasSubauthor) {
                            shareString += subauthor;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    shareString += ", ";
                                    int flags = DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL;
                                    shareString += DateUtils.formatDateTime(this, d.getTime(), flags);
                                }
                            }
                        } else if (hasDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) {
                                int flags = DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL;
                                shareString += DateUtils.formatDateTime(this, d.getTime(), flags);
                            }
                        }
                        shareString += ")";
                    } else {
                        shareString = title;
                    }
                    shareString += " " + trackItem.uri;
                }
                shareSubject = shareString;
            }
            // ACTION_SEND with text/plain lets any app that accepts shared text receive the
            // formatted listening_to message.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,
                        shareSubject));
            startActivity(intent);
            return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes visibility from scratch each time the menu is prepared. The local trackIndex
        // holds the playlist's current index and shadows the field, so the goto item shows when
        // the service holds this playlist on a track other than the shown one.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean pl = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(pl && trackIndex != -1 && trackIndex != this.trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // While downloads are off or the cache is unbound, all three download items stay hidden.
        // Otherwise the rules match updateMenuItems, except that cancel also shows for a QUEUED
        // file.
        if (!downloadsEnabled || audioCacheService == null) {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        } else {
            if (playlist != null) {
                String fileUri = getCurrentFileUri();
                AudioItem item = playlist.getItem(trackIndex);
                boolean downloadable = item != null && item.isRemote() &&
                    !audioCacheService.isDownloaded(fileUri);
                if (downloadItem != null)
                    downloadItem.setVisible(downloadable && canDownload(fileUri));
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fileUri));
                if (deleteItem != null)
                    deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentFileUri()));
            } else {
                if (downloadItem != null)
                    downloadItem.setVisible(false);
                if (cancelDownloadItem != null)
                    cancelDownloadItem.setVisible(false);
                if (deleteItem != null)
                    deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle outState) {
        // The index is read back under the same key in onCreate.
        super.onSaveInstanceState(outState);
        // Save the current track for restore
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // The order matters. The track is shown first, from the kept index or else the intent's
        // TRACK_INDEX. Then the services are bound and the receivers registered, and updateSeekBar
        // runs last. Service data arrives later through the connection callbacks, which redo the
        // service-dependent parts.
        super.onStart();

        if (playlist == null)
            playlist = Podcast38347_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int i = -1;
            if (trackIndex != -1) {
                i = trackIndex;
                showTrack(i);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    i = intent.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1) showTrack(i);
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to the audio services
        if (!audioServiceConnected && !audioBindPending) {
            // The audio service is only bound here, not started; PLAY intents start it later
            // through startAndBindService.
            audioBindPending = true;
            Intent intent = new Intent("com.callara.audio.action.START", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindPending) {
            // The cache service is started as well as bound, with BIND_IMPORTANT raising its
            // priority. When it is already bound, the cache files are selected again, as
            // onServiceConnected does.
            cacheBindPending = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38347_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null, so a second onStart
        // without an onStop does not register it twice.
        if (audioServiceReceiver == null) {
            // Create the audio service filter
            IntentFilter filter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            filter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callara.broadcast.POSITION_CHANGED");
            filter.addAction("com.callara.broadcast.TRACK_CHANGED");
            filter.addAction("com.callara.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the audio service receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Set up receiver for updates from FileDownloader
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.callara.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the file downloader receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        // Set up receiver for updates from AudioCacheService
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.callara.AudioCache.broadcast.ERROR");

            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register the cache service receiver
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs while audioCacheService still holds its reference, before it is nulled below.
        AudioCacheService.saveCache(this, audioCacheService);
        // Unbind but leave the audio service running
        if (audioServiceConnected || audioBindPending) {
            // Also covers a bind that is still pending, which is released without ever connecting.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        // Unbind but leave the cache service running
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Dropping these cached views makes later calls look them up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reacts only to broadcasts whose FROM_URI is the shown track's URI; other downloads leave the
     * page untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows the bytes downloaded out of the total
                    // and fills the progress bar, which hides once progress reaches max. An
                    // unknown total of 0 shows only the bytes so far.
                    if (totalBytes > 0) {
                        setStatusText(TimeFormatter.formatProgress(context,
                                    progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int max = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context,
                                    progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,
                                    error));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Matches LOADED by cache file name and every other action by the shown track's URI, read from
     * FILE for STATUS_CHANGE and from FROM_URI otherwise.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                    filename.equals("Podcast38347_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheState.DOWNLOADED);
                    if (audioCacheService != null) {
                        // The service position is stored with the DOWNLOADED status, so playback
                        // moved from stream to file can resume where it was. The value -1 marks
                        // a service not on this track, which stores the status alone.
                        int pos = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                        if (pos != -1) {
                            audioCacheService.setLevelWithStatus(fromUri, pos,
                                CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // After 4500 ms, the deleted notice is replaced by the live playback state, or
                    // else by the cache status, and the menus are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheState.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheState.PAUSED);
                                    else {
                                        if (audioCacheService != null)
                                            showStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else {
                                    if (audioCacheService != null)
                                        showStatus(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38347_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusText(context.getString(R.string.error_message,
                                    error));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (file != null && file.length() > 0 &&
                    file.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.callara.extra.STATUS");
                    if (statusString != null) {
                        // STATUS must carry the exact name of a CacheState constant, as valueOf
                        // requires.
                        CacheState state = CacheState.valueOf(statusString);
                        showStatus(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // Only show the state if the playlist is the current playlist for this page
                boolean samePlaylist = playerType == 2 && playlist != null &&
                    item != null && playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem());
                // The state counts for this page only with player type 2, the playlist's current
                // index on the shown track, and the broadcast item matching the current item. Any
                // other state resets the bar, shows play and starts the blink.
                if (samePlaylist) {
                    setPlayButtonState(PlaybackState.valueOf(state) == PlaybackState.Playing);
                    // Sync with the cache state, if appropriate
                    PlaybackState stateEnum = PlaybackState.valueOf(state);
                    if (stateEnum == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        showStatus(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
                    } else if (stateEnum == PlaybackState.Paused) {
                        stopBlink();
                        showStatus(CacheState.PAUSED);
                    } else if (stateEnum == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        showStatus(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
                    } else if (stateEnum == PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isRemote() &&
                                    (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                        // Preparing returns early, so the goto-track item is refreshed only for
                        // Playing.
                        return;
                    }
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayButtonState(false);
                    startBlink();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(file)) {
                    // A missing SEEK_POSITION reads as 0. The position also goes to the cache
                    // through setLevel so the resume point follows playback.
                    int pos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(file, pos);
                    }
                }
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // The same index, or a track of another playlist, is not shown, which avoids
                // redrawing the page on every track broadcast.
                if (index != trackIndex && isPlaylistPlaying()) {
                    showTrack(index);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Handle any data error
                if (audioService != null) {
                    // The error is shown whenever a service is bound, whatever track it concerns.
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }
}
