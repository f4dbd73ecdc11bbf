/*
 * Shows one podcast episode from a shared playlist and drives its playback and download through
 * two bound services. AudioService plays tracks, while AudioCacheService keeps each file's cache
 * status and saved position. onStart loads the playlist, shows the track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, unbinds and unregisters them,
 * so both service fields can be null at almost any time. trackIndex selects the shown item, and
 * most updates compare it with the service's playlist and track index to decide whether a
 * broadcast or control refers to this episode. Views are looked up lazily and cached in fields,
 * some of which onStop clears again.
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
 * Extends AndromoActivity and overrides its hooks for the layout, toolbar colors, analytics names,
 * menus and parent navigation; the episode logic itself lives in the private helpers below.
 */
public class Podcast38397_Episode extends AndromoActivity {
    //context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * Ids 11 to 19 belong to the long-press context menu only; onContextItemSelected switches on
     * them and hands any other id to the superclass.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    //member variables
    int podcastId = -1;
    /**
     * Position of the shown episode in playlist, or -1 before any is shown. It changes only when
     * showItem finds a real item or when onCreate reads the "Track" key back from a saved bundle.
     */
    private int trackIndex = -1;

    private AudioService audioService;
    /**
     * audioServiceBound turns true only once a live service arrives in onServiceConnected, while
     * bindingRequested is set as soon as bindService is called. onStart uses both to avoid binding
     * twice, and onStop unbinds if either is set, even when the connection never completed.
     */
    private boolean audioServiceBound;
    private boolean bindingRequested;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Starts as the shared playlist from Podcast38397_PlaylistManager, but onServiceConnected may
     * swap in the service's own instance of the same playlist, after which current index and
     * playback state are read from that object.
     */
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    /**
     * Same pair of flags as for AudioService, guarding the cache service binding in onStart and
     * its unbinding in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindingRequested;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    private TextView statusView;
    /**
     * Used only to delay the status refresh after the cached file of the shown episode is deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blinkUpdater tick; the tick shows the current-time label while it is true
     * and hides it otherwise, which makes the label blink while paused.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem goToTrackItem;
    private boolean showShareItem = true;
    private int toolbarColor;
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces it with a swatch or theme
     * color, and this starting value stays only when neither is available.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private static boolean downloadEnabled;
    /**
     * Default play mode for the play button and the PLAY context item; onStart reloads it from
     * PodcastPreferences each time.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;

    //navigation helper
    private static final AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();



    /**
     * Applies one color to the play and pause icons and the current time, status, total time,
     * track and date texts. The color is the swatch text color when given, otherwise the toolbar
     * theme's text color, otherwise the existing toolbarTextColor. Each view is optional, so a
     * layout lacking one of them is skipped without error.
     */
    private void applyToolbarColor(int swatchTextColor) {
        // -1 means no swatch color: fall back to the toolbar theme's color
        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero id means the theme attribute is not set; toolbarTextColor then keeps its
            // current value.
            if (themeResId != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = swatchTextColor;
            }
        } else {
            toolbarTextColor = swatchTextColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape from its alpha and replaces all its pixels with the
            // tint.
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Sends a playback command to AudioService. startService keeps the service running after this
     * screen unbinds in onStop; the bind with the same intent happens only when not yet bound, and
     * its connection callback sets up the seek bar. When already bound, no callback follows, so
     * setupSeekBar is called directly to pick up the new track.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            bindingRequested = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so an entry is never added twice even if several conditions
     * request it.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    /**
     * Returns the cache's status for filename, or notFoundStatus when the cache service is unbound
     * or reports NONE. Example: while the player reports Playing for an episode the cache knows
     * nothing about, the status line shows PLAYING instead of an empty NONE label; if the cache
     * says DOWNLOADING, that wins.
     */
    private CacheItem.CacheState getStatusOrDefault(String filename, CacheItem.CacheState notFoundStatus) {
        CacheItem.CacheState itemStatus;
        if (audioCacheService != null) {
            itemStatus = audioCacheService.getStatus(filename);
        } else {
            itemStatus = CacheItem.CacheState.NONE;
        }
        if (itemStatus != CacheItem.CacheState.NONE) {
            return itemStatus;
        }
        return notFoundStatus;
    }

    /**
     * STOPPED and READY clear the status line rather than show a label; every other state shows
     * the localized text from getLabel.
     */
    private void setStatusText(CacheItem.CacheState status) {
        // The view is looked up once and cached; onStop drops the cached view so the next start
        // finds it again.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusText(String status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Picks how to play the shown track from where its audio lives. Local files, assets and live
     * streams go straight to AudioService. A remote item already cached plays through the same
     * PLAY command; an uncached one streams from its URL in STREAM mode and is otherwise handed to
     * the cache service for download. The parameter shadows the field of the same name, so the
     * caller decides the mode. Nothing happens without a playlist or with an out-of-range
     * trackIndex.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service receives this playlist before the PLAY intent that indexes into it by
        // TRACK_INDEX; player type value 2 is the same one the STATE_CHANGED handler and
        // onServiceConnected check for. When unbound, only the intent is sent.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        //get current AudioItem based on trackIndex
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        // These sources need no cache, so they are played at once; the start position is still
        // recorded in the cache as the item's level when the cache service is bound.
        if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream()) {
            Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            // The start position is the seek bar's current progress, so playback resumes wherever
            // restoreProgress, a user drag or the progress loop last left it.
            final int seekTo = getSavedPosition();
            intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setLevel(currentItem.uri, seekTo);
            }
            setStatusText(CacheItem.CacheState.PLAYING);
            startAndBind(intent);
        } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
            // Telling a cached remote file from an uncached one needs the cache service, so
            // without it playback does not start and a toast reports the problem.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            } else if (audioCacheService.isDownloaded(currentItem.uri)) {
                Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                final int seekTo = getSavedPosition();
                intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                audioCacheService.setLevel(currentItem.uri, seekTo);
                // The status shows STREAMING only when the service is already on this file and
                // streaming it; any other case shows PLAYING.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBind(intent);
            } else if (playerType == PlayerType.STREAM) {    //if stream button, play from URL without caching
                Intent intent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                final int seekTo = getSavedPosition();
                intent.putExtra("com.callara.extra.SEEK_TO", seekTo);
                audioCacheService.setLevel(currentItem.uri, seekTo);
                // Reverse of the cached case: STREAMING unless the service is already on this file
                // and playing it from the cache.
                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                        && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBind(intent);
            } else {    //play from cache after download
                // isDownloadable is false while the item is queued, downloading, downloaded or
                // playing, so repeated taps do not request a second download.
                if (isDownloadable(currentItem.uri)) {
                    String uri = currentItem.uri;
                    if (uri != null && uri.length() > 0) {
                        //download then play
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The seek bar position is stored as the item's level before the
                            // download starts, so playback after the download can begin from it.
                            final int seekTo = getSavedPosition();
                            audioCacheService.setLevel(currentItem.uri, seekTo);
                            // download returning false means the request could not be started; the
                            // user sees a toast and no state changes here.
                            if (!audioCacheService.download(uri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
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

    private void setTimeCurrent(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTimeTotal(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * Shows exactly one of play and pause, and points the surrounding buttons area at the matching
     * action, so a tap anywhere in it pauses while playing and starts playback otherwise.
     */
    private void updateButtons(boolean isPlaying) {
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

    /**
     * Acts only when the service is on this episode. The cache status is set to PAUSED before the
     * PAUSE command goes out, so the cache already holds the paused state when the service reacts.
     */
    private void pauseCurrent() {
        if (isPlayingCurrentTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
            }
            Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Compares with the playlist's own current index, not the service's track index;
     * updateGoToTrackItem uses it to hide the go-to item when this episode is already the current
     * one.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * When the service is prepared and on this track, the seek bar takes the service's duration as
     * max and its position as progress, and a one-second refresh loop starts if it is playing.
     * Otherwise progress comes from the position saved in the cache, and the max set earlier by
     * showItem is kept. In both cases the drag listener is installed and the buttons are synced.
     * Nothing happens until the service is bound.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            final boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isPlayingCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

            if (audioService.isPrepared() && isPlayingCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                final int currentPosition = audioService.getCurrentPosition();
                // A position of 0 or less is shown as progress 0 and 0:00.
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormatter.formatTime(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                final int length = audioService.getDuration();
                setTimeTotal(length > 0 ? TimeFormatter.formatTime(length) : "0:00");
                if (audioService.isPlaying()) {
                    // progressUpdater reposts itself each second while playing, so this single
                    // post starts the refresh loop.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && currentItem != null) {
                    int savedPosition = audioCacheService.getPosition(currentItem.uri);
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        setTimeCurrent(TimeFormatter.formatTime(savedPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act: the service seeks only when it is on this track, but the new
            // position is always stored as the cache level, so a drag on an idle episode becomes
            // its start point for the next play.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setLevel(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Playing counts only for this track; when another episode plays, this screen keeps
            // its play button.
            updateButtons(audioService.isPlaying() && isPlayingCurrentTrack);
        }
    }

    /**
     * Applies the service's current playback state to the controls and status text, with the same
     * per-state handling as a STATE_CHANGED broadcast, so a freshly shown item is right without
     * waiting for the next broadcast. When the service is on another track, only the play button
     * and a steady time label are shown.
     */
    private void syncPlaybackState() {
        if (isPlayingCurrentTrack()) {
            updateButtons(audioService.isPlaying());
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                // PLAYING is only the fallback here; a cache status such as STREAMING or
                // DOWNLOADING takes precedence.
                setStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheState.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else {
            updateButtons(false);
            stopBlink();
        }
    }

    /**
     * Shows the raw cache status with no fallback; while the cache service is unbound the status
     * line is left as it is.
     */
    private void updateStatus(String filename) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(filename));
        }
    }

    /**
     * Moves the seek bar to the position saved in the cache for filename, or to 0 when none is
     * saved. It needs the bound cache service, which is why cacheConnection calls it again once
     * the cache connects.
     */
    private void restoreProgress(String filename) {
        if (audioCacheService != null) {
            int savedPosition = audioCacheService.getPosition(filename);
            if (savedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedPosition);
                setTimeCurrent(TimeFormatter.formatTime(savedPosition));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }
        }
    }

    /**
     * Clears only the current position; the seek bar max and total time stay as they were.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * The go-to-track option should show only while the service holds this playlist and a
     * different track is current. The menu is invalidated only when the visibility actually flips,
     * so frequent broadcasts do not redraw it each time.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean isVisible = goToTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (isVisible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete options from the shown item's cache status,
     * hiding all three without the cache service or playlist. The changed flag collects the three
     * checks so the menu is invalidated at most once. That invalidation runs onPrepareOptionsMenu,
     * which sets these items again from its own conditions.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items that are not yet cached; delete to
            // cached ones.
            boolean isEligibleForCaching = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
            // Example: a remote item in DOWNLOADING is not yet downloaded, so it is eligible;
            // isDownloadable is false and isDownloading true, so download hides, cancel shows and
            // delete stays hidden.
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = isEligibleForCaching && isDownloadable(currentFile);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isEligibleForCaching && isDownloading(currentFile);
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Makes index the shown track and fills the title, track position, publish date and
     * description, then refreshes status, download bar, duration, saved position, menu items and
     * playback state. An index with no item is ignored, leaving trackIndex and the screen
     * unchanged. trackIndex is set first because getCurrentFile and every later helper read it.
     */
    private void showItem(int index) {
        if (playlist != null) {
            AudioItem theAudioItem = playlist.getItem(index);
            if (theAudioItem != null) {
                trackIndex = index;
                String titleText = theAudioItem.title;
                String descriptionText = theAudioItem.description;
                String publishedText = "";
                // A date DateParser can read is shown relative to now with minute granularity and
                // abbreviations; an unreadable date is shown as its raw string.
                if (theAudioItem.date != null && theAudioItem.date.length() > 0) {
                    Date publishedDate = DateParser.parse(theAudioItem.date);
                    Date currentDate = new Date();
                    if (publishedDate != null) {
                        publishedText = DateUtils.getRelativeTimeSpanString(publishedDate.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        publishedText = theAudioItem.date;
                    }
                }

                //title text
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(titleText);
                }
                //track text (1 of 20)
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based: trackIndex 0 in a 20-item playlist fills x_of_y with 1 and
                    // 20.
                    final String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                //published text
                TextView publishedTextView = (TextView) findViewById(R.id.date_text);
                if (publishedText == null || publishedText.length() <= 0) {
                    if (publishedTextView != null) {
                        publishedTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (publishedTextView != null) {
                        publishedTextView.setText(publishedText);
                        publishedTextView.setVisibility(View.VISIBLE);
                    }
                }
                //description text
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(descriptionText != null ? descriptionText : getString(R.string.no_description));
                }

                //artist text
                TextView artistHeaderView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                final String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                updateStatus(theAudioItem.uri);

                // The download bar stays only while this item is downloading; the PROGRESS
                // broadcast makes it visible again when needed.
                if (getCacheState(theAudioItem.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item's duration is scaled by 1000 for the seek bar, the scale on which
                // positions are set: a duration of 1800 gives a max of 1800000. A duration of 0 or
                // less leaves the old max and total text in place.
                if (theAudioItem.duration > 0) {
                    setTimeTotal(TimeFormatter.formatSeconds(theAudioItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(theAudioItem.duration * 1000);
                    }
                }

                // Restored after the max is set, so the position is not clamped to an older max.
                restoreProgress(theAudioItem.uri);

                updateGoToTrackItem();

                updateCacheMenuItems();

                // Runs last so a live service state overrides the cache status and saved position
                // just shown.
                syncPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, podcastId)).append(")");
            }
        }
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs the service to hold the same playlist and be on this trackIndex; the playback state is
     * not checked, so a stopped or preparing player on this track still counts.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Returns the shown item's uri, or an empty string when there is no playlist or item; the
     * broadcast handlers compare incoming uris with this value.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    /**
     * Null and empty names are rejected first, so nothing matches while no item is shown.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private CacheItem.CacheState getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * False without the cache service. Example: NONE, PAUSED or STREAMING pass, while QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING fail.
     */
    private boolean isDownloadable(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the seek bar's progress, or 0 without a seek bar; this is the start position for
     * every PLAY command sent by startPlayback.
     */
    private int getSavedPosition() {
        final SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Runs on the UI thread through View.postDelayed and copies the service position into the seek
     * bar and time label once per second while this track is current. It reposts only while
     * playing, so after a pause one last update runs and the loop ends; setupSeekBar restarts it
     * on the next Playing state. It stops silently once onStop clears seekBar or audioService.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar == null || audioService == null) {
                return;
            }
            // Updates are applied only for this track, yet the loop keeps running while another
            // track of the playlist plays.
            if (audioService.isPlaying() || audioService.isPaused()) {
                final boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                if (isPlayingCurrentTrack) {
                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Blinking is delegated to BlinkTimer, which runs blinkUpdater.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer is stopped only once the time label has been found, and the label is then forced
     * visible so a stopped blink never leaves it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick hides or shows the current time label and flips blinkVisible for the next tick.
     */
    private final Runnable blinkUpdater = new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Must stay below blinkUpdater, because a field initializer cannot use a field declared after
     * it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(blinkUpdater);

    /**
     * On connect, takes the service from the binder and reconciles playlists. If the service
     * already holds this playlist, its instance replaces the local one so both share one current
     * index and state. If it holds another playlist, this one is installed only when that one is
     * not preparing, playing or paused, so playback elsewhere continues. Without a local playlist,
     * the service's playlist is adopted when this activity class created it.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // The binder's reference can yield null; then the connection is not marked as bound
            // and no state changes.
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            setupSeekBar();
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else {
                        // An idle playlist on the service is replaced by this one, while an active
                        // one is left alone.
                        if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && currentPlaylist.playbackState != AudioService.PlaybackState.Playing
                                && currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                supportInvalidateOptionsMenu();
                // Restores blinking when this episode is the paused current item, so reopening the
                // screen shows the paused state at once.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    // Only a playlist with player type 2 whose stored class name matches this
                    // activity, exactly or by fragment, is adopted and its current track shown.
                    if (audioService.getPlayerType() == 2) {
                        String name = Podcast38397_Episode.this.getClass().getName();
                        if (name.equals(currentPlaylist.activityClassName) || name.contains(currentPlaylist.classNameFragment)) {
                            playlist = currentPlaylist;
                            showItem(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service's process goes away, not on unbindService;
            // bindingRequested stays set, so onStop still unbinds.
            audioServiceBound = false;
            audioService = null;
        }
    };

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Uses the playerType field, the preference play mode, unlike the STREAM context item, which
     * forces streaming.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pauseCurrent();
        }
    }

    /**
     * On connect, points the cache at its shared file, preloads this podcast's file and shows the
     * shown item's status, then refreshes the menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38397_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        final String filename = currentItem.uri;
                        updateStatus(filename);
                        // The saved position is restored only when the service is not on this
                        // track; otherwise setupSeekBar has already set the live position, which
                        // must not be overwritten.
                        boolean restoreProgress = true;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist) && audioService.currentTrackIndex == trackIndex) {
                                restoreProgress = false;
                            }
                        }
                        if (restoreProgress) {
                            restoreProgress(filename);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Handles AudioService broadcasts. STATE_CHANGED updates the controls only when it carries
     * player type 2 and an item matching this playlist's current item on this shown track.
     * POSITION_CHANGED moves the seek bar and stores the cache level for the shown file.
     * TRACK_CHANGED follows the service to a new track of this playlist, and ERROR shows the error
     * status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callara.extra.STATE");
                int catcastPlayerType = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                // The item match and the track match are both needed, because the playlist's
                // current index can point at this track while the service plays something else.
                if (catcastPlayerType == 2 && playlist != null
                        && currentItem != null && playlist.getCurrentIndex() == trackIndex
                        && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // valueOf throws for a missing or unknown state name, so every STATE_CHANGED
                    // sender must include a valid PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        setStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusText(getStatusOrDefault(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isDownloaded(trackItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // A broadcast about another player, playlist or track drops this screen to
                    // idle: zero progress, play button and steady time label.
                    resetSeekBar();
                    updateButtons(false);
                    stopBlink();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                final String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(filename)) {
                    // A missing position extra counts as 0; the value is also stored as the cache
                    // level so the next play resumes from it.
                    final int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(filename, position);
                    }
                }
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                final int currentTrack = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                // The item is redrawn only when the track of this playlist really changes. A
                // TRACK_INDEX of -1 goes to showItem, which ignores it when getItem returns null.
                if (currentTrack != trackIndex && isPlaylistActive()) {
                    showItem(currentTrack);
                }
            } else if ("com.callara.broadcast.ERROR".equals(action)) {
                // Shows ERROR whenever the service is bound, without checking which file failed.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows the download of the shown file only; progress, cancel and error broadcasts for any
     * other uri are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0);
                    // refresh the progress status text
                    long contentLength = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows bytes done out of total and the bar is
                    // updated; a total of 0 or less shows only the bytes received so far.
                    if (contentLength > 0) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, contentLength,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // update the progress bar if one exists
                        int progressK = TimeFormatter.toProgressValue(progress);
                        // Both byte counts go through toProgressValue to get the int values that
                        // ProgressBar takes.
                        int contentLengthK = TimeFormatter.toProgressValue(contentLength);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(contentLengthK);
                            downloadProgress.setProgress(progressK);
                            // The bar hides once progress reaches the total. Example: 512 of 2048
                            // shows it, 2048 of 2048 hides it.
                            downloadProgress.setVisibility(progressK < contentLengthK ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatBytes(context, progress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. LOADED for either of the two cache files refreshes the
     * menu items; every other action applies only to the shown file and updates its status text,
     * download bar and menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38397_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    updateCacheMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // When the download completes while this track plays, the current position is
                    // stored along with the DOWNLOADED status; a position of -1 is not stored, and
                    // only the status is set.
                    if (audioCacheService != null && playlist != null) {
                        if (isPlayingCurrentTrack()) {
                            final int currentPosition = audioService.getCurrentPosition();
                            if (currentPosition != -1) {
                                audioCacheService.setLevelWithStatus(uri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            }
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms; afterwards the status falls back to
                    // PLAYING or PAUSED from the service, or else to the cache status, and the
                    // menu items are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38397_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String stateString = intent.getStringExtra("com.callara.extra.STATUS");
                    if (stateString != null) {
                        // valueOf throws for an unknown state name, so STATUS_CHANGE senders must
                        // use CacheState names.
                        CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(stateString);
                        setStatusText(newStatus);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38397_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu from onCreateContextMenu. Download and delete use the bound
     * cache service, or fall back to a started-service intent so they work before the connection
     * completes; cancel needs the bound service. STREAM and PLAY break out to the shared ending,
     * and every id handled here ends with true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code from IdGenerator for each PendingIntent, so it is
                        // not matched with an earlier play PendingIntent for the same target.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast38397.createPlayPendingIntent(
                                this, playlist, trackIndex, currentItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.callara.extra.AUTOPLAY", true);
                            intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        // break leads to the shared ending, which also returns true; the return
                        // below is reached only without a playlist or item.
                        break;
                    }
                }
                return true;

            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case MENU_STREAM:
                startPlayback(PlayerType.STREAM);
                break;

            case MENU_PLAY:
                startPlayback(playerType);
                break;

            case MENU_PAUSE:
                if (isPlayingCurrentTrack()) {
                    pauseCurrent();
                }
                return true;

            case MENU_STOP:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Seeks the service to 0 and stores 0 for the playlist's current item; the shown seek
            // bar follows only when the service is on this track.
            case MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                return true;

            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
	}

    /**
     * Inflates the controls stub, wires play, pause and the buttons area for taps and long
     * presses, resolves the podcast id and restores trackIndex from a saved bundle. playlist is
     * still null on a new instance, so the shown item is filled in by onStart, which loads the
     * playlist first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38397_activity_title);
        //music player controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        //set click listeners for buttons and holding area
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on any of the three controls opens the menu built in
            // onCreateContextMenu.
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

        //podcast ID
        if (podcastId == -1) {
            podcastId = ResourceLookup.getId(this, "com.callara.Podcast38397");
        }

        //restore the current track from last time
        if (savedInstanceState != null) {
            // A restored index is no longer -1, so onStart shows that track instead of the one in
            // the launch intent.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
    			showItem(trackIndex);
            }
        }

        //show the selected track
        if (playlist != null && trackIndex == -1) {
            int requestedTrackIndex = -1;
            Intent intent = getIntent();
            if (intent != null) {
                requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38397_PlaylistManager.getCurrentPlaylist();
                showItem(requestedTrackIndex);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 uses the theme text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * A backgroundColor of -1 leaves the control and header backgrounds unchanged; the text color
     * goes through applyToolbarColor, where -1 again selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
            view = (LinearLayout) findViewById(R.id.episode_header);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Builds the long-press menu from cache and playback state; without the cache service or
     * playlist only the header appears. Uncached remote items get download, cancel and stream
     * choices, while cached or non-remote items get play. Pause, stop, rewind and delete are added
     * when they apply. Example: a cached remote episode paused on this track gets play, stop,
     * rewind if progress is above 0, and delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            final AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isEligibleForCaching = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFile());
            if (isEligibleForCaching) {
                if (Podcast38397_Episode.downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState status = audioCacheService.getStatus(getCurrentFile());
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered from the seek bar progress alone, even when the service is on
            // another track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isDownloaded(getCurrentFile())) {
                addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the four items whose visibility changes, so updateGoToTrackItem and
     * updateCacheMenuItems can toggle them; share, when shown, is pinned to the toolbar with its
     * icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A reused instance receives the new intent here. setIntent makes later getIntent calls see
     * it, and a TRACK_INDEX of -1 keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast38397_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrackIndex != -1) {
                showItem(requestedTrackIndex);
            }
        }
    }

    /**
     * Every item handled here returns true; only preferences and share build an intent to start,
     * and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemRead = true;
        Intent sendIntent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                sendIntent = new Intent(this, PodcastPreferences.class);
                break;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                        }
                    }
                }
                break;

            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            // Shares "title (artist, album, date) uri", listing only the parts present and
            // dropping a date that fails to parse. Example: artist X and album A with no date give
            // "T (X, A) uri"; without a playlist the activity title is shared instead.
            case R.id.share:
                String shareText = getTitle().toString();
                if (playlist != null) {
                    String itemText = "";
                    AudioItem theAudioItem = playlist.getItem(trackIndex);
                    if (theAudioItem != null) {
                        itemText = theAudioItem.title;
                        //push artist, album, and published into parentheses after track name
                        String artist = theAudioItem.artist;
                        String album = theAudioItem.album;
                        String published = theAudioItem.date;
                        boolean haveArtist = artist != null && artist.length() > 0;
                        boolean haveAlbum = album != null && album.length() > 0;
                        boolean havePublished = published != null && published.length() > 0;
                        if (haveArtist || haveAlbum || havePublished) {
                            itemText += " (";
                            Date publishedDate;
                            if (haveArtist) {
                                itemText += artist;
                                if (haveAlbum) {
                                    itemText += ", " + album;
                                }
                                if (havePublished) {
                                    publishedDate = DateParser.parse(published);
                                    if (publishedDate != null) {
                                        itemText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                itemText += album;
                                if (havePublished) {
                                    publishedDate = DateParser.parse(published);
                                    if (publishedDate != null) {
                                        itemText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (havePublished) {
                                publishedDate = DateParser.parse(published);
                                if (publishedDate != null) {
                                    itemText += DateUtils.formatDateTime(this, publishedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemText += ")";
                        }
                        itemText += " ";
                        itemText += theAudioItem.uri;
                    }
                    shareText = itemText;
                }

                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                break;

            // Shows the playlist's current track, or a toast for the case of no playlist or no
            // current track.
            case R.id.goto_current_track:
                int currentTrack = -1;
                int messageId = R.string.error_no_playlist;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showItem(currentTrack);
                    } else {
                        messageId = R.string.no_current_track;
                    }
                }
                if (currentTrack == -1) {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                break;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;

            default:
                menuItemRead = false;
                break;
        }

        if (menuItemRead) {
			if (sendIntent != null) {
                startActivity(sendIntent);
            }
			return true;
        }

        return super.onOptionsItemSelected(item);
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every menu invalidation and sets the final visibility of the go-to item and the
     * three cache items. The cache items also need downloadEnabled, and cancel shows for queued as
     * well as running downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(playlistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        if (Podcast38397_Episode.downloadEnabled && audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isEligibleForCaching = currentItem != null && currentItem.isRemote() && !audioCacheService.isDownloaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(isEligibleForCaching && isDownloadable(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isEligibleForCaching && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFile()));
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * trackIndex is saved under "Track" and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the shared playlist, shows the saved or requested track, reads the play mode, binds
     * both services, registers the receivers and sets up the seek bar. Each step is guarded by a
     * flag or a null field, so it happens once per start and is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38397_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showItem(trackIndex);
            } else {
                int requestedTrackIndex = -1;
                Intent intent = getIntent();
                if (intent != null) {
                    requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrackIndex != -1) {
                        showItem(requestedTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a changed preference applies when returning to this screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        //bind to playlist service
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            // The START intent only binds; the service is started later by startAndBind when
            // playback begins.
            Intent playIntent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        //load audio cache
        if (!cacheBound && !cacheBindingRequested) {
            cacheBindingRequested = true;
            Intent loadIntent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Unlike AudioService, the cache service is started as well as bound here.
            startService(loadIntent);
            bindService(loadIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38397_cache.dat");
        }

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

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.callara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callara.AudioCache.broadcast.LOADED");
            filter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.callara.AudioCache.broadcast.DELETED");
            filter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.callara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does nothing until the service connects; onServiceConnected calls it again then.
        setupSeekBar();
    }

    /**
     * Saves the cache before unbinding, because audioCacheService is cleared just after. Unbinds
     * whenever a bind was requested, even one never connected, and unregisters all three receivers
     * so no broadcast reaches a stopped screen. statusView and seekBar are dropped and looked up
     * again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioServiceBound || bindingRequested) {
            unbindService(playlistConnection);
            audioServiceBound = false;
            bindingRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheBindingRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // stopBlink leaves the time label visible for the next start.
        stopBlink();
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
