/*
 * Shows one podcast episode from a shared playlist and controls its playback and download through
 * two services that it binds to: an audio playback service and an audio cache service. Both
 * bindings and three local broadcast receivers are set up in onStart and released in onStop. Until
 * the connection callbacks run, audioService and audioCacheService are null, and every helper
 * checks for that. Playback state, seek position and download progress reach the screen through
 * the receivers, which drop any broadcast whose URI is not the shown track's. trackIndex picks the
 * item, and loadTrack fills the header and then resyncs the status, seek bar and menus.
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

import com.callara.CacheItem.CacheState;

import java.util.Date;

public class Podcast38349_Episode extends AndromoActivity {

    /**
     * One static helper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Stays -1 until onCreate looks the podcast up by resource name through ResourceLookup.
     */
    int podcastId = -1;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as bindService is called for the audio service, so onStart does not bind twice
     * while the first connection is still pending; onStop clears it together with the bound flag.
     */
    private boolean audioBindRequested;
    /**
     * Becomes true only in onServiceConnected, and only when the binder gives back a non-null
     * service.
     */
    private boolean audioServiceBound;
    private AudioService audioService;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Plays the same role for the cache service as audioBindRequested does for the audio service;
     * onStop clears it only when the cache binding actually completed.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Static, so every instance shares it. onPrepareOptionsMenu shows the download, cancel and
     * delete options only when it is set, and the context menu's download entries also depend on
     * it.
     */
    private static boolean downloadsEnabled;

    private boolean shareEnabled = true;

    /**
     * -1 means no episode is shown. getCurrentAudioUri then returns an empty string, so no
     * receiver's URI comparison can match.
     */
    private int trackIndex = -1;

    private int toolbarColor;

    /**
     * Reloaded from preferences on every onStart. With STREAM, a remote item that is not
     * downloaded is streamed by the audio service; with any other mode, playCurrentTrack queues a
     * download for it instead.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private SeekBar seekBar;

    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private ProgressBar downloadProgress;

    /**
     * Flipped by the blink runnable on every tick to alternate the current-time text between
     * visible and invisible.
     */
    private boolean statusBlinkOn;

    /**
     * Bound to the thread that creates the activity; used to restore the status line some time
     * after a download is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Used for icons and text until applyColor sets a color from the toolbar swatch or the theme.
     */
    private int tintColor = -536870913;

    /**
     * Comes from Podcast38349_PlaylistManager, or is replaced by the service's own instance when
     * both describe the same playlist, so that their current indexes are shared.
     */
    private Playlist playlist;

    /**
     * These four are captured in onCreateOptionsMenu and stay null until the menu is inflated, so
     * earlier visibility updates skip them.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private View controlsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One listener instance of each kind; updatePlayPauseButtons puts one or the other on
     * controlsView depending on the playback state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) { layout.setBackgroundColor(toolbarColor); }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) { layout.setBackgroundColor(toolbarColor); }
        }
        applyColor(textColor);
    }

    /**
     * Picks the tint and applies it to the play and pause icons and to five text views. With -1,
     * the text color is read from the theme referenced by toolbar_theme; if that attribute does
     * not resolve, the current tintColor is kept. SRC_IN keeps each icon's shape and replaces its
     * color with the tint.
     */
    private void applyColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else { tintColor = textColor; }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) { view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) { view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) { tv.setTextColor(tintColor); }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) { tv.setTextColor(tintColor); }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) { tv.setTextColor(tintColor); }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) { tv.setTextColor(tintColor); }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) { tv.setTextColor(tintColor); }
    }

    /**
     * Exactly one of the two buttons is visible at a time. A tap on the surrounding controls does
     * the opposite of what is playing: with playing true, the pause button shows and controlsView
     * pauses; with false, the play button shows and controlsView starts playback. Views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null) {
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looked up once and cached; onStop does not reset this cache.
     */
    private void setTotalTime(String value) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    private void setCurrentTime(String value) {

        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    /**
     * STOPPED and READY clear the status line, so an idle track shows no label. Every other state
     * shows its label from CacheState.getLabel.
     */
    private void showStatus(CacheState state) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Writes free text such as byte counts, buffering or error messages into the same status view
     * that showStatus uses.
     */
    private void showStatusText(String value) {

        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(value);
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
     * Caches the view on first use. onStop sets seekBar to null, so the next call finds the view
     * again, and the progress updater stops until then.
     */
    private SeekBar getSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when the layout has no seek bar, so a play request then starts from the beginning.
     */
    private int getSeekProgress() {

        if (getSeekBar() != null) { return seekBar.getProgress(); }
        return 0;
    }

    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) { seekBar.setProgress(0); }
        setCurrentTime("0:00");
    }

    /**
     * Restores the position the cache service saved for url. A saved 65000 moves the bar to 65000
     * and sets the time text to TimeFormatter.formatTime(65000); 0 or less resets to the start.
     * Nothing changes while the cache service is unbound.
     */
    private void updateSeekFromCache(String url) {

        if (audioCacheService != null) {
            int progress = audioCacheService.getPosition(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
            else {
                resetSeekBar();
            }
        }
    }

    /**
     * Offers the jump-to-current-track option only when the service is bound, an episode is
     * loaded, the service holds this playlist and the playlist's current index differs from the
     * shown track. The menu is invalidated only when visibility actually changes, to avoid
     * rebuilding it on every call.
     */
    private void updateGotoMenuItem() {

        if (gotoCurrentItem != null) {
            boolean mounted = gotoCurrentItem.isVisible();
            boolean mount = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (mounted != mount) {
                gotoCurrentItem.setVisible(mount);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {

        // Collects every visibility change so that the menu is invalidated at most once per call.
        boolean invalidate = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentAudioUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel entries only apply to a remote item that is not yet fully
            // downloaded; delete only to a finished download.
            boolean mount = (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(url));
            if (downloadItem != null) {
                boolean mounted = downloadItem.isVisible();
                // The download option also needs canDownload, so it stays hidden while the item is
                // already queued, downloading, downloaded or playing.
                boolean show = (mount && canDownload(url));
                if (mounted != show) {
                    downloadItem.setVisible(show);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean mounted = cancelDownloadItem.isVisible();
                // Cancel is offered only in the DOWNLOADING state here; a merely queued item does
                // not show it through this path.
                boolean show = (mount && isDownloading(url));
                if (mounted != show) {
                    cancelDownloadItem.setVisible(show);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean mounted = deleteItem.isVisible();
                // Delete depends only on whether the file is downloaded, not on the remote check
                // above.
                boolean show = audioCacheService.isDownloaded(getCurrentAudioUri());
                if (mounted != show) {
                    deleteItem.setVisible(show);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        if (invalidate) { supportInvalidateOptionsMenu(); }
    }

    /**
     * Always looks the view up again, unlike the other cached lookups. When the service is
     * prepared and on this exact track, the bar takes its maximum and position live from the
     * service; otherwise it shows the position stored in the cache. It does nothing at all while
     * audioService is null.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // The track counts as the same only when the service's playlist matches this one and
            // the service's index equals trackIndex; the same index in another playlist does not
            // count.
            boolean isSameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isSameTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekProgress = audioService.getCurrentPosition();
                String seekTime;
                if (seekProgress > 0) {
                    seekBar.setProgress(seekProgress);
                    seekTime = TimeFormatter.formatTime(seekProgress);
                } else {
                    seekBar.setProgress(0);
                    seekTime = "0:00";
                }
                setCurrentTime(seekTime);

                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");

                // Starts the once-a-second refresh; progressUpdater keeps reposting itself for as
                // long as playback continues.
                if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
            }
            else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getPosition(item.uri);
                    String seekTime;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        seekTime = TimeFormatter.formatTime(progress);
                    } else {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTime(seekTime);
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user are handled, so the setProgress calls made by this
                    // class do not seek the player back to where it already is.
                    if (fromUser && audioService != null) {
                        boolean isSameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
                        // The service is moved only when it is on this track. Otherwise the new
                        // position is just stored through setLevel, and a later play sends it as
                        // SEEK_TO.
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setLevel(getCurrentAudioUri(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // The pause button shows only when the service is actually playing this track; a
            // paused or foreign track shows play.
            updatePlayPauseButtons((audioService.isPlaying() && isSameTrack));
        }
    }

    /**
     * Maps the service's current PlaybackState onto the controls, the status line and the blinking
     * time text. It does the same job as the STATE_CHANGED broadcast handler, but reads the state
     * directly from the service.
     */
    private void syncWithService() {

        if (audioService != null) {
            // The service's state belongs to another track, so only the play button is shown.
            // startBlink stops the blinking here.
            if (!isCurrentTrackPlaying()) {
                updatePlayPauseButtons(false);
                startBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            String url = getCurrentAudioUri();
            // While playing, the live seek position is taken, and the cache status wins over
            // PLAYING when one is known, for example DOWNLOADED.
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                showStatus(resolveCacheState(url, CacheState.PLAYING));
            }
            else if (playbackState == AudioService.PlaybackState.Paused) {
                stopBlink();
                showStatus(CacheState.PAUSED);
            }
            else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                updateSeekFromCache(url);
                startBlink();
                showStatus(resolveCacheState(url, CacheState.STOPPED));
            }
            else if (playbackState == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the item at position. If getItem returns null, nothing changes, including trackIndex.
     * After the header texts are filled in, the status, progress bar, total time and seek position
     * are refreshed from the cache, then the menus, and finally the live service state, which may
     * overwrite the cached seek position.
     */
    private void loadTrack(int position) {

        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;

                String title = item.title;
                String description = item.description;
                String date = "";

                // A date that DateParser can read becomes an abbreviated relative phrase measured
                // from now at minute resolution. An unreadable date is shown as the raw string,
                // and an empty or missing date hides the view.
                if (item.date != null && item.date.length() > 0) {
                    Date publishDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (publishDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        date = item.date;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) { tv.setText(title); }

                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based: trackIndex 0 in a 12-item playlist gives
                    // the arguments 1 and 12.
                    String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (tv != null) { tv.setText(trackText); tv.setVisibility(View.VISIBLE); }
                }
                else {
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) { tv.setText(date); tv.setVisibility(View.VISIBLE); }
                }
                else {
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description falls back to the no_description string; an empty one is
                    // shown as it is.
                    tv.setText((description == null) ? getString(R.string.no_description) : description);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) { artistText.setText(artist); artistText.setVisibility(View.VISIBLE); }
                }
                else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                // Shows the cache status before the seek and service updates below, which may then
                // replace it with a playback state.
                refreshCacheState(item.uri);

                // The download bar stays visible only while this item is actually downloading, so
                // switching tracks hides a bar left over from another item.
                if (getCacheState(item.uri) != CacheState.DOWNLOADING) { hideDownloadProgress(); }

                // The duration goes through formatSeconds and is multiplied by 1000 for the bar,
                // so 90 becomes a maximum of 90000. A duration of 0 leaves the previous total text
                // and maximum in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) { seekBar.setMax(item.duration * 1000); }
                }

                updateSeekFromCache(item.uri);
                updateGotoMenuItem();
                updateMenuItems();
                syncWithService();

                getActivityTitleForAnalytics();
                StringBuilder categoryName = new StringBuilder("Podcast (").append(ResourceLookup.getName(this, this.podcastId)).append(")");
            }
        }
    }

    /**
     * True when the service holds this playlist and its current index is trackIndex, whether audio
     * is running, paused or stopped; callers that need actual playback also check isPlaying.
     */
    private boolean isCurrentTrackPlaying() {

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Compares only the playlist's own current index with trackIndex and does not consult the
     * service.
     */
    private boolean isCurrentTrack() {

        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the bound service holds this same playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {

        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void refreshCacheState(String url) {

        if (audioCacheService != null) { showStatus(audioCacheService.getStatus(url)); }
    }

    /**
     * Refuses a new download while the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. Any
     * other state, such as NONE, CANCELLED or ERROR, allows one. With the cache service unbound,
     * the result is always false.
     */
    private boolean canDownload(String url) {

        if (audioCacheService == null) { return false; }
        CacheState cacheState = audioCacheService.getStatus(url);
        return (cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING);
    }

    private boolean isQueuedOrDownloading(String url) {

        if (audioCacheService == null) { return false; }
        CacheState cacheState = audioCacheService.getStatus(url);
        return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
    }

    private boolean isDownloading(String url) {

        if (audioCacheService == null) { return false; }
        return (audioCacheService.getStatus(url) == CacheState.DOWNLOADING);
    }

    /**
     * A null or empty URI never matches, so blank broadcast extras are ignored even when no track
     * is loaded and the current URI is empty.
     */
    private boolean isCurrentItem(String url) {

        return (url != null && url.length() > 0 && url.equals(getCurrentAudioUri()));
    }

    /**
     * Returns an empty string when there is no playlist or trackIndex does not select an item.
     */
    private String getCurrentAudioUri() {

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) { return item.uri; }
        }
        return "";
    }

    private CacheState getCacheState(String uri) {

        if (audioCacheService != null) { return audioCacheService.getStatus(uri); }
        return CacheState.NONE;
    }

    /**
     * Prefers the cache's state whenever it is known. A cached DOWNLOADED shown during playback
     * stays DOWNLOADED, while NONE, or an unbound cache, falls back to the playback state that was
     * passed in.
     */
    private CacheState resolveCacheState(String url, CacheState playbackState) {

        CacheState cacheState = (audioCacheService != null) ? audioCacheService.getStatus(url) : CacheState.NONE;
        CacheState logState = (cacheState != CacheState.NONE) ? cacheState : playbackState;
        return logState;
    }

    /**
     * Halts the blink timer and forces the time text visible, so it cannot be left hidden halfway
     * through a blink. It does nothing until currentTimeText has been looked up.
     */
    private void startBlink() {

        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blink timer, which toggles the current-time text on each tick.
     */
    private void stopBlink() {

        if (blinker != null) { blinker.start(); }
    }

    /**
     * The runnable alternates the time text between visible and invisible using statusBlinkOn. It
     * waits until the view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * The intent is started as well as bound, so the service keeps playing after onStop unbinds.
     * When the service is already bound, no connection callback will run, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(Intent intent) {

        startService(intent);

        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }

    /**
     * Chooses how to play the shown track. Local files, assets and live streams play directly. A
     * remote item plays its downloaded copy if there is one, streams in STREAM mode, and in any
     * other mode is queued for download with autoplay. Every play path first stores the seek bar
     * position in the cache and sends it as SEEK_TO.
     */
    private void playCurrentTrack(PlayerType playerType) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // When the service is already bound, it gets this playlist before the PLAY intent
                // that carries the index into it; otherwise onServiceConnected may hand the
                // playlist over once startAudioService binds.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {

                // Local files, live streams and bundled assets are always played directly and never
                // go through the cache service.
                if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
                    Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    int progress = getSeekProgress();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", progress);
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(audioItem.uri, progress);
                    }

                    showStatus(CacheState.PLAYING);

                    startAudioService(playIntent);
                }
                else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        // A downloaded copy normally shows PLAYING. It shows STREAMING only when
                        // the service is already on this item and still streaming it.
                        if (audioCacheService.isDownloaded(audioItem.uri)) {
                            Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            playIntent.putExtra("com.callara.extra.SEEK_TO", progress);
                            audioCacheService.setLevel(audioItem.uri, progress);

                            // Reads the service's current item uri directly, so the service must
                            // already hold a current item here.
                            boolean isSameTrack = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri));
                            boolean isStreaming = (audioService != null && audioService.isStreaming());
                            showStatus((isSameTrack && isStreaming) ? CacheState.STREAMING : CacheState.PLAYING);

                            startAudioService(playIntent);
                        }
                        else if (playerType == PlayerType.STREAM) {
                            Intent playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            int progress = getSeekProgress();
                            playIntent.putExtra("com.callara.extra.SEEK_TO", progress);
                            audioCacheService.setLevel(audioItem.uri, progress);

                            boolean isSameTrack = (audioService != null && isCurrentItem(audioService.getCurrentItem().uri));
                            boolean isPlaying = (audioService != null && audioService.isPlayingCachedFile());
                            showStatus((isSameTrack && isPlaying) ? CacheState.PLAYING : CacheState.STREAMING);

                            startAudioService(playIntent);
                        }
                        else {
                            if (canDownload(audioItem.uri)) {
                                String fileUrl = audioItem.uri;
                                if (fileUrl != null && fileUrl.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setLevel(audioItem.uri, getSeekProgress());
                                        if (!audioCacheService.download(fileUrl, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without the cache service a remote item cannot be checked, so the user
                        // only gets a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the service is on this track. The cache entry is marked PAUSED before the
     * PAUSE intent is sent; the intent goes through startService, so no binding is needed.
     */
    private void pausePlayback() {

        boolean isPlaying = (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
        if (isPlaying) {
            if (audioCacheService != null) { audioCacheService.setStatus(getCurrentAudioUri(), CacheState.PAUSED); }
            startService(new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Each tick copies the live position into the bar when the service is on this track, then
     * posts itself again 1000 ms later only while audio is playing. Pausing, stopping, unbinding
     * or the bar going null in onStop ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isSameTrack = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex);
                if (isSameTrack) {
                    int seekProgress = audioService.getCurrentPosition();
                    if (seekProgress > 0) {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime(TimeFormatter.formatTime(seekProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
            }
        }
    };

    final class PlayClickListener implements View.OnClickListener {

        /**
         * Uses the play mode read from preferences in onStart, not a fixed mode.
         */
        public void onClick(View v) {

            playCurrentTrack(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        public void onClick(View v) {

            pausePlayback();
        }
    }

    /**
     * The binder hands over the service through serviceReference. If that reference is empty, the
     * method returns without setting audioServiceBound, and the screen behaves as if the service
     * were unbound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {

            audioService = (AudioService) ((ServiceBinder) obj).serviceReference.get();
            if (audioService == null) { return; }

            audioServiceBound = true;
            setupSeekBar();

            // With a playlist already loaded, an empty service is given this playlist, and a
            // service holding the same playlist has its instance adopted, so the two share one
            // current index.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // only take over the service when it is not busy with another playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu();

                // After any handover, a service paused on the shown item starts the blink timer so
                // that the paused position flashes.
                boolean isSameTrack = (audioService != null && playlist.getCurrentIndex() == trackIndex);
                if (isSameTrack && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            }
            else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String classname = Podcast38349_Episode.this.getClass().getName();
                    if (classname.equals(servicePlaylist.activityClassName) || classname.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            audioServiceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {

            // cacheServiceBound is set even when the reference comes back null, so onStart will
            // not bind again until onStop resets it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The general cache file is selected first, and then the podcast's own cache file
                // is preloaded. Its LOADED broadcast later refreshes the menus.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38349_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshCacheState(audioItem.uri);
                        // The cached position is applied only when the audio service is not on
                        // this track; otherwise the live position set by setupSeekBar is kept.
                        boolean syncSeekBar = (audioService == null || ((!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex)));
                        if (syncSeekBar) { updateSeekFromCache(audioItem.uri); }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Applies audio service broadcasts to the screen. A state change counts for this screen only
     * when the player type is 2, the broadcast item matches the playlist's current item and that
     * current index is trackIndex. Any other state change shows this track as idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                int playerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");

                boolean isSameTrack = (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem()));

                if (isSameTrack) {
                    // The STATE extra must name a PlaybackState constant, because valueOf rejects
                    // any other string.
                    String playbackState = intent.getStringExtra("com.callara.extra.STATE");
                    CacheState resolvedState;

                    updatePlayPauseButtons((AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing));

                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlink();
                        resolvedState = resolveCacheState(getCurrentAudioUri(), CacheState.PLAYING);
                    }
                    else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        resolvedState = CacheState.PAUSED;
                    }
                    else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        resolvedState = resolveCacheState(getCurrentAudioUri(), CacheState.STOPPED);
                    }
                    else if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                        // Preparing returns early so that showStatus below does not replace the
                        // buffering text.
                        return;
                    }
                    else {
                        // States other than the four handled above leave the screen unchanged.
                        return;
                    }
                    showStatus(resolvedState);

                    // Only a change to Playing can change which track is current, so only then is
                    // the jump option rechecked.
                    if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentItem(fileName)) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatTime(seekPosition));
                    }
                    if (audioCacheService != null) { audioCacheService.setLevel(fileName, seekPosition); }
                }
            }
            else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing index gives -1; unless trackIndex is also -1, loadTrack then finds no
                // item and leaves the screen as it is.
                int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // A track change to the index already shown, or in another playlist, does not
                // reload the screen.
                if (index != trackIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            }
            else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound, so a broadcast left over after unbinding does
                // not touch the status.
                if (audioService != null) { showStatus(CacheState.ERROR); }
            }
        }
    }

    /**
     * Shows downloader progress, cancellation and errors for the shown track only; each branch
     * compares FROM_URI with the current URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    long written = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows written and total sizes and the bar
                    // fills up, hiding itself once value reaches maximum. A total of 0, meaning an
                    // unknown length, shows only the bytes so far and leaves the bar untouched.
                    if (total > 0) {
                        showStatusText(TimeFormatter.formatProgress(context, written, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both counts go through the same toProgressValue conversion before they
                        // reach the int-based ProgressBar.
                        int value = TimeFormatter.toProgressValue(written);
                        int maximum = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maximum);
                            downloadProgress.setProgress(value);
                            downloadProgress.setVisibility((value < maximum) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        showStatusText(TimeFormatter.formatBytes(context, written, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // A non-empty server message is shown inside the error_message format;
                    // otherwise the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts about loading, downloading, deletion and status. Each
     * branch except LOADED acts only on the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                // Only the two cache files that this screen selects in onStart and in the cache
                // connection trigger a menu refresh.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38349_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    // A finished download, or a file that was already cached, hides the progress
                    // bar, updates the menus and records the DOWNLOADED status.
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheState.DOWNLOADED);
                    if (from != null && audioCacheService != null && playlist != null) {
                        // A position of -1 means the audio service is not on this track. The state
                        // is then saved without overwriting the stored position.
                        int progress = isCurrentTrackPlaying() ? audioService.getCurrentPosition() : -1;
                        if (progress != -1) {
                            audioCacheService.setLevelWithStatus(from, progress, CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(from, CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    // The deleted notice stays for 4500 ms. The runnable then restores the status
                    // from the service's playing or paused state, or else from the cache, and
                    // refreshes the menus.
                    showStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    }
                                    else {
                                        if (audioCacheService != null) {
                                            showStatus(audioCacheService.getStatus(getCurrentAudioUri()));
                                        }
                                    }
                                }
                                else {
                                    if (audioCacheService != null) {
                                        showStatus(audioCacheService.getStatus(getCurrentAudioUri()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38349_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (from != null && from.length() > 0 && from.equals(getCurrentAudioUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentAudioUri())) {
                    String status = intent.getStringExtra("com.callara.extra.STATUS");
                    if (status != null) {
                        // The STATUS extra must be a CacheState constant name for valueOf; a
                        // missing extra is ignored.
                        CacheState cacheState = CacheState.valueOf(status);
                        showStatus(cacheState);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Skips an ID that is already present, so building the context menu more than once never lists
     * an entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {

        if (menu.findItem(itemId) == null) { menu.add(Menu.NONE, itemId, Menu.NONE, titleRes); }
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper, with the "material" argument, whether the parent
        // screen can be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38349_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {

        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the four entries whose visibility changes later. Share is shown as an
     * action with its own icon when shareEnabled is set and removed otherwise, and the menu is
     * then handed to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38349_activity_title);

        // The music_controls stub is filled with episode_controls. NO_ID lets the inflated root
        // keep its own layout ID, and if inflation returns null the stub is hidden.
        ViewStub inflatedLayout = (ViewStub) findViewById(R.id.music_controls);
        if (inflatedLayout != null) {
            inflatedLayout.setLayoutResource(R.layout.episode_controls);
            inflatedLayout.setInflatedId(View.NO_ID);
            if (inflatedLayout.inflate() == null) {
                inflatedLayout.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and their container also open the context menu on long press,
        // through registerForContextMenu.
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

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38349");
        }
        // Reads back the index that onSaveInstanceState stored under "Track", but loads it here
        // only when a playlist is already present.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                int index = launchIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38349_PlaylistManager.getLoadedPlaylist();
                loadTrack(index);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Tints the controls from the theme right away; onToolbarSwatchReady may later replace the
        // tint with the swatch's text color.
        applyColor(-1);
    }

    /**
     * Restores the playlist and the shown track, either the saved index or the launch intent's
     * TRACK_INDEX, and reads the play mode. It then binds both services and registers the three
     * receivers. The final setupSeekBar does nothing while audioService is null;
     * onServiceConnected calls it again once the binding completes.
     */
    @Override
    public void onStart() {

        super.onStart();

        if (playlist == null) {
            playlist = Podcast38349_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int trackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is only bound here with the START action; playback begins later
            // through a PLAY intent sent with startService.
            Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so queued downloads can continue
            // after this screen unbinds; BIND_IMPORTANT asks for the service to be treated as
            // important to this client.
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if (cacheServiceBound && audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38349_cache.dat");
            }
        }
        // Each receiver is created and registered only when none exists; onStop unregisters it and
        // nulls it, so every start registers it exactly once. LocalBroadcastManager delivers only
        // broadcasts sent inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callara.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) { broadcastManager.registerReceiver(audioServiceReceiver, intentFilter); }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) { broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter); }
        }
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
            if (audioCacheServiceReceiver != null) { broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter); }
        }
        setupSeekBar();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();

        // The cache is saved before the service reference is dropped below.
        AudioCacheService.saveCache(this, audioCacheService);

        // The binding is released even while it is only requested, so a pending connection does
        // not deliver a service to a stopped activity.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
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

        // Clearing the cached views forces fresh lookups after a restart, and the null seekBar
        // ends any running progressUpdater chain.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {

        // Halts the blink timer before the views are torn down.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        // onCreate reads this value back when the activity is recreated.
        state.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reuses the running screen for a new episode. The playlist is swapped only when the manager
     * has one, and a missing TRACK_INDEX keeps the current track.
     */
    @Override
    public void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast38349_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) { playlist = loadedPlaylist; }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) { loadTrack(index); }
        }
    }

    /**
     * Built only when the cache service is bound and a playlist is loaded. A remote item without a
     * download gets download, cancel, stream, pause and stop entries; anything else gets play,
     * pause and stop. Rewind appears when the bar is past 0, and delete when a copy is downloaded.
     * The numeric IDs match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) { return; }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                // Requires both that the service is on this track and that it is actually playing.
                boolean isPlaying = (isCurrentTrackPlaying() && audioService.isPlaying());
                boolean needsDownload = (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentAudioUri()));
                if (needsDownload) {
                    if (downloadsEnabled) {
                        if (canDownload(getCurrentAudioUri())) {
                            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                            addMenuItem(menu, 12, R.string.audio_context_menu_download);
                        }
                    }
                    if (isQueuedOrDownloading(getCurrentAudioUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String uri = getCurrentAudioUri();
                    CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheState.NONE;
                    // Streaming is offered only in states where the item is not already streaming,
                    // downloading, downloaded, playing or paused.
                    boolean canStream = (cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED);
                    if (canStream) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isPlaying) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (audioService != null) {
                        boolean isPlayable = (!isPlaying || !audioService.isPlaying());
                        if (isPlayable) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlaying) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        boolean isPlaybackInProgress = (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()));
                        if (isPlaybackInProgress) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else {
                        // audioService is null on this branch, so isPlaying is false and the
                        // expression is true without calling the service.
                        boolean isPlayable = (!isPlaying || !audioService.isPlaying());
                        if (isPlayable) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isDownloaded(getCurrentAudioUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Recomputes visibility every time the menu is prepared. Jump-to-current is shown only when
     * the service holds this playlist and its current index is neither -1 nor the shown track. The
     * download, cancel and delete rules follow updateMenuItems, except that cancel also covers
     * queued items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylistActive && index != -1 && index != trackIndex);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentAudioUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean mount = (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(url));
            if (downloadItem != null) {
                downloadItem.setVisible(mount && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(mount && isQueuedOrDownloading(url));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentAudioUri()));
            }
        }
        else {
            if (downloadItem != null) { downloadItem.setVisible(false); }
            if (cancelDownloadItem != null) { cancelDownloadItem.setVisible(false); }
            if (deleteItem != null) { deleteItem.setVisible(false); }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(Podcast38349_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Without a bound cache service, the download request goes to the service as a
            // DOWNLOAD intent with AUTOPLAY off.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentAudioUri(), false);
                }
                else {
                    Intent download = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUri());
                    download.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentAudioUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentAudioUri());
                }
                else {
                    Intent delete = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUri());
                    startService(delete);
                }
                return true;
            // Rewinds the service, stores 0 as the level of the playlist's current item, and
            // resets the bar only if the shown track is the one the service is on.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent playback = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playback);
                }
                return true;
            case R.id.share:
                // The share text defaults to the window title. With an item it becomes the title,
                // then the details in parentheses, then the URI: title T, artist A, album B and no
                // date give "T (A, B) " followed by the URI.
                String trackTitle = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String itemTitle = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String pubDate = currentItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (pubDate != null && pubDate.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            String details = itemTitle + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = details + ")";
                        }
                        itemText = itemTitle + " " + currentItem.uri;
                    }
                    trackTitle = itemText;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, trackTitle));
                startActivity(shareIntent);
                break;
            // Jumps to the playlist's current track. A current index of -1 toasts
            // no_current_track, and a missing playlist toasts error_no_playlist.
            case R.id.goto_current_track:
                int replyTextId = R.string.no_current_track;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                        return true;
                    }
                }
                else {
                    replyTextId = R.string.error_no_playlist;
                }
                Toast.makeText(this, replyTextId, Toast.LENGTH_LONG).show();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Handles the numeric IDs added in onCreateContextMenu. Entries that end with break, rather
     * than return, fall through to the analytics title call at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // Each download-and-play request gets a fresh request code, so its
                        // PendingIntent is distinct from those of earlier requests.
                        int playRequestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast38349.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, playRequestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentAudioUri(), false, true, pendingIntent);
                        }
                        else {
                            Intent download = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUri());
                            download.putExtra("com.callara.extra.AUTOPLAY", true);
                            download.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(download);
                        }
                        break;
                    }
                }
                // With no playlist or no item at trackIndex, nothing is downloaded and the
                // selection is still reported as handled.
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentAudioUri(), false);
                }
                else {
                    Intent download = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUri());
                    download.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentAudioUri());
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentAudioUri());
                }
                else {
                    Intent delete = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUri());
                    startService(delete);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    Intent playback = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(playback);
                }
                return true;
            case 15:
                // Plays with the preferred mode, while the stream entry below forces STREAM for an
                // item that is not downloaded.
                playCurrentTrack(playbackMode);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 14:
                playCurrentTrack(PlayerType.STREAM);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }
}
