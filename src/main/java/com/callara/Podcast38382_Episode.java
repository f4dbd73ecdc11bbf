/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services. onStart binds an audio service and a download-cache service and
 * registers three local broadcast receivers; onStop releases all of them. Between those points any
 * service reference may be null, so each helper checks it first. loadTrack fills the views for
 * trackIndex. Playback state, seek position and cache status then come back through service
 * callbacks, broadcasts and a once-a-second progress poll. Menus and the status line are
 * recomputed from the cache state of the displayed item's uri.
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
 * The overrides near the end answer hooks of the AndromoActivity base. The fields hold views found
 * lazily, the two service references with their bind flags, and the receivers that live from
 * onStart to onStop.
 */
public class Podcast38382_Episode extends AndromoActivity {
    /**
     * -1 means not yet looked up. onCreate resolves it once by name, and loadTrack uses it to
     * build a hierarchy label.
     */
    int podcastId = -1;
    /**
     * Gates the download entries both in the context menu and in onPrepareOptionsMenu; when false,
     * download, cancel and delete options stay hidden there.
     */
    private static boolean downloadsEnabled;
    /**
     * Index into playlist of the episode on screen; -1 means none loaded. It is saved as "Track"
     * across recreation, and onStart prefers it over the intent extra.
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareEnabled = true;
    /**
     * Shared playlist, taken from Podcast38382_PlaylistManager or replaced by the audio service's
     * own instance when the two are the same playlist, so both sides then read one object.
     */
    private Playlist playlist;
    /**
     * Preferred play mode for the play button. onStart reloads it from the stored preference, and
     * in playEpisode STREAM versus any other value decides whether an undownloaded remote item
     * streams at once or is downloaded first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Posts the delayed status restore after a deletion. Because it is created with the activity,
     * its tasks run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * audioServiceBound is set only once the connection delivers a service; audioBindPending is
     * set as soon as bindService is called, so onStart does not bind again while a connection is
     * still in flight.
     */
    private boolean audioServiceBound;
    private boolean audioBindPending;
    private AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service: cacheBindPending marks a bind in flight and cacheBound a
     * completed connection.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    /**
     * Options-menu items captured in onCreateOptionsMenu; they are null until the menu is built,
     * so every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private android.widget.TextView currentTimeText;
    private android.widget.TextView totalTimeText;
    private android.widget.TextView statusText;
    /**
     * Phase of the blinking time label; the blink task shows or hides the label from it and then
     * flips it on each tick.
     */
    private boolean timeVisible;
    /**
     * Tint for the play and pause icons and the text labels of the player bar and header;
     * applyIconColor replaces it with the swatch text color or the toolbar theme's text color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Both listeners are created once; updatePlayButtons swaps one of them onto the buttons
     * container, so a tap on the container plays when idle and pauses when playing.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Finds the seek bar on first use and caches it in the field. onStop clears the field, so the
     * first access after a restart looks the view up again. Callers that test getSeekBar() and
     * then use seekBar directly rely on this assignment.
     */
    private android.widget.SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = (android.widget.SeekBar)findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Prefers the cache's own status for the path and falls back to the caller's state when the
     * cache reports NONE or is not bound. Example: while playing a file with no cache entry, the
     * fallback PLAYING is shown; if the cache says DOWNLOADING for that uri, DOWNLOADING is shown
     * instead.
     */
    private CacheState resolveCacheState(String path, CacheState fallbackState) {
        CacheState state = (audioCacheService != null) ? audioCacheService.getStatus(path) : CacheState.NONE;
        return (state != CacheState.NONE) ? state : fallbackState;
    }

