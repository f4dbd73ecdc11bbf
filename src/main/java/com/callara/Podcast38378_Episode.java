/*
 * Shows one podcast episode taken from a shared playlist, and drives its playback and its download
 * cache. The activity binds to a playback service and a cache service, and keeps the playlist, the
 * shown track index and both service references in fields that every UI helper reads. Play, pause
 * and stop go out as intents to the playback service. Download, cancel and delete call the cache
 * service directly when it is bound, and send intents otherwise. Three local broadcast receivers,
 * registered in onStart and removed in onStop, feed state, position, progress and cache status
 * back into the buttons, seek bar, status label and menus.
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

import java.util.Date;

public class Podcast38378_Episode extends AndromoActivity {
    /**
     * Never assigned in this class, so it keeps its default of false; that keeps the download
     * context items out and makes onPrepareOptionsMenu hide the download, cancel and delete
     * options.
     */
    private static boolean showDownloadOptions;
    /**
     * One checker shared by every instance, consulted only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentReachabilityChecker = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not looked up yet; onCreate resolves it once from the podcast class name, and
     * showTrack passes it to ResourceLookup.getName.
     */
    int swatchIndex = -1;
    /**
     * Index of the shown episode in the playlist, or -1 before showTrack has accepted one; it is
     * saved under "Track" and drives every URL, status and position lookup.
     */
    private int trackIndex = -1;
    /**
     * Starts true and is never changed here, so onCreateOptionsMenu always keeps the share item
     * and pins it to the action bar.
     */
    private boolean showShareOption = true;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceConnected is true between onServiceConnected and unbind; bindRequested is set before
     * bindService, so onStart does not bind a second time while a connection is still pending.
     */
    private boolean serviceConnected;
    private boolean bindRequested;
    private AudioCacheService audioCacheService;
    /**
     * The cache pair mirrors the playback pair; onStop clears cacheBindRequested only together
     * with a live connection.
     */
    private boolean cacheServiceConnected;
    private boolean cacheBindRequested;
    /**
     * Starts as STREAM and is replaced in every onStart by the preferred play mode; the play
     * button and context id 15 use it, while context id 14 always streams.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Flipped by the blink runnable on each tick to alternate the current-time text between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Used only to delay restoring the status label after a deletion broadcast.
     */
    private final Handler handler = new Handler();
    private int accentColor = 0xdfffffff;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private int toolbarColor;
    private Podcast38378_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private Podcast38378_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Set in onCreate, before onStart uses it to register the three receivers and onStop to remove
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or startAudioService succeeds, and reconciles this
        // activity's playlist with the one the service already holds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference that can be empty; then the method returns without
            // flagging a connection, and bindRequested stays set until onStop.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;
            // Refreshes the bar and buttons right away, before the playlist is reconciled, so they
            // reflect the service's state as soon as it is reachable.
            updateSeekBar();
            if (Podcast38378_Episode.this.playlist != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this one together with player
                // type 2.
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For the same playlist the service's instance is adopted, so the current
                    // index and playback state read here are the ones the service updates.
                    if (playlist.isSamePlaylist(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                    } else {
                        // A different playlist replaces the service's only when that one is not
                        // Preparing, Playing or Paused, so an episode already running from another
                        // list keeps playing.
                        if ((currentServicePlaylist.playbackState != PlaybackState.Preparing) &&
                                (currentServicePlaylist.playbackState != PlaybackState.Playing) &&
                                (currentServicePlaylist.playbackState != PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The bound service changes whether the go-to-current item can show, so the
                // options menu is rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // If the service is paused on the episode shown here, the time text starts
                    // blinking as it would after a pause broadcast.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem currentServicePlaylistItem = playlist.getCurrentItem();
                            if (currentServicePlaylistItem != null) {
                                if (currentServicePlaylistItem.isSameAs(audioService.getCurrentItem())) {
                                    startBlinking();
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the activity adopts the service's list when it is
                // of player type 2 and its recorded activity class matches this class, either
                // exactly or by the fragment it contains, then shows its current track.
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist != null && currentServicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String currentClassName = Podcast38378_Episode.this.getClass().getName();
                        if (currentClassName.equals(currentServicePlaylist.activityClassName) || currentClassName.contains(currentServicePlaylist.classNameFragment)) {
                            playlist = currentServicePlaylist;
                            showTrack(Podcast38378_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // The system calls this when the service process goes away; bindRequested stays true, so
        // onStart will not bind again until onStop resets it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
            audioService = null;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Selects and preloads the two cache files, then shows the shown track's cache status, its
        // saved position and its menu state.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Marked connected before the reference is checked, so a reference that came back
            // empty still counts as connected and is unbound in onStop.
            cacheServiceConnected = true;
            if (audioCacheService != null) {
                // onStart repeats these two calls when the connection survives a restart; a LOADED
                // broadcast naming either file makes updateMenuItems run.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38378_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // The saved position is restored only when the service is not on this
                        // track; otherwise the live position set by updateSeekBar and
                        // progressUpdater would be overwritten.
                        boolean isPlayingCurrentTrack = audioService != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!isPlayingCurrentTrack) {
                            restoreSeekProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceConnected = false;
            audioCacheService = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility once, so the text shows on every second tick;
            // stopBlinking forces it back to visible when blinking ends.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and mirrors the position into the seek bar
     * and the current-time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing runs without a bar and a service that is playing or paused, which also ends
            // the loop once playback stops.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingCurrentTrack = playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex;
                // A service playing another track still keeps the loop alive, but this screen's
                // bar is left untouched.
                if (isPlayingCurrentTrack) {
                    int position = audioService.getCurrentPosition();
                    // Zero or a negative position shows as the start, "0:00", instead of being
                    // formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Only a playing service reposts the runnable, so a pause stops polling;
                // updateSeekBar posts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Podcast38378_Episode.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the bar up lazily; onStop clears the field, so the first call after a restart finds
     * the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache status of url, or fallback when the cache service is unbound or reports
     * NONE; with fallback PLAYING, NONE gives PLAYING while DOWNLOADED stays DOWNLOADED.
     */
    private CacheItem.CacheState getCacheStatusOr(String url, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = audioCacheService != null ? audioCacheService.getStatus(url) : CacheItem.CacheState.NONE;
        if (status == CacheItem.CacheState.NONE) {
            return fallback;
        }
        return status;
    }

    /**
     * Resolves the accent colour and applies it to the play and pause icons and to the five text
     * views in the controls and header.
     */
    private void applyToolbarColor(int color) {
        // -1 means no colour was supplied, so the text colour of the toolbar_theme attribute is
        // used; if that attribute is unset, accentColor keeps its previous value.
        if (color == -1) {
            int configuredColorAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (configuredColorAttr != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, configuredColorAttr));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            // SRC_IN keeps each icon's shape from its alpha channel and replaces all of its
            // colours with the accent.
            playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView detailTextViewElement = (TextView) findViewById(R.id.time_current);
        if (detailTextViewElement != null) {
            detailTextViewElement.setTextColor(accentColor);
        }
        detailTextViewElement = (TextView) findViewById(R.id.status_text);
        if (detailTextViewElement != null) {
            detailTextViewElement.setTextColor(accentColor);
        }
        detailTextViewElement = (TextView) findViewById(R.id.time_total);
        if (detailTextViewElement != null) {
            detailTextViewElement.setTextColor(accentColor);
        }
        detailTextViewElement = (TextView) findViewById(R.id.track_text);
        if (detailTextViewElement != null) {
            detailTextViewElement.setTextColor(accentColor);
        }
        detailTextViewElement = (TextView) findViewById(R.id.date_text);
        if (detailTextViewElement != null) {
            detailTextViewElement.setTextColor(accentColor);
        }
    }

    /**
     * Starts the service so it keeps running past an unbind, then binds unless already connected;
     * when connected, no new onServiceConnected will follow, so the bar is refreshed here instead.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips ids already in the menu, so a branch of onCreateContextMenu that adds the same id
     * twice still leaves one entry.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int resId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, resId);
        }
    }

    /**
     * STOPPED and READY clear the label; every other state shows its own label, which is how
     * PLAYING, PAUSED or DOWNLOADED reach the screen.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY) {
                statusTextView.setText(state.getLabel(this));
            } else {
                statusTextView.setText("");
            }
        }
    }

    /**
     * Starts the shown episode in one of three ways: local files and live streams play at once,
     * remote files play from the cache or stream, and otherwise a download is started.
     */
    private void play(PlayerType playerType) {
        // Does nothing without a playlist or when trackIndex is out of its range.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem;
            int seekPosition;
            Intent audioIntent;
            // The service is given this playlist and marked active before the intent is sent, so
            // the index in the intent refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and live streams skip all cache checks; the seek bar's position goes
                // out as SEEK_TO and is also stored as the item's saved position.
                if ((audioItem.isLocalFile()) || (audioItem.isLiveStream())) {
                    audioIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                    // The bar's units are milliseconds, since showTrack sets its maximum to the
                    // duration in seconds times 1000.
                    seekPosition = getSeekPosition();
                    audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheState.PLAYING);
                    startAudioService(audioIntent);
                } else if (audioItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isDownloaded(audioItem.uri)) {
                            audioIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            audioCacheService.setLevel(audioItem.uri, seekPosition);
                            // A file already cached shows STREAMING only when the service is
                            // streaming this same file, and PLAYING otherwise.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(audioIntent);
                        } else if (playerType == PlayerType.STREAM) {
                            audioIntent = new Intent("com.callara.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            audioIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                            audioIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                            seekPosition = getSeekPosition();
                            audioIntent.putExtra("com.callara.extra.SEEK_TO", seekPosition);
                            audioCacheService.setLevel(audioItem.uri, seekPosition);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(audioIntent);
                        } else if (isDownloadable(audioItem.uri)) {
                            String fromUri = audioItem.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                // The download needs external storage; without it, or when the
                                // cache service refuses the download, the user sees a toast.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setLevel(audioItem.uri, getSeekPosition());
                                    if (!audioCacheService.download(fromUri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause, and points the buttons container at the matching
     * listener, so a tap anywhere on it does what the visible button does.
     */
    private void setPlayPauseVisibility(boolean playing) {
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
     * False when the cache service is unbound; otherwise true for every status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR can download again.
     */
    private boolean isDownloadable(String url) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return (status != CacheItem.CacheState.QUEUED)
                && (status != CacheItem.CacheState.DOWNLOADING)
                && (status != CacheItem.CacheState.DOWNLOADED)
                && (status != CacheItem.CacheState.PLAYING);
    }

    /**
     * Makes index the shown episode and refreshes all of the screen that depends on it: header
     * texts, status, progress bar, duration, saved position, menus and play state.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            String date = "";
            String result = "";
            String desc;
            // A missing playlist or an index with no item leaves trackIndex and the screen as they
            // were.
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                desc = item.description;
                // An empty or missing date hides the date row further down.
                if (item.date != null && item.date.length() > 0) {
                    // A date that DateParser cannot read is shown as the raw string.
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // Parsed dates show relative to now in abbreviated form, counted in
                        // minutes or larger units.
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                textView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The counter is one-based: trackIndex 0 in a list of 12 formats x_of_y with 1
                    // and 12.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                textView = (TextView) findViewById(R.id.date_text);
                if (date == null || date.length() <= 0) {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no_description text instead.
                    textView.setText(desc != null ? desc : getString(R.string.no_description));
                }
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                if (result.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(result);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // The cache status label is set before the progress bar check below.
                updateStatusFor(item.uri);
                // The download progress bar stays visible only while this file is DOWNLOADING; any
                // other status hides it.
                if (getCacheStatusOf(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Durations are in seconds and the bar counts milliseconds, so 1800 seconds gives
                // a maximum of 1800000; a zero duration leaves the previous total and maximum in
                // place.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restored after the maximum is set, so the position is not clamped to the old one.
                restoreSeekProgress(item.uri);
                // Both menu refreshes depend on trackIndex, which has just changed.
                updateGotoTrackItem();
                updateMenuItems();
                // Runs last, so buttons, blinking and status agree with the service after the new
                // track's saved position was shown.
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceLookup.getName(this, swatchIndex)).append(")");
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever of its tracks is current.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False when the cache service is unbound; QUEUED does not count as downloading here.
     */
    private boolean isDownloading(String url) {
        return (audioCacheService == null)
                ? false
                : audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares only the playlist's own current index with the shown track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Same test as isDownloading but QUEUED counts too; the context menu uses it for its cancel
     * entry.
     */
    private boolean isQueuedOrDownloading(String url) {
        if (audioCacheService == null) return false;
        CacheItem.CacheState status = audioCacheService.getStatus(url);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * True when the service holds this playlist and its track index is the shown one, whether that
     * track is playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty url never matches, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String url) {
        return url != null
                && url.length() > 0
                && url.equals(getCurrentAudioUrl());
    }

    /**
     * Reports NONE when the cache service is unbound, so callers cannot tell that apart from an
     * unknown file.
     */
    private CacheItem.CacheState getCacheStatusOf(String url) {
        return audioCacheService != null
                ? audioCacheService.getStatus(url)
                : CacheItem.CacheState.NONE;
    }

    /**
     * Pauses only when the service is on the shown track; the cache entry is marked PAUSED before
     * the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isLocalTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;
            if (isLocalTrackPlaying) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentAudioUrl(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.callara.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Falls back to 0 when the bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Writes free text to the label, such as buffering, download progress or error messages,
     * unlike setStatusText, which takes a cache state.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Returns the uri of the item at trackIndex, or an empty string without a playlist or item;
     * isCurrentFile never matches that empty value.
     */
    private String getCurrentAudioUrl() {
        String currentFileName = "";
        AudioItem item;
        if (playlist != null) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                currentFileName = item.uri;
            }
        }
        return currentFileName;
    }

    /**
     * Leaves the label unchanged while the cache service is unbound.
     */
    private void updateStatusFor(String currentFileName) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(currentFileName));
        }
    }

    /**
     * Hides the download progress bar, finding it first if it has not been looked up yet.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A saved position of zero or below puts the bar and the time text back at the start.
     */
    private void restoreSeekProgress(String currentFileName) {
        if (audioCacheService != null) {
            // The saved position is whatever setLevel last stored for this file, from play,
            // seeking or position broadcasts; with the cache service unbound, nothing changes.
            int seekPos = audioCacheService.getPosition(currentFileName);
            if (seekPos > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.formatTime(seekPos));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
        }
    }

    /**
     * Shows go-to-current only when the service holds this playlist and its current index differs
     * from the shown track, and rebuilds the menu only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isGotoCurrentVisible = gotoCurrentTrackItem.isVisible();
            boolean newGotoCurrentVisible = (audioService != null)
                    && (trackIndex != -1)
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (isGotoCurrentVisible != newGotoCurrentVisible) {
                gotoCurrentTrackItem.setVisible(newGotoCurrentVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the total-time text, finding the view first if needed.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown track, and rebuilds the menu
     * once if any changed; with the cache service unbound or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuItemsChanged = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentAudioUrl();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel require a downloadable item that is not yet in the cache; delete
            // requires a downloadable item that is already in the cache.
            boolean canBeSaved = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null) {
                boolean isDownloadVisible = downloadItem.isVisible();
                // Download needs the item to be cacheable and its status free, as isDownloadable
                // defines it.
                boolean newDownloadVisible = canBeSaved && isDownloadable(fileName);
                if (isDownloadVisible != newDownloadVisible) {
                    downloadItem.setVisible(newDownloadVisible);
                    menuItemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
                // Cancel here shows only while DOWNLOADING, not while QUEUED as in the context
                // menu.
                boolean newCancelDownloadVisible = canBeSaved && isDownloading(fileName);
                if (isCancelDownloadVisible != newCancelDownloadVisible) {
                    cancelDownloadItem.setVisible(newCancelDownloadVisible);
                    menuItemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isDeleteVisible = deleteItem.isVisible();
                // The rebuild triggers onPrepareOptionsMenu, which recomputes these three items
                // and hides them all while showDownloadOptions is false.
                boolean newDeleteVisible = item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentAudioUrl());
                if (isDeleteVisible != newDeleteVisible) {
                    deleteItem.setVisible(newDeleteVisible);
                    menuItemsChanged = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuItemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuItemsChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuItemsChanged = true;
                }
            }
        }
        // One rebuild covers any number of changed items.
        if (menuItemsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sets the current-time text and caches the view for blinking.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The buttons, the seek bar, the blinking and the status label are brought in line with the
     * service's current state; a track the service is not on shows as not playing.
     */
    private void syncWithService() {
        // With the service bound but on another track or playlist, the shown episode counts as
        // stopped; with no service, nothing is changed at all.
        if (audioService != null && !isPlayingCurrentTrack()) {
            setPlayPauseVisibility(false);
            stopBlinking();
        } else if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisibility(isPlaying);
            CacheItem.CacheState status;
            PlaybackState state = audioService.getPlaybackState();
            // While playing, the live bar is refreshed and the label shows the cache status, or
            // PLAYING when the cache reports NONE.
            if (state == PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                status = getCacheStatusOr(getCurrentAudioUrl(), CacheItem.CacheState.PLAYING);
            } else if (state == PlaybackState.Paused) {
                // Paused shows PAUSED and blinks the time text, without touching the bar.
                startBlinking();
                status = CacheItem.CacheState.PAUSED;
            } else if (state == PlaybackState.Stopped) {
                // Stopped zeroes the bar and then puts back the saved position, so a stopped
                // episode resumes where it was left.
                resetSeekBar();
                restoreSeekProgress(getCurrentAudioUrl());
                stopBlinking();
                status = getCacheStatusOr(getCurrentAudioUrl(), CacheItem.CacheState.STOPPED);
            } else {
                // Preparing shows buffering only for a remote file that is not cached, since a
                // cached file needs no buffering.
                if (state == PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()
                                && (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
                // Preparing and any other state return here, so setStatusText does not replace the
                // buffering message.
                return;
            }
            setStatusText(status);
        }
    }

    /**
     * Zeroes the bar and time text, finding the bar first if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the bar from the service, or from the saved position when the service is not on
     * the shown track, and attaches a new seek listener on every call.
     */
    private void updateSeekBar() {
        // Always looks the view up again rather than reusing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                String currentTime;
                int duration;
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayingCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                // Only a prepared service on the shown track supplies the maximum, the live
                // position and the total time.
                if (audioService.isPrepared() && isPlayingCurrentTrack) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.formatTime(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    duration = audioService.getDuration();
                    currentTime = duration > 0 ? TimeFormatter.formatTime(duration) : "0:00";
                    setTotalTimeText(currentTime);
                    // Starts the once-a-second polling only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    AudioItem item;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    } else item = null;
                    // Otherwise the bar shows the saved cache position, or 0 when none is saved or
                    // the cache service is unbound.
                    if (audioCacheService != null && item != null) {
                        int position = audioCacheService.getPosition(item.uri);
                        if (position > 0) {
                            seekBar.setProgress(position);
                            currentTime = TimeFormatter.formatTime(position);
                        } else {
                            seekBar.setProgress(0);
                            currentTime = "0:00";
                        }
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out programmatic setProgress calls from the poller and
                        // the receivers, so only drags by the user seek the service.
                        if (fromUser && audioService != null) {
                            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isPlayingCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                            if (isPlayingCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            // A drag on a track the service is not playing still updates the time
                            // text and the saved position, so a later play starts there.
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setLevel(getCurrentAudioUrl(), progress);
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
                // The buttons show pause only when the service is actually playing the shown
                // track.
                boolean isPlaying = audioService.isPlaying() && isPlayingCurrentTrack;
                setPlayPauseVisibility(isPlaying);
            }
        }
    }

    /**
     * Starts the blink timer; stopBlinking or onStop ends it.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stops only once the time view has been found, and forces it visible so a blink cannot
        // leave it hidden.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast38378_Episode.parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish is requested before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu; ids 11 to 19 are the ones onCreateContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Id 11 is the download-and-play entry; without a playlist or item it returns true and
            // does nothing.
            case 11: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this pending intent from matching one built
                        // earlier with different extras.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent contentIntent = Podcast38378.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // carries the same URL, AUTOPLAY true and the pending intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentAudioUrl(), false, true, contentIntent);
                            break;
                        }
                        intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUrl());
                        intent.putExtra("com.callara.extra.AUTOPLAY", true);
                        intent.putExtra("com.callara.extra.AUTOPLAY_INTENT", contentIntent);
                        startService(intent);
                        break;
                    }
                }
                return true;
            }
            // Id 12 downloads without playing, directly or through an intent with AUTOPLAY false.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentAudioUrl(), false);
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUrl());
                intent.putExtra("com.callara.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            // Id 13 cancels only when the cache service is bound; there is no intent fallback.
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentAudioUrl());
                }
                return true;
            // Id 14 always streams, whatever the preferred play mode; id 15 uses that mode.
            case 14:
                play(PlayerType.STREAM);
                break;
            case 15:
                play(playMode);
                break;
            // Id 16 pauses only when the service is on the shown track.
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            // Id 17 stops only when the service holds this playlist.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            // Id 18 rewinds: the service seeks to 0 and the saved position of the playlist's
            // current item is cleared, but the bar is zeroed only when the service is on the shown
            // track.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        return true;
                    }
                }
                return true;
            // Id 19 deletes the cached file, directly or through a DELETE intent.
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentAudioUrl());
                    return true;
                }
                intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUrl());
                startService(intent);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play cases 14 and 15 break out of the switch to reach this point.
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls, wires both buttons and the container for clicks and
     * long-press menus, and reads the track index saved earlier.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38378_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            final int resId = -1;
            stub.setInflatedId(resId);
            View buttons = stub.inflate();
            if (buttons == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Long-press on play, pause or the container opens the context menu built by
        // onCreateContextMenu.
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
        // Looked up only once, keyed by the podcast class name.
        if (swatchIndex == -1) {
            swatchIndex = ResourceLookup.getId(this, "com.callara.Podcast38378");
        }
        // The restored index is shown later by onStart, once the playlist has been loaded there.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38378_PlaylistManager.getCurrentPlaylist();
                showTrack(currentIndex);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 selects the toolbar theme's text colour; onToolbarSwatchReady may later apply a
        // detail colour instead.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu for the shown track; nothing beyond the title is added unless the
     * cache service is bound and a playlist is loaded.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // A remote file not yet cached takes the download-oriented branch; local files and
            // cached files go to the plain play, pause and stop branch.
            boolean canBeSaved = item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentAudioUrl());
            if (canBeSaved) {
                // False throughout, so download and download-and-play are never offered.
                if (showDownloadOptions) {
                    if (isDownloadable(getCurrentAudioUrl())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered while the file is QUEUED or DOWNLOADING.
                if (isQueuedOrDownloading(getCurrentAudioUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String fileName = getCurrentAudioUrl();
                CacheItem.CacheState status;
                boolean allowStream;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(fileName);
                    // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING and PAUSED; NONE allows it, PAUSED does not.
                    allowStream = (status != CacheItem.CacheState.STREAMING)
                            && (status != CacheItem.CacheState.DOWNLOADING)
                            && (status != CacheItem.CacheState.DOWNLOADED)
                            && (status != CacheItem.CacheState.PLAYING)
                            && (status != CacheItem.CacheState.PAUSED);
                } else {
                    allowStream = false;
                }
                if (allowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no service, isPlayingCurrentTrack is false, so only play is offered and
                // audioService is never read.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered unless the service is already playing the shown track.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind needs the bar to be past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any file already in the cache.
            if (audioCacheService.isDownloaded(getCurrentAudioUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the four toggled items for the update
     * helpers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        MenuItem item;
        // The share item is pinned to the action bar with its icon, since showShareOption is
        // always true.
        if (showShareOption) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Updates the intent so later getIntent calls see it, adopts the manager's current playlist if
     * one exists, and shows the requested track; -1 keeps the current one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist p = Podcast38378_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }
            int prevTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (prevTrackIndex != -1) {
                showTrack(prevTrackIndex);
            }
        }
    }

    /**
     * Handles option items; preferences and share break out to start an activity at the end, all
     * others return directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentAudioUrl());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteDownload(getCurrentAudioUrl());
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUrl());
                    startService(intent);
                }
                return true;
            // Download through the bound service, or a DOWNLOAD intent with AUTOPLAY false.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentAudioUrl(), false);
                } else {
                    intent = new Intent("com.callara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.callara.extra.FROM_URI", getCurrentAudioUrl());
                    intent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current track, with a toast when the playlist has none or is
            // missing.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        showTrack(index);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same rewind as context id 18: the service seeks to 0, the current item's saved
            // position is cleared, and the bar is zeroed only for the service's own track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setLevel(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            // Shares "title (author, subtitle, date) uri" as plain text; empty parts are dropped,
            // and a date DateParser cannot read is left out.
            case R.id.share:
                AudioItem audioItem;
                String description = "";
                String sheetTitle = getTitle().toString();
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String itemAuthor = audioItem.artist;
                        String itemSubtitle = audioItem.album;
                        String itemDate = audioItem.date;
                        boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
                        boolean hasSubtitle = itemSubtitle != null && itemSubtitle.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;
                        if (hasAuthor || hasSubtitle || hasDate) {
                            itemTitle += " (";
                            if (hasAuthor) {
                                itemTitle += itemAuthor;
                                if (hasSubtitle) {
                                    itemTitle += ", " + itemSubtitle;
                                }
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasSubtitle) {
                                itemTitle += itemSubtitle;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(itemDate);
                                    if (parsedDate != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(itemDate);
                                if (parsedDate != null) {
                                    itemTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        description = itemTitle + audioItem.uri;
                    }
                    // With a playlist, the built description replaces the window title, even if it
                    // stayed empty.
                    sheetTitle = description;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sheetTitle));
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.callara.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only by preferences and share, which built their intents above.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs whenever the menu is shown or rebuilt, so its visibility rules win over those set by
     * updateMenuItems and updateGotoTrackItem.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            boolean hasCurrent = false;
            boolean isSamePlaylist = false;
            if (playlist != null && audioService != null) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to-current needs the service on this playlist and a set current index that
                // differs from the shown track.
                hasCurrent = currentIndex != -1 && currentIndex != trackIndex;
            }
            gotoCurrentTrackItem.setVisible(isSamePlaylist && hasCurrent);
        }
        if (showDownloadOptions && audioCacheService != null && playlist != null) {
            String fileName = getCurrentAudioUrl();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canBeSaved = item != null && item.isRemote() && !audioCacheService.isDownloaded(fileName);
            if (downloadItem != null) {
                downloadItem.setVisible(canBeSaved && isDownloadable(fileName));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel here also counts QUEUED.
                cancelDownloadItem.setVisible(canBeSaved && isQueuedOrDownloading(fileName));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isDownloaded(getCurrentAudioUrl()));
            }
        } else {
            // With showDownloadOptions false, this branch always runs and hides all three items.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as the restored track index.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the right track, binds both services, selects cache files and
     * registers the three receivers; onStop undoes the binds and receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast38378_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored index takes priority over the intent's TRACK_INDEX; -1 in the intent
            // shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int playlistIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (playlistIndex != -1) {
                        showTrack(playlistIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The playback service is only bound here, so this START intent is not delivered to its
        // onStartCommand; play uses startAudioService for that.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.callara.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound, so it keeps running past this activity's unbind.
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.callara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && audioCacheService != null) {
            // A connection that survived a restart gets no new onServiceConnected, so the cache
            // files are selected again here.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38378_cache.dat");
        }
        // Each receiver is registered only while its field is null, and onStop clears the field
        // after unregistering, so no receiver is registered twice.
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
            IntentFilter fileDownloaderFilter = new IntentFilter("com.callara.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }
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
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
            }
        }
        // Brings the bar in line with the service or the saved position before the first frame.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved while the cache service reference is still set, just before unbinding clears it.
        AudioCacheService.saveCache(this, audioCacheService);
        // A pending bind is unbound as well, so bindRequested cannot stay set across a restart.
        if (serviceConnected || bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected) {
            unbindService(audioCacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers stop here, so broadcasts arriving while stopped are lost; onStart and the
        // service connections refresh the screen afterwards.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (blinkController != null) {
            blinkController.stop();
        }
        // The cached views are dropped, so the lazy getters look them up again after a restart.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int detailColor) {
        // -1 means no swatch; otherwise the controls and header take the toolbar colour.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // detailColor may also be -1, which makes applyToolbarColor read the theme colour.
        applyToolbarColor(detailColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Click handler for the pause button and for the container while playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button and for the container while stopped or paused.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Mirrors playback service broadcasts into the screen for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.callara.extra.STATE");
                int type = intent.getIntExtra("com.callara.extra.PLAYER_TYPE", 0);
                AudioItem current = (AudioItem) intent.getParcelableExtra("com.callara.extra.CURRENT_ITEM");
                boolean directRefresh = false;
                // Only player type 2 events whose item is the playlist's current item, with that
                // item also shown here, update the controls directly; anything else shows the
                // episode as not playing.
                if (type == 2) {
                    if (playlist != null && current != null) {
                        if ((playlist.getCurrentIndex() == trackIndex) && current.isSameAs(playlist.getCurrentItem())) {
                            directRefresh = true;
                        }
                    }
                }
                if (directRefresh) {
                    // stateName must be one of PlaybackState's constant names, since valueOf
                    // throws for any other.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    boolean isPlaying = (state == PlaybackState.Playing);
                    setPlayPauseVisibility(isPlaying);
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        setStatusText(getCacheStatusOr(getCurrentAudioUrl(), CacheItem.CacheState.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(getCacheStatusOr(getCurrentAudioUrl(), CacheItem.CacheState.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()
                                    && (audioCacheService == null || !audioCacheService.isDownloaded(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The go-to-current item is refreshed only when playback starts.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // An event for another track or player type zeroes the bar and shows play,
                    // because this episode is not the one playing.
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored; a match moves the bar and also stores the
                // position as the saved one.
                String filename = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setLevel(filename, position);
                    }
                }
            } else if (!"com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text changes are ignored; a track change is followed only while the
                // service holds this playlist.
                if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                    int index = intent.getIntExtra("com.callara.extra.TRACK_INDEX", -1);
                    if (index != trackIndex && isPlaylistActive()) {
                        showTrack(index);
                    }
                } else if ("com.callara.broadcast.ERROR".equals(action)) {
                    // Playback errors show the ERROR label only while the service is bound.
                    if (audioService != null) {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Mirrors cache service broadcasts; except for LOADED, each acts only when the URL equals the
     * shown track's uri.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.callara.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files selected in onStart and on connection trigger a
                    // menu refresh.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38378_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the progress bar and shows
                // DOWNLOADED.
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);
                    // The position the service reports is stored with the DOWNLOADED status, so
                    // playback from the local file can resume there. When the service is not on
                    // this track, only the status is set.
                    if (downloadUrl != null && audioCacheService != null && playlist != null) {
                        int pendingPosition = -1;
                        // -1 means no live position; the service supplies one only while it is
                        // playing or paused on the shown track.
                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            pendingPosition = audioService.getCurrentPosition();
                        }
                        if (pendingPosition != -1) {
                            audioCacheService.setLevelWithStatus(downloadUrl, pendingPosition, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(downloadUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows the deleted message at once and a toast, then after 4500 ms puts back a
                // state label.
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed label follows live state first, PLAYING or PAUSED,
                                // then the cache status; with neither service bound, only the
                                // menus refresh.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentAudioUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentAudioUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast38378_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown in the error_message format; otherwise the
                // ERROR label is used.
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file under the FILE extra, not FROM_URI like the
                // others.
                String downloadUrl = intent.getStringExtra("com.callara.extra.FILE");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    String s = intent.getStringExtra("com.callara.extra.STATUS");
                    if (s != null) {
                        // The status string must match a CacheState constant name, since valueOf
                        // throws otherwise.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(s);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows raw download progress for the shown track's URL and clears the bar when a download is
     * cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0L);
                    // With a known total, the label and bar show progress against it; a total of 0
                    // shows only the bytes received so far.
                    if (total > 0L) {
                        String statusMessage = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(statusMessage);
                        // Both byte counts pass through the same conversion, so the bar compares
                        // like with like.
                        int progressNow = TimeFormatter.toProgressValue(progress);
                        int progressMax = TimeFormatter.toProgressValue(total);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(progressMax);
                            downloadProgressBar.setProgress(progressNow);
                            // The bar disappears once progress reaches the maximum.
                            downloadProgressBar.setVisibility(progressNow < progressMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String statusMessage = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(statusMessage);
                    }
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation and errors both hide the bar and refresh the menus, the same as the
                // cache service's own broadcasts.
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(getCurrentAudioUrl())) {
                    String errorMessage = intent.getStringExtra("com.callara.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