    /**
     * Tapping play starts the displayed episode with the preferred player type, whatever that type
     * currently is.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Tapping pause only acts when the service is on this exact track; see pausePlayback.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Answers false to the base class's custom window color query; this activity colors its own
     * views in onToolbarSwatchReady instead.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The value 0xFFFFFFFF is treated as no usable text color: then the text color of the toolbar
     * theme is used when that attribute resolves, and otherwise iconColor keeps its previous
     * value. Any other value is used as is. Each view is looked up and skipped when absent, since
     * the controls come from an inflated stub.
     */
    private void applyIconColor(int textColor) {
        if(textColor == 0xFFFFFFFF) {
            int resolvedAttribute = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(resolvedAttribute != 0)
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedAttribute));
        } else
            iconColor = textColor;
        // SRC_IN paints the icon's opaque pixels with the color and leaves its transparent areas
        // transparent, so the icon shape is kept.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setTextColor(iconColor);
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if(statusView != null)
            statusView.setTextColor(iconColor);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(iconColor);
        TextView trackView = (TextView)findViewById(R.id.track_text);
        if(trackView != null)
            trackView.setTextColor(iconColor);
        TextView dateView = (TextView)findViewById(R.id.date_text);
        if(dateView != null)
            dateView.setTextColor(iconColor);
    }

    /**
     * Starts the audio service with the given command and binds to it once. Starting it as well
     * keeps it running after this activity unbinds in onStop. When already bound, only the
     * progress display is refreshed, because an existing connection will not call
     * onServiceConnected again.
     */
    private void startAndBind(Intent startIntent) {
        startService(startIntent);
        if(!audioServiceBound) {
            audioBindPending = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            refreshProgress();
    }

    /**
     * Adds an item only when its id is absent, so repeated builds of the same context menu never
     * list an action twice. Group and order are both 0.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResId) {
        if(contextMenu.findItem(itemId) == null)
            contextMenu.add(0, itemId, 0, titleResId);
    }

    /**
     * STOPPED and READY clear the status line; any other state shows its own label. The view is
     * cached here and the cache is cleared in onStop.
     */
    private void showCacheStatus(CacheState cacheState) {
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            if(cacheState != CacheState.STOPPED && cacheState != CacheState.READY)
                statusText.setText(cacheState.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * True when the item can still be queued, meaning any state other than QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING. Returns false while the cache service is unbound, which hides
     * download actions until it connects.
     */
    private boolean isDownloadable(String filePath) {
        if(audioCacheService == null)
            return false;
        CacheState cacheState = audioCacheService.getStatus(filePath);
        return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
    }

    /**
     * Uri of the item at trackIndex, or an empty string when there is no playlist or no item
     * there. The empty result never matches in isCurrentFile, which rejects empty uris.
     */
    private String getCurrentUri() {
        if(playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null)
                return currentItem.uri;
        }
        return "";
    }

    /**
     * Current seek bar progress in the bar's own units, or 0 when the view is missing; playEpisode
     * sends it as the start position and saves it to the cache.
     */
    private int getSeekPosition() {
		if(getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

    /**
     * Supplies the layout for this screen; onCreate later inflates the controls stub inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * True only for a non-empty uri equal to the uri at trackIndex; the receivers use it to ignore
     * broadcasts about other files.
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentUri()));
    }

    /**
     * True when the audio service holds a playlist equal to ours and is positioned on the
     * displayed index. Both parts are needed: the same index in another playlist is a different
     * episode.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Like isPlayingCurrentTrack without the index check: the service is working on this playlist,
     * whichever of its tracks.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the displayed one; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isDownloading(String filePath) {
        if(audioCacheService == null)
            return false;
        return (audioCacheService.getStatus(filePath) == CacheState.DOWNLOADING);
    }

    /**
     * Covers both QUEUED and DOWNLOADING, so a cancel option is available before the transfer
     * starts. Returns false while the cache is unbound.
     */
    private boolean isQueuedOrDownloading(String filePath) {
        if(audioCacheService == null)
            return false;
        CacheState cacheState = audioCacheService.getStatus(filePath);
        return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
    }

    /**
     * NONE stands for both an unbound cache and an unknown uri, so callers cannot tell those cases
     * apart.
     */
    private CacheState getCacheStatus(String filePath) {
        return (audioCacheService != null) ? audioCacheService.getStatus(filePath) : CacheState.NONE;
    }

    /**
     * Shows the item at index and makes it the displayed track. When getItem returns null nothing
     * changes, including trackIndex. After the text fields it refreshes cache status, saved
     * position, menu items and button state in that order, so syncPlaybackState can overwrite the
     * saved position with live playback values.
     */
    private void loadTrack(int index) {
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                trackIndex = index;
                String title = audioItem.title;
                String description = audioItem.description;
                String dateString = "";
                // A date that parses is shown relative to now at minute granularity, with
                // abbreviated units and month; a date that does not parse is shown as its raw
                // string.
                if(audioItem.date != null && audioItem.date.length() > 0) {
                    Date audioDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if(audioDate != null)
                        dateString = DateUtils.getRelativeTimeSpanString(audioDate.getTime(), currentDate.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        dateString = audioItem.date;
                }
                TextView titleTextView = (TextView)findViewById(R.id.title_text);
                if(titleTextView != null)
                    titleTextView.setText(title);
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                // x_of_y receives a 1-based position: trackIndex 2 in a 10-item playlist passes 3
                // and 10.
                if(trackIndex != -1 && playlist != null) {
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if(trackTextView != null)
                    trackTextView.setVisibility(View.GONE);
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                // An empty or missing date hides the date view instead of leaving a blank line.
                if(dateString != null && dateString.length() > 0) {
                    if(dateTextView != null) {
                        dateTextView.setText(dateString);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if(dateTextView != null)
                    dateTextView.setVisibility(View.GONE);
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if(descriptionTextView != null) {
                    // Only a null description gets the placeholder text; an empty string is shown
                    // as is.
                    String descriptionValue = (description == null) ? getString(R.string.no_description) : description;
                    descriptionTextView.setText(descriptionValue);
                }
                TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                // artistText starts empty here, so the branch below hides the artist heading,
                // divider and text.
                String artistText = "";
                if(artistText.length() > 0) {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if(artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if(artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                // The status comes from the cache only when it is bound; otherwise the line keeps
                // its previous text until the cache connection calls updateStatusFor again.
                updateStatusFor(audioItem.uri);
                // The download bar stays only while this item is downloading, so a bar left from a
                // previously shown track is hidden.
                if(getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
                    hideDownloadProgress();
                int duration = audioItem.duration;
                // Duration is in seconds here and the bar runs in thousandths: 90 gives a total
                // label from formatSeconds and a seek bar max of 90000. A zero or negative
                // duration leaves the previous max and total label in place.
                if(duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(duration));
                    if(getSeekBar() != null)
                        seekBar.setMax(duration * 1000);
                }
                restoreProgress(audioItem.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                String analyticsTitle = getActivityTitleForAnalytics();
                String hierarchy = "Podcast (" + ResourceLookup.getName(this, podcastId) + ")";
            }
        }
    }

    /**
     * Does nothing while the cache is unbound; the cache connection calls this again once it
     * connects.
     */
    private void updateStatusFor(String filePath) {
        if(audioCacheService != null) {
            CacheState cacheState = audioCacheService.getStatus(filePath);
            showCacheStatus(cacheState);
        }
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows the position saved in the cache for the path, or 0:00 when none is saved. While the
     * cache is unbound nothing happens at all, and the seek bar keeps whatever it held.
     */
    private void restoreProgress(String filePath) {
        if(audioCacheService != null) {
            int cachePosition = audioCacheService.getPosition(filePath);
            if(cachePosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachePosition);
                setCurrentTimeText(TimeFormatter.formatTime(cachePosition));
            } else if(getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * The jump-to-playing-track item is shown when the service works on this playlist and the
     * playlist's current index differs from the displayed one. The menu is invalidated only when
     * visibility actually flips, so loading a track does not rebuild it needlessly.
     */
    private void updateGotoTrackItem() {
        if(gotoCurrentTrackItem != null) {
            boolean itemVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if(itemVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    private void setStatusMessage(String message) {
        if(statusText == null)
            statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null)
            statusText.setText(message);
    }

    /**
     * Download and cancel apply only to streamable items not yet downloaded, delete only to
     * downloaded ones. Visibility is compared first so the menu is invalidated at most once per
     * call.
     */
    private void updateMenuItems() {
        // Set whenever any of the three items changes visibility, so the single invalidate at the
        // end covers all of them.
        boolean needsInvalidate = false;
        if(audioCacheService != null && playlist != null) {
            String filePath = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Streamable here means remote and not yet downloaded; download and cancel apply only
            // to such items.
            boolean isStreamable = (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(filePath));
            if(downloadItem != null) {
                boolean itemVisible = downloadItem.isVisible();
                boolean shouldBeVisible = (isStreamable && isDownloadable(filePath));
                if(itemVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean itemVisible = cancelDownloadItem.isVisible();
                // Cancel needs an active DOWNLOADING state for the uri; isDownloading returns
                // false while the cache is unbound.
                boolean shouldBeVisible = (isStreamable && isDownloading(filePath));
                if(itemVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
            if(deleteItem != null) {
                boolean itemVisible = deleteItem.isVisible();
                boolean shouldBeVisible = (currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(filePath));
                if(itemVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsInvalidate = true;
                }
            }
        } else {
            // Without the cache or a playlist no download state can be resolved, so all three
            // items are hidden.
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsInvalidate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsInvalidate = true;
            }
        }
        if(needsInvalidate)
            supportInvalidateOptionsMenu();
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    /**
     * Shows exactly one of play and pause and rebinds the container's click listener to match.
     * Example: playing true hides play, shows pause, and a tap on the container then pauses.
     */
    private void updatePlayButtons(boolean playing) {
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if(playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if(pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Brings buttons, blinking and status in line with the service. A service on another track or
     * playlist means this view is idle. For this track, Playing polls progress, Paused stops the
     * blink, Stopped resets and then restores the saved position, and Preparing shows buffering
     * for remote items not yet downloaded. Nothing happens while the service is unbound.
     */
    private void syncPlaybackState() {
        if(audioService != null && !isPlayingCurrentTrack()) {
            updatePlayButtons(false);
            stopTimeBlink();
        } else if(audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            PlaybackState playbackState = audioService.getPlaybackState();
            if(playbackState == PlaybackState.Playing) {
                refreshProgress();
                startTimeBlink();
                String currentUri = getCurrentUri();
                CacheState resolvedState = resolveCacheState(currentUri, CacheState.PLAYING);
                showCacheStatus(resolvedState);
            } else if(playbackState == PlaybackState.Paused) {
                stopTimeBlink();
                showCacheStatus(CacheState.PAUSED);
            } else if(playbackState == PlaybackState.Stopped) {
                // Reset comes first; restoreProgress then replaces the 0 with a saved position
                // when the cache is bound and has one.
                resetSeekBar();
                restoreProgress(getCurrentUri());
                startTimeBlink();
                String currentUri = getCurrentUri();
                CacheState resolvedState = resolveCacheState(currentUri, CacheState.STOPPED);
                showCacheStatus(resolvedState);
            } else if(playbackState == PlaybackState.Preparing) {
                startTimeBlink();
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null && currentItem.isRemote()) {
                        boolean isCached = (audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri));
                        // The buffering message is shown only for remote items whose uri the cache
                        // does not report as downloaded.
                        if(!isCached)
                            setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Re-finds the seek bar and, when the service is prepared on this exact track, shows its live
     * position and schedules progressUpdater one second later while playing. Otherwise it shows
     * the position saved in the cache, or 0. It also installs the seek listener and sets the
     * buttons, which is why it runs again after binding and in onStart.
     */
    private void refreshProgress() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {
            boolean isCurrentList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = (isCurrentList && audioService.currentTrackIndex == trackIndex);
            if(audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getCurrentPosition();
                if(currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalDuration = audioService.getDuration();
                // A zero or negative duration shows 0:00 instead of being formatted.
                setTotalTimeText((totalDuration > 0) ? TimeFormatter.formatTime(totalDuration) : "0:00");
                // The one-second polling loop starts only while playing; a paused track keeps a
                // fixed position.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if(audioCacheService != null && currentItem != null) {
                    int cachePosition = audioCacheService.getPosition(currentItem.uri);
                    if(cachePosition > 0) {
                        seekBar.setProgress(cachePosition);
                        setCurrentTimeText(TimeFormatter.formatTime(cachePosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else
                    seekBar.setProgress(0);
            }
            // The listener is replaced on every refresh, so only one is ever attached to the bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser excludes setProgress calls from polling and broadcasts. User drags
                    // seek the service only when it plays this track; the position is saved to the
                    // cache either way, so restoreProgress shows it when the track is loaded
                    // again.
                    if(fromUser && audioService != null) {
                        boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isSameTrack = (isCurrentPlaylist && audioService.currentTrackIndex == trackIndex);
                        if(isSameTrack)
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                        if(audioCacheService != null) {
                            String path = getCurrentUri();
                            audioCacheService.setLevel(path, progress);
                        }
                    }
                }
            });
            // Pause appears only when the service is playing this very track.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Zeroes the seek bar and the time label without touching the position saved in the cache.
     */
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Needs both the timer and the time label field; the field is set only by setCurrentTimeText,
     * so no blinking starts before the label has been written once.
     */
    private void startTimeBlink() {
        if(blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the label visible whatever phase the blink was in, so a paused or idle track shows a
     * steady time.
     */
    private void stopTimeBlink() {
        if(blinkTimer != null)
            blinkTimer.stop();
        if(currentTimeText != null)
            currentTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * On connect the activity takes over the service's playlist object when it is the same
     * playlist. A different playlist is replaced only when it is not preparing, playing or paused,
     * so an episode running elsewhere keeps going. With no playlist yet, the activity instead
     * adopts the service's playlist when it was recorded for this activity class, and loads its
     * current track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            // A binder whose reference has been cleared yields null; the connection is then
            // ignored and audioServiceBound stays false.
            if(audioService == null)
                return;
            audioServiceBound = true;
            // Progress is refreshed before the playlists are reconciled, so it compares against
            // the activity's playlist as it was before any swap.
            refreshProgress();
            if(playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(currentPlaylist))
                        playlist = currentPlaylist;
                    else if(currentPlaylist.playbackState != PlaybackState.Preparing && currentPlaylist.playbackState != PlaybackState.Playing && currentPlaylist.playbackState != PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Menu visibility depends on audioService, which has only just become available.
                supportInvalidateOptionsMenu();
                if(audioService != null) {
                    boolean isCurrentTrack = (playlist.getCurrentIndex() == trackIndex);
                    // When the service has this same track paused, the time label stops blinking
                    // and stays visible.
                    if(isCurrentTrack && audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        boolean isCurrentFile = (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()));
                        if(isCurrentFile)
                            stopTimeBlink();
                    }
                }
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Adoption needs player type 2 and a playlist whose stored class name equals this
                // class or whose stored fragment appears in this class's name.
                if(currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = getClass().getName();
                    boolean isCurrent = (className.equals(currentPlaylist.activityClassName) || className.contains(currentPlaylist.classNameFragment));
                    if(isCurrent) {
                        playlist = currentPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the connection is lost; dropping the flag and reference sends every helper
        // down its unbound branch until the next onStart binds again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect the cache is pointed at its working file and the podcast's file is preloaded,
     * then the displayed item's status, saved position and menu items are shown. The saved
     * position is skipped when the audio service already plays this track, so the live position is
     * not overwritten.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder serviceBinder = (ServiceBinder)service;
                audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
                // cacheBound is set even when the reference is null, so onStop still unbinds this
                // connection.
                cacheBound = true;
                if(audioCacheService != null) {
                    // The same two file names are matched by the LOADED branch of
                    // AudioCacheServiceReceiver and repeated in onStart, so a change here must be
                    // made in all three places.
                    audioCacheService.setCurrentFile("audio_cache.dat");
                    audioCacheService.preloadFile("Podcast38382_cache.dat");
                    if(playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if(currentItem != null) {
                            updateStatusFor(currentItem.uri);
                            boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                            if(!isCurrentTrack)
                                restoreProgress(currentItem.uri);
                        }
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                audioCacheService = null;
            }
    };

    /**
     * Inflates the controls stub, wires the buttons and their context menus, resolves podcastId
     * and restores trackIndex. The playlist is normally first set in onStart, which then loads the
     * track from the index kept here or from the TRACK_INDEX extra.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38382_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id of the inflated layout's root instead of replacing it with one
            // set on the stub.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            // Hides the stub if inflation yields no view.
            if(inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            registerForContextMenu(buttonsView);
        // Looked up by its fully qualified name, once per instance.
        if(podcastId == -1)
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38382");
        if(savedInstanceState != null) {
            // Restores the displayed index saved in onSaveInstanceState; onStart loads it once a
            // playlist is set.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int restoredIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38382_PlaylistManager.getCurrentPlaylist();
                loadTrack(restoredIndex);
            }
        }
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Uses the theme-derived tint until onToolbarSwatchReady supplies a color.
        applyIconColor(0xFFFFFFFF);
    }

    /**
     * Captures the jump and download items so later updates can change them without searching the
     * menu; their visibility is set in onPrepareOptionsMenu and updateMenuItems.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if(shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if(audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Remote items not yet downloaded get download, cancel, stream, pause and stop; other
            // items get play, pause and stop instead.
            if(currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentUri())) {
                if(downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if(isQueuedOrDownloading(getCurrentUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                String filePath = getCurrentUri();
                boolean canStream = false;
                if(audioCacheService != null) {
                    CacheState cacheStatusash = audioCacheService.getStatus(filePath);
                    // Stream is offered only when the uri is not already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = (cacheStatusash != CacheState.STREAMING && cacheStatusash != CacheState.DOWNLOADING && cacheStatusash != CacheState.DOWNLOADED && cacheStatusash != CacheState.PLAYING && cacheStatusash != CacheState.PAUSED);
                }
                if(canStream)
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                if(isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            } else if(audioService == null) {
                // With no service, isPlayingCurrentTrack is false, so the right-hand side is never
                // evaluated and play is always added.
                boolean testingMethod = (!isPlayingCurrentTrack() || !audioService.isPlaying());
                if(testingMethod)
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                boolean testingMethod = (!isPlayingCurrentTrack() || !audioService.isPlaying());
                if(testingMethod)
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if(isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            // Rewind needs a non-zero position on the seek bar last found.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            // Delete appears for any downloaded uri, local or remote.
            if(audioCacheService.isDownloaded(getCurrentUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
		    case 11: {
		        if(playlist != null) {
		            AudioItem currentItem = playlist.getItem(trackIndex);
		            if(currentItem != null) {
		                // A fresh request code keeps this PendingIntent from being matched with
		                // one made earlier for another episode.
		                int requestCode = IdGenerator.nextId();
		                String titleString = currentItem.title;
		                PendingIntent pendingIntent = Podcast38382.buildPendingIntent(this, playlist, trackIndex, titleString, requestCode);
		                if(audioCacheService != null)  {
		                    // Without a bound cache, the same request goes to the cache service as
		                    // a DOWNLOAD intent carrying the uri, autoplay and the pending intent.
		                    audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
		                }
		                else {
		                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
		                    intent.putExtra("com.callara.extra.AUTOPLAY", true);
		                    intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", pendingIntent);
		                    startService(intent);
		                }
		                break;
		            }
		        }
		        return true;
		    }
		    case 12: {
		        if(audioCacheService != null)
		            audioCacheService.download(getCurrentUri(), false);
		        else {
		            intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
		            intent.putExtra("com.callara.extra.AUTOPLAY", false);
		            startService(intent);
		        }
		        return true;
		    }
		    case 13: {
		        if(audioCacheService != null)
		            audioCacheService.cancelDownload(getCurrentUri());
		        return true;
		    }
		    case 14: {
		        // Streams regardless of the preferred player type.
		        playEpisode(PlayerType.STREAM);
		        break;
		    }
		    case 15: {
		        playEpisode(playerType);
		        break;
		    }
		    case 16: {
		        if(isPlayingCurrentTrack())
		            pausePlayback();
		        return true;
		    }
		    case 17: {
		        // Stop is sent as a service command, and only when the service works on this
		        // playlist.
		        if(isPlaylistActive()) {
		            intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		            startService(intent);
		            return true;
		        }
		        return true;
		    }
		    case 18: {
		        if(isPlaylistActive()) {
		            // isPlaylistActive guarantees audioService is non-null here. It seeks to 0 and
		            // clears the saved position of the playlist's current item, which may differ
		            // from the displayed one.
		            audioService.seekTo(0);
		            if(audioCacheService != null && playlist != null) {
		                AudioItem playlistItem = playlist.getCurrentItem();
		                if(playlistItem != null)
		                    audioCacheService.setLevel(playlistItem.uri, 0);
		            }
		            // The seek bar is reset only when the displayed track is the one the service
		            // is on.
		            if(getSeekBar() != null && isPlayingCurrentTrack()) {
		                seekBar.setProgress(0);
		                setCurrentTimeText("0:00");
		                return true;
		            }
		            return true;
		        }
		        return true;
		    }
		    case 19: {
		        if(audioCacheService != null)
		            audioCacheService.deleteDownload(getCurrentUri());
		        else {
		            intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		            intent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
		            startService(intent);
		        }
		        return true;
		    }
			default:
				return super.onContextItemSelected(menuItem);
        }
        String analyticsTitle = getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stops the blink timer so it does not keep ticking after the views are gone.
     */
    @Override
    public void onDestroy() {
        if(blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Recomputed each time the menu is prepared. Jump is shown only when the service shares this
     * playlist and its current index is set and differs from the displayed one. Download actions
     * also need downloadsEnabled and a bound cache.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoCurrentTrackItem != null) {
            if(playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean shouldBeVisible = (isCurrentPlaylist && (currentIndex != -1 && currentIndex != trackIndex));
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
            } else
                gotoCurrentTrackItem.setVisible(false);
        }
        if(downloadsEnabled && audioCacheService != null && playlist != null) {
            String filePath = getCurrentUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamable = (currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(filePath));
            if(downloadItem != null)
                downloadItem.setVisible(isStreamable && isDownloadable(filePath));
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(filePath));
            if(deleteItem != null)
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(filePath));
        } else {
            if(downloadItem != null)
                downloadItem.setVisible(false);
            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if(deleteItem != null)
                deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Picks up the shared playlist, loads the track remembered in trackIndex or given by the
     * TRACK_INDEX extra, then binds both services and registers the receivers. Each bind is
     * guarded by its flags, so a second start without a stop does not bind again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(playlist == null)
            playlist = Podcast38382_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
            int targetTrack;
            if(trackIndex != -1)
                targetTrack = trackIndex;
            else {
                Intent intent = getIntent();
                if(intent == null)
                    targetTrack = -1;
                else
                    targetTrack = intent.getIntExtra("TRACK_INDEX", -1);
            }
            if(targetTrack != -1) {
                loadTrack(targetTrack);
            }
        }
        // Reread on every start, so a change made on the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        Intent audioServiceIntent;
        if(!audioServiceBound && !audioBindPending) {
            audioBindPending = true;
            // The audio service is only bound here; it is started when playback begins through
            // startAndBind.
            audioServiceIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        Intent cacheServiceIntent;
        if(!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            cacheServiceIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running when onStop
            // unbinds it.
            startService(cacheServiceIntent);
            // BIND_IMPORTANT asks the system to give the service the same priority as this client
            // while bound.
            bindService(cacheServiceIntent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if(cacheBound) {
            if(audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38382_cache.dat");
            }
        }
        // Each receiver is registered only when absent, and onStop unregisters and clears it, so
        // every start and stop pair registers it once.
        if(audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.callara.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.callara.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
        }
        if(fileDownloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderIntentFilter);
        }
        if(audioCacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheIntentFilter);
        }
        // Before the binding completes this finds the seek bar but does nothing more;
        // onServiceConnected calls it again with the service.
        refreshProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache before unbinding, then releases both services and all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The reference passed here may already be null when the cache never connected.
        AudioCacheService.saveCache(this, audioCacheService);
        // A pending bind is also undone, since bindService registers the connection before it
        // completes.
        if(audioServiceBound || audioBindPending) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        // Unbinds the cache only after its connection has completed.
        if(cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Runs when this activity is reused for another episode: the new intent replaces getIntent(),
     * the playlist is refreshed from the manager, and the new index is shown. A missing index
     * keeps the current track.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if(newIntent != null) {
            setIntent(newIntent);
            Playlist currentPlaylist = Podcast38382_PlaylistManager.getCurrentPlaylist();
            if(currentPlaylist != null)
                playlist = currentPlaylist;
            int restoredIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if(restoredIndex != -1) {
                loadTrack(restoredIndex);
            }
        }
    }

    /**
     * Preferences and share break to the shared startActivity at the end; every other case returns
     * directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch(menuItem.getItemId()) {
            case R.id.cancel_download: {
                if(audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentUri());
                return true;
            }
            case R.id.delete: {
                if(audioCacheService != null)
                    audioCacheService.deleteDownload(getCurrentUri());
                else {
                    Intent deleteIntent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.download: {
                if(audioCacheService != null)
                    audioCacheService.download(getCurrentUri(), false);
                else {
                    Intent downloadIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.callara.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Loads the playlist's current index; a toast explains when there is no playlist or no
            // current track.
            case R.id.goto_current_track: {
                int messageResId;
                if(playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if(currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    }
                    messageResId = R.string.no_current_track;
                } else
                    messageResId = R.string.error_no_playlist;
                Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            case R.id.rewind: {
                if(isPlaylistActive()) {
                    // Same steps as the context-menu rewind: seek to 0, clear the saved position,
                    // and reset the bar only for the track being played.
                    audioService.seekTo(0);
                    if(audioCacheService != null && playlist != null) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if(playlistItem != null)
                            audioCacheService.setLevel(playlistItem.uri, 0);
                    }
                    if(getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds title (details) uri, where details joins artist, album and formatted date
                // with commas in that order, skipping empty parts. Example: artist A and an
                // unparseable date give T (A) uri; a date alone gives T (date) uri. Without a
                // playlist the subject stays the activity title.
                String shareText = "";
                String subject = getTitle().toString();
                if(playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if(currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String dateString = currentItem.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateString != null && dateString.length() > 0);
                        if(hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if(hasArtist) {
                                details = details + artist;
                                if(hasAlbum)
                                    details = details + ", " + album;
                                if(hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if(date != null)
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(hasAlbum) {
                                details = details + album;
                                if(hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if(date != null)
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if(hasDate) {
                                Date date = DateParser.parse(dateString);
                                if(date != null)
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + currentItem.uri;
                    }
                    // With a playlist but no item at trackIndex, the subject becomes the empty
                    // shareText.
                    subject = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Only EXTRA_TEXT is set; the listening_to string wraps the subject.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                break;
            }
            // Stop is ignored unless the service works on this playlist.
            case R.id.stop: {
                if(isPlaylistActive())
                    startService(new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Stores the displayed index under "Track"; onCreate reads it back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", trackIndex);
    }    

    /**
     * Hands our playlist to the service, then chooses by item kind. Local files and assets, and
     * remote items already downloaded, play from the seek bar position. Remote items not
     * downloaded stream when the type is STREAM and are otherwise queued for download with
     * playback. The start position is saved to the cache in each case. An invalid index does
     * nothing.
     */
    private void playEpisode(PlayerType playerType) {
        Intent playIntent;
        int seekPosition;
        String filePath;
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist is handed over before the PLAY command, which carries only an index
            // into it.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if(currentItem != null) {
                if(currentItem.isLocalFile() || currentItem.isAsset()) {
                    playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    seekPosition = getSeekPosition();
                    playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                    if(audioCacheService != null)
                        audioCacheService.setLevel(currentItem.uri, seekPosition);
                    showCacheStatus(CacheState.PLAYING);
                    startAndBind(playIntent);
                } else if(currentItem.isRemote()) {
                    if(audioCacheService != null) {
                        boolean isDownloaded = audioCacheService.isDownloaded(currentItem.uri);
                        if(isDownloaded) {
                            playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            audioCacheService.setLevel(currentItem.uri, seekPosition);
                            // The status shows STREAMING when the service is already streaming
                            // this file, PLAYING otherwise.
                            boolean isCurrentStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
                            CacheState newState = isCurrentStreaming ? CacheState.STREAMING : CacheState.PLAYING;
                            showCacheStatus(newState);
                            startAndBind(playIntent);
                        } else if(playerType == PlayerType.STREAM) {
                            playIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            playIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            audioCacheService.setLevel(currentItem.uri, seekPosition);
                            // Mirror of the case above: PLAYING when the service already plays the
                            // cached copy of this file, STREAMING otherwise.
                            boolean isCurrentLocal = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile());
                            CacheState newState = isCurrentLocal ? CacheState.PLAYING : CacheState.STREAMING;
                            showCacheStatus(newState);
                            startAndBind(playIntent);
                        } else {
                            // Download-then-play is skipped without a message when the item is
                            // already queued, downloading, downloaded or playing.
                            boolean isDownloadable = isDownloadable(currentItem.uri);
                            if(isDownloadable) {
                                String currentFilePath = currentItem.uri;
                                if(currentFilePath != null && currentFilePath.length() > 0) {
                                    boolean isExternalValid = StorageUtils.isExternalStorageAvailable();
                                    if(isExternalValid) {
                                        seekPosition = getSeekPosition();
                                        audioCacheService.setLevel(currentItem.uri, seekPosition);
                                        // Passes true where the plain download actions pass false,
                                        // matching the AUTOPLAY extra those actions send when the
                                        // cache is unbound.
                                        boolean success = audioCacheService.download(currentFilePath, true);
                                        if(!success)
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    } else
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only when the service is on this exact track: it marks the cache entry PAUSED, then
     * sends the PAUSE command.
     */
    private void pausePlayback() {
        boolean isCurrentSelectedPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        if(isCurrentSelectedPlaylist) {
            if(audioCacheService != null) {
                String currentPath = getCurrentUri();
                audioCacheService.setStatus(currentPath, CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * State changes apply only when the player type is 2, the broadcast item is the playlist's
     * current item, and that item is the displayed track; any other state change shows this screen
     * as idle. Position, track and error broadcasts have their own checks below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.callara.extra.STATE");
                int intentPlayerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem intentCurrentItem = (AudioItem)intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                boolean validIntent = (intentPlayerType == 2 && playlist != null && intentCurrentItem != null && playlist.getCurrentIndex() == trackIndex && intentCurrentItem.isSameAs(playlist.getCurrentItem()));
                if(validIntent) {
                    // STATE must hold an exact PlaybackState name; valueOf throws for anything
                    // else.
                    updatePlayButtons(PlaybackState.valueOf(stateString) == PlaybackState.Playing);
                    PlaybackState broadcastState = PlaybackState.valueOf(stateString);
                    if(broadcastState == PlaybackState.Playing) {
                        refreshProgress();
                        startTimeBlink();
                        String currentUri = getCurrentUri();
                        CacheState resolvedState = resolveCacheState(currentUri, CacheState.PLAYING);
                        showCacheStatus(resolvedState);
                    } else if(broadcastState == PlaybackState.Paused) {
                        stopTimeBlink();
                        showCacheStatus(CacheState.PAUSED);
                    } else if(broadcastState == PlaybackState.Stopped) {
                        resetSeekBar();
                        startTimeBlink();
                        String currentUri = getCurrentUri();
                        CacheState resolvedState = resolveCacheState(currentUri, CacheState.STOPPED);
                        showCacheStatus(resolvedState);
                    } else if(broadcastState == PlaybackState.Preparing) {
                        startTimeBlink();
                        if(playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if(currentItem != null && currentItem.isRemote()) {
                                boolean isCached = (audioCacheService != null && audioCacheService.isDownloaded(currentItem.uri));
                                if(!isCached)
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The jump item is refreshed only when the new state is Playing.
                    boolean isPlaying = (PlaybackState.valueOf(stateString) == PlaybackState.Playing);
                    if(isPlaying)
                        updateGotoTrackItem();
                } else {
                    // A state change for another track or playlist shows this track as idle at
                    // 0:00.
                    resetSeekBar();
                    updatePlayButtons(false);
                    startTimeBlink();
                }
            } else if("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("com.callara.extra.FILE");
                // Updates for other files are ignored; for this file the seek bar, label and saved
                // position all follow.
                boolean isCurrentFile = isCurrentFile(fileUri);
                if(isCurrentFile) {
                    int seekPosition = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if(audioCacheService != null)
                        audioCacheService.setLevel(fileUri, seekPosition);
                }
            } else if("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, but only while the service works on this
                // playlist.
                int intentTrackIndex = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                if(intentTrackIndex != trackIndex && isPlaylistActive())
                    loadTrack(intentTrackIndex);
            } else if("com.callara.broadcast.ERROR".equals(action) && audioService != null) {
                showCacheStatus(CacheState.ERROR);
            }
        }
    }

    /**
     * Reflects downloader progress, cancellation and errors, each only when the broadcast uri
     * equals the displayed one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                boolean isValidPath = (filePath != null && filePath.length() > 0);
                if(isValidPath && filePath.equals(getCurrentUri())) {
                    long downloaded = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total the status reads downloaded of total and the bar is
                    // shown; with an unknown total only the byte count appears.
                    boolean hasTotalSize = (total > 0L);
                    if(hasTotalSize) {
                        String progressFormat = context.getString(R.string.downloading_x_of_y_bytesize);
                        String statusText = TimeFormatter.formatProgress(context, downloaded, total, progressFormat);
                        setStatusMessage(statusText);
                        // The progress bar works in the units from toProgressValue. It hides once
                        // the progress reaches the total.
                        int progressValue = TimeFormatter.toProgressValue(downloaded);
                        int maxValue = TimeFormatter.toProgressValue(total);
                        if(downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if(downloadProgress != null) {
                            downloadProgress.setMax(maxValue);
                            downloadProgress.setProgress(progressValue);
                            downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressFormat = context.getString(R.string.downloading_x_bytesize);
                        String statusText = TimeFormatter.formatBytes(context, downloaded, progressFormat);
                        setStatusMessage(statusText);
                    }
                    // Menu items are refreshed on every progress tick, keeping cancel in step with
                    // the download.
                    updateMenuItems();
                }
            } else if("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                boolean isValidPath = (filePath != null && filePath.length() > 0);
                if(isValidPath && filePath.equals(getCurrentUri())) {
                    showCacheStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                boolean isValidPath = (filePath != null && filePath.length() > 0);
                if(isValidPath && filePath.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside error_message;
                    // otherwise the generic ERROR label is used.
                    boolean hasErrorMessage = (errorMessage != null && errorMessage.length() > 0);
                    if(hasErrorMessage) {
                        String errorText = context.getString(R.string.error_message, errorMessage);
                        setStatusMessage(errorText);
                    } else
                        showCacheStatus(CacheState.ERROR);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * DOWNLOADED and ALREADY_IN_CACHE share the final branch, and the remaining actions are tested
     * inside the negated middle branch. Every branch reacts only to the displayed uri, except
     * LOADED, which reacts to either of the two cache file names.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                boolean isCurrentCache = (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38382_cache.dat")));
                if(isCurrentCache)
                    updateMenuItems();
            } else if("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                String currentUri = getCurrentUri();
                boolean isValidPath = (filePath != null && filePath.length() > 0);
                boolean isCurrent = (isValidPath && filePath.equals(currentUri));
                if(isCurrent)
                    updateMenuItems();
            } else if(!"com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                    String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                    String currentUri = getCurrentUri();
                    boolean isValidPath = (filePath != null && filePath.length() > 0);
                    boolean isCurrent = (isValidPath && filePath.equals(currentUri));
                    // Shows the deleted notice, then after 4.5 seconds replaces it with the live
                    // playback or cache status and refreshes the menu.
                    if(isCurrent) {
                        String deletedText = context.getString(R.string.status_deleted);
                        setStatusMessage(deletedText);
                        if(handler != null) {
                            // The delayed task reads the fields when it runs, so it uses whichever
                            // services are bound 4500 ms later.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if(audioService.isPlaying())
                                            showCacheStatus(CacheState.PLAYING);
                                        else if(audioService.isPaused())
                                            showCacheStatus(CacheState.PAUSED);
                                        else if(audioCacheService != null)
                                            showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    } else if(audioCacheService != null)
                                        showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast38382_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                    String currentUri = getCurrentUri();
                    boolean isValidPath = (filePath != null && filePath.length() > 0);
                    boolean isCurrent = (isValidPath && filePath.equals(currentUri));
                    if(isCurrent) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                } else if("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                    String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                    String currentUri = getCurrentUri();
                    boolean isValidPath = (filePath != null && filePath.length() > 0);
                    boolean isCurrent = (isValidPath && filePath.equals(currentUri));
                    if(isCurrent) {
                        String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                        boolean hasErrorMessage = (errorMessage != null && errorMessage.length() > 0);
                        if(hasErrorMessage) {
                            String errorText = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(errorText);
                        } else
                            showCacheStatus(CacheState.ERROR);
                        updateMenuItems();
                    }
                } else if("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String filePath = intent.getStringExtra("com.callara.extra.FILE");
                    String currentUri = getCurrentUri();
                    boolean isValidPath = (filePath != null && filePath.length() > 0);
                    boolean isCurrent = (isValidPath && filePath.equals(currentUri));
                    if(isCurrent) {
                        String statusString = intent.getStringExtra("com.callara.extra.STATUS");
                        if(statusString != null) {
                            // STATUS must be an exact CacheState name; valueOf throws for anything
                            // else.
                            CacheState newState = CacheState.valueOf(statusString);
                            showCacheStatus(newState);
                            updateMenuItems();
                        }
                    }
                }
            } else {
                String filePath = intent.getStringExtra("com.callara.extra.FROM_URI");
                String currentUri = getCurrentUri();
                boolean isValidPath = (filePath != null && filePath.length() > 0);
                boolean isCurrent = (isValidPath && filePath.equals(currentUri));
                // Completion hides progress, refreshes the menu and shows DOWNLOADED even when the
                // cache is unbound.
                if(isCurrent) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheState.DOWNLOADED);
                    if(audioCacheService != null && playlist != null) {
                        // Keeps the live position together with the downloaded status when the
                        // service is playing or paused on this track. Otherwise only the status
                        // changes and the saved position is kept.
                        int seekPosition = -1;
                        // isPlayingCurrentTrack guarantees audioService is non-null before it is
                        // dereferenced.
                        if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                            seekPosition = audioService.getCurrentPosition();
                        if(seekPosition != -1)
                            audioCacheService.setLevelWithStatus(filePath, seekPosition, CacheState.DOWNLOADED);
                        else
                            audioCacheService.setStatus(filePath, CacheState.DOWNLOADED);
                    }
                }
            }
        }
    }

    /**
     * Type label reported through the analytics hooks of the base class.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }    

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    /**
     * Uses the swatch's container color as the background of the controls bar and header unless it
     * equals 0xFFFFFFFF, then tints from the swatch text color; a text color of 0xFFFFFFFF makes
     * applyIconColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int containerColor, int textColor) {
        if(containerColor != 0xFFFFFFFF) {
            toolbarColor = containerColor;
            LinearLayout playerControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(playerControlsLayout != null)
                playerControlsLayout.setBackgroundColor(toolbarColor);
            LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);
            if(episodeHeaderLayout != null)
                episodeHeaderLayout.setBackgroundColor(toolbarColor);
        }
        applyIconColor(textColor);
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38382_activity_title);
    }

    // Toggles the current time label on each tick so it blinks
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A missing time label skips the toggle, so timeVisible flips only while the label
            // exists.
            if(Podcast38382_Episode.this.currentTimeText != null) {
                Podcast38382_Episode.this.currentTimeText.setVisibility(Podcast38382_Episode.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast38382_Episode.this.timeVisible = !Podcast38382_Episode.this.timeVisible;
            }
        }
        });
    /**
     * Polls the service once a second. It updates the display only for this track and reposts
     * itself only while playing, so pausing ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop also ends once onStop clears the seek bar field or the service is gone.
            if(seekBar != null && audioService != null)
                if(audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentAudioPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrackAndPlaylist = (isCurrentAudioPlaylist && audioService.currentTrackIndex == trackIndex);
                    if(isCurrentTrackAndPlaylist) {
                        int position = audioService.getCurrentPosition();
                        // A zero or negative position shows 0:00.
                        if(position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
        }
    };
}
