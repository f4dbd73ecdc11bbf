/*
 * Runs a podcast episode screen that shows one track of a Playlist, mirrors the playback state of
 * a bound AudioService, and handles downloads through a bound AudioCacheService. onStart loads the
 * playlist and track, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds the services and unregisters the receivers, so any service or receiver
 * reference can be null between those calls and most methods check for that. The viewed playlist
 * position, trackIndex, is what most checks compare against: pausing, seeking and state broadcasts
 * act only when the service holds this playlist and is on this track. Broadcasts from the services
 * update the seek bar, status line, play/pause buttons, and the download items of the options and
 * long-press menus.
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

public class Podcast_1598721227_20baf49213_Episode extends AndromoActivity {

    /**
     * Switches the download items on or off: when false, onPrepareOptionsMenu hides the download,
     * cancel and delete option items, and the long-press menu leaves out ids 11 and 12. Because it
     * is static, every instance shares it.
     */
    private static boolean downloadsEnabled;

    /**
     * One helper shared by all instances; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Set as soon as bindService is called for the audio service, before the connection arrives,
     * so onStart and startAudioIntent do not bind a second time while the first bind is pending;
     * onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * cacheServiceBound is set when the connection arrives; cacheBindRequested stops onStart from
     * binding again while a bind is still pending.
     */
    private boolean cacheServiceBound, cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped on each blink tick; the current-time text is shown when it is true and hidden when
     * it is false, which makes the text alternate.
     */
    private boolean blinkState;
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Filled in onCreateOptionsMenu so that visibility can be changed later without a menu lookup;
     * each is null before the menu exists or when the menu resource lacks the id.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * View references found lazily on first use by the helpers below; onStop clears statusText and
     * seekBar so they are looked up again after the screen comes back.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private boolean audioServiceBound;
    /**
     * Resource id for this podcast, -1 until onCreate looks it up by its class-name string;
     * showTrack passes it to ResourceLookup.getName.
     */
    int themeId = -1;
    /**
     * Playlist position of the episode on screen, -1 while none is shown. showTrack sets it,
     * onSaveInstanceState stores it under "Track", and onCreate reads it back; most play-state
     * checks compare the service's track index with it.
     */
    private int trackIndex = -1;
    private boolean showShareItem = true;
    /**
     * Mode that the play button and context item 15 pass to startPlayback; onStart replaces it
     * with the user's default from PodcastPreferences.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Built during construction, so it runs its posts on the thread that created the activity; the
     * delayed status restore after a delete broadcast uses it.
     */
    private final Handler handler = new Handler();
    private int themeColor = -536870913;
    /**
     * Single listener instances, so updatePlayPauseButtons can switch the buttons container
     * between play and pause without creating new objects.
     */
    private Podcast_1598721227_20baf49213_Episode.PlayClickListener playClickListener = new Podcast_1598721227_20baf49213_Episode.PlayClickListener();
    private Podcast_1598721227_20baf49213_Episode.PauseClickListener pauseClickListener = new Podcast_1598721227_20baf49213_Episode.PauseClickListener();
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Reconciles the screen with the service once it binds. Every player-type check in this
        // class uses the same value 2, and this method stores that value on the service whenever
        // it installs this screen's playlist.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            refreshSeekBar();

            // An equal playlist is replaced by the service's own instance, so both share one
            // current index and playback state. A different playlist that is preparing, playing or
            // paused is left alone. A null, empty or idle service playlist is replaced by this
            // screen's playlist.
            if (playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                    } else if (audioPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            audioPlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            audioPlaylist.playbackState == AudioService.PlaybackState.Paused) {
                        // Keeping an active foreign playlist means that opening this screen does
                        // not interrupt playback the service is already doing for something else.
                        ;
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-track and download items depend on the service that is now bound, so
                // the menu is rebuilt.
                supportInvalidateOptionsMenu();
                // Only when the playlist's current index is the viewed track, the service is
                // paused, and the service's item is that same item, does the time text stop
                // blinking and stay visible; in every other case nothing changes here.
                if (audioService == null || playlist.getCurrentIndex() != trackIndex) {
                    ;
                } else if (audioService.state == AudioService.PlaybackState
                        .Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService
                            .getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // is non-empty, its player type is 2, and it names this activity class exactly or
                // through classNameFragment; then it shows the service's current track.
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String activityClassName = getClass().getName();
                    if (activityClassName.equals(audioPlaylist.activityClassName) || activityClassName.contains
                            (audioPlaylist.classNameFragment)) {
                        playlist = audioPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Later checks treat the service as absent until onStart binds again.
            audioServiceBound = false;
            audioService = null;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // Points the cache at its shared data file and preloads this podcast's own file;
                // the LOADED broadcast for either of these two names makes
                // AudioCacheServiceReceiver refresh the download items.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1598721227_20baf49213_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Shows the cached status for the viewed track. The saved position is
                        // restored only when the audio service is not already on this track of
                        // this playlist, because in that case refreshSeekBar shows the live
                        // position.
                        updateStatusFor(item.uri);
                        boolean audioUpdated = audioService != null && playlist.isSamePlaylist
                                (audioService.getPlaylist()) && audioService.currentTrackIndex ==
                                trackIndex;
                        if (!audioUpdated) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Each tick alternates the current-time text between visible and invisible, and BlinkTimer
     * sets the pace. Playing, stopped and preparing states start it; pausing stops it and leaves
     * the text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second. The bar and time text change only when the service is on
     * this playlist and track, and a position of zero or less shows 0:00. The runnable posts
     * itself again only while the service plays, so pausing or stopping ends the loop.
     */
    private Runnable seekTicker = new Runnable() {
        @Override
        public final void run() {
            if (seekBar == null || audioService == null) {
                return;
            } else if (audioService.isPlaying() || audioService.isPaused()) {
                boolean currentlyPlaying = playlist != null && playlist.isSamePlaylist(audioService
                        .getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                if (currentlyPlaying) {
                    int pos = audioService.getCurrentPosition();
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekTicker, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup; the result is null if the layout has no seekbar, and callers check for that
     * before they use the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache's status for path and falls back only when the cache reports NONE or is
     * not bound. For example, a downloaded episode that starts playing shows DOWNLOADED rather
     * than the PLAYING fallback.
     */
    private CacheItem.CacheState resolveCacheState(String path, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = (cacheService != null) ? cacheService.getStatus
                (path) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    /**
     * A color of -1 means the color comes from the toolbar theme's text color; if the theme
     * attribute resolves to 0, the previous themeColor is kept. The color then tints the play and
     * pause icons with SRC_IN, which keeps their shape but replaces their color, and it sets the
     * color of five text views.
     */
    private void setThemeColor(int color) {
        View view;
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = color;
        }

        view = this.findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode
                    .SRC_IN);
        }

        view = this.findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(themeColor, PorterDuff.Mode
                    .SRC_IN);
        }

        view = this.findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(themeColor);
        }

        view = this.findViewById(R.id.status_text);
        if (view != null) {
            ((TextView) view).setTextColor(themeColor);
        }

        view = this.findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(themeColor);
        }

        view = this.findViewById(R.id.track_text);
        if (view != null) {
            ((TextView) view).setTextColor(themeColor);
        }

        view = this.findViewById(R.id.date_text);
        if (view != null) {
            ((TextView) view).setTextColor(themeColor);
        }
    }

    /**
     * The service is started as well as bound, so it keeps running after onStop unbinds. A bind is
     * requested only when none exists yet; otherwise the seek bar is refreshed from the service
     * that is already bound.
     */
    private void startAudioIntent(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            this.audioBindRequested = true;
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * Skips ids that are already present, so each id appears at most once however often the menu
     * is filled.
     */
    private static void addMenuItemIfMissing(ContextMenu view, int menuItemId, int
            menuItemTitleId) {
        if (view.findItem(menuItemId) == null) {
            view.add(0, menuItemId, 0, menuItemTitleId);
        }
    }

    /**
     * STOPPED and READY show no text; every other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    // Local items play directly; remote items play from the cache, stream, or get downloaded first.
    private void startPlayback(PlayerType mode) {
        // Nothing happens without a playlist or when trackIndex is out of range. Otherwise the
        // service gets this playlist and player type 2 and is marked active before the item is
        // examined.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // Local files and assets take the else branch and play directly. For a remote item, a
        // finished download plays from the cache; otherwise STREAM mode streams it; otherwise a
        // download starts if canDownload allows it. A remote item that cannot be downloaded in a
        // non-stream mode, or an item that is not local, not an asset and not remote, leads to no
        // action.
        if (!item.isLocalFile() && !item.isAsset()) {
            if (item.isRemote()) {
                if (cacheService != null) {
                    if (cacheService.isDownloaded(item.uri)) {
                        // Each play intent carries the track index, player type 2 and the seek bar
                        // position, and the same position is recorded in the cache for this uri.
                        // For example, a bar at 65000 sends SEEK_TO 65000 and stores 65000.
                        Intent serviceIntent = new Intent("com.callara.audio.action.PLAY",
                                null, this.getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int position = getSeekProgress();
                        serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
                        cacheService.setLevel(item.uri, position);
                        // The status reads STREAMING only when the service is already on this uri
                        // and streaming; otherwise it reads PLAYING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                                : CacheItem.CacheState.PLAYING);
                        startAudioIntent(serviceIntent);
                        return;
                    }
                    if (mode == PlayerType.STREAM) {
                        Intent serviceIntent = new Intent("com.callara.audio.action.PLAY",
                                null, this.getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
                        int position = getSeekProgress();
                        serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
                        cacheService.setLevel(item.uri, position);
                        // The opposite choice to the cached case: PLAYING when the service is on
                        // this uri and already playing a cached file, otherwise STREAMING.
                        setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isPlayingCachedFile() ? CacheItem.CacheState.PLAYING
                                : CacheItem.CacheState.STREAMING);
                        startAudioIntent(serviceIntent);
                        return;
                    }
                    // A download needs a non-empty uri and available external storage, and the
                    // current position is stored before it starts. If the cache refuses to start
                    // the download, a toast says so; missing storage gets its own toast.
                    if (canDownload(item.uri)) {
                        String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                cacheService.setLevel(item.uri, getSeekProgress());
                                if (!cacheService.download(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            Toast.makeText(this, R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                } else {
                    // A remote item cannot be played here without a bound cache service, so only
                    // an error toast is shown.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Intent serviceIntent = new Intent("com.callara.audio.action.PLAY",
                    null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.callara.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            int position = getSeekProgress();
            serviceIntent.putExtra("com.callara.extra.SEEK_TO", position);
            // Local playback still records the start position when a cache is bound.
            if (cacheService != null) {
                cacheService.setLevel(item.uri, position);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAudioIntent(serviceIntent);
        }
    }

    /**
     * When isPlaying is true, pause is shown, play is hidden, and a click anywhere on the buttons
     * container pauses; when it is false, the reverse applies. Views missing from the layout are
     * skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service, or when the uri is already queued, downloading, downloaded or
     * playing; any other status, NONE included, allows a download.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem
                .CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status
                != CacheItem.CacheState.PLAYING;
    }

    /**
     * Makes the item at index the viewed track. An index with no item leaves both trackIndex and
     * the screen unchanged. A track switch always passes through here, and this method then
     * refreshes the status, download bar, duration, saved position, menus and play state in turn.
     */
    private void showTrack(int index) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String subtitle = item.description;
        String artist = "";
        String date = "";
        // A date DateParser can read becomes an abbreviated span relative to now; a date it cannot
        // read is shown as the raw string; a null or empty date hides the date view.
        if (item.date != null) {
            if (item.date.length() > 0) {
                date = item.date;
                Date parsedDate = DateParser.parse(date);
                Date now = new Date();
                if (parsedDate != null) {
                    final CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString
                            (parsedDate.getTime(), now.getTime(), DateUtils
                                    .MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
                                    | DateUtils.FORMAT_ABBREV_MONTH);
                    date = relativeTimeSpan.toString();
                }
            }
        }

        View view;
        view = (TextView) this.findViewById(R.id.title_text);
        if (view != null) {
            ((TextView) view).setText(title);
        }
        view = this.findViewById(R.id.track_text);
        // The track text is one-based: trackIndex 2 in a playlist of 7 passes 3 and 7 to the
        // x_of_y string.
        if (trackIndex != -1 && playlist != null) {
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist
                    .size());
            if (view != null) {
                ((TextView) view).setText(trackText);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        view = this.findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (view != null) {
                ((TextView) view).setText(date);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        view = this.findViewById(R.id.description_text);
        if (view != null) {
            ((TextView) view).setText(subtitle != null ? subtitle : getString(R.string
                    .no_description));
        }

        TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
        View artistLine = this.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.findViewById(R.id.artist_text);
        // artist stays empty in this method, so this test fails and the else branch hides the
        // heading, the line and the text.
        if (artist != null && artist.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }
        updateStatusFor(item.uri);
        // The download bar stays as it is only while the cache reports DOWNLOADING for this track;
        // in every other state it is hidden.
        if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        // The total time text takes the duration as given, and the bar maximum is that value times
        // 1000, so 1800 gives 1800000. A duration of zero or less leaves the previous total and
        // maximum in place.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The saved position is applied after the new maximum, because a SeekBar clamps progress
        // to its current maximum and an older, smaller maximum would cut it short.
        restoreProgress(item.uri);

        // Menus and play state are synced last, because they compare against the trackIndex that
        // was just set.
        updateGotoTrackItem();
        updateDownloadMenuItems();
        syncPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(ResourceLookup.getName(this, themeId)).append(")");
    }

    /**
     * True when the service holds this playlist, on any track; isCurrentTrackPlaying adds the
     * track check.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
                .getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index with the viewed track, not the service's index.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(uri);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
                .getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * A null or empty name never counts as the current file.
     */
    private boolean isCurrentFile(String activeUri) {
        return activeUri != null && activeUri.length() > 0 && activeUri.equals(getCurrentFileUri
                ());
    }

    private CacheItem.CacheState getCacheState(String uri) {
        return (cacheService != null) ? cacheService.getStatus(uri) : CacheItem
                .CacheState.NONE;
    }

    /**
     * Pauses only when the service is on this playlist and track, marking the cache status PAUSED
     * before it sends the PAUSE action; otherwise the click does nothing.
     */
    private void pausePlayback() {
        boolean currentlyPlaying = audioService != null && playlist != null && playlist.isSamePlaylist
                (audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (currentlyPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            Intent serviceIntent = new Intent("com.callara.audio.action.PAUSE",
                    null, this.getApplicationContext(), AudioService.class);

            this.startService(serviceIntent);
        }
    }

    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Free-text counterpart of setStatusState, used for buffering, download progress, deletion and
     * error messages.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) this.findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Uri of the viewed item, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFileUri() {
        String uri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                uri = item.uri;
            }
        }
        return uri;
    }

    private void updateStatusFor(String uri) {
        if (cacheService != null) {
            setStatusState(cacheService.getStatus(uri));
        }
    }

    /**
     * Looks the bar up once and only ever hides it; FileDownloaderReceiver shows it again while
     * progress arrives.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the position the cache stored for uri; a position of zero or less resets the bar to
     * 0:00. Without a cache service nothing changes.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int position = cacheService.getPosition(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else if (getSeekBar() != null) {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
        }
    }

    /**
     * Shows goto-track only when the service holds this playlist and the playlist's current track
     * differs from the viewed one. The menu is invalidated only when the visibility actually
     * changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isCurrentPlaylistPlaying() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    /**
     * Download needs a remote item that is not downloaded yet and that canDownload accepts; cancel
     * needs that item to be downloading; delete needs it downloaded. Without a cache or a
     * playlist, visible items are hidden. The menu is invalidated only when some item changed.
     */
    private void updateDownloadMenuItems() {
        boolean isDownloaded = false;
        boolean supportsDownloading = false;
        boolean menuItemsChanged = false;
        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            supportsDownloading = item != null && item.isRemote() && !cacheService
                    .isDownloaded(currentFile);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                boolean downloadCanVisibleNow = supportsDownloading && canDownload
                        (currentFile);
                if (downloadVisible != downloadCanVisibleNow) {
                    downloadItem.setVisible(downloadCanVisibleNow);
                    menuItemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                boolean cancelCanVisibleNow = supportsDownloading && isDownloading(currentFile);
                if (cancelVisible != cancelCanVisibleNow) {
                    cancelDownloadItem.setVisible(cancelCanVisibleNow);
                    menuItemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                isDownloaded = cacheService.isDownloaded(getCurrentFileUri());
                if (deleteVisible != isDownloaded) {
                    deleteItem.setVisible(isDownloaded);
                    menuItemsChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuItemsChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                // isDownloaded is still false on this path, so this hides the delete item.
                deleteItem.setVisible(isDownloaded);
                menuItemsChanged = true;
            }
        }
        if (menuItemsChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * For this track: Playing refreshes the bar and blinks, showing the cached status or PLAYING;
     * Paused holds the time steady and shows PAUSED; Stopped resets to 0:00 and blinks; Preparing
     * blinks and shows buffering for a remote item that is not downloaded.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        } else if (!isCurrentTrackPlaying()) {
            // Another track's state is not shown for this one.
            updatePlayPauseButtons(false);
            stopBlink();
            return;
        } else {
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                startBlink();
                CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(),
                        CacheItem.CacheState.PLAYING);
                setStatusState(status);
                return;
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
                return;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(),
                        CacheItem.CacheState.STOPPED);
                setStatusState(status);
                return;
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.isRemote()) {
                            boolean isDownloaded = cacheService != null && cacheService
                                    .isDownloaded(item.uri);
                            if (!isDownloaded) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Unlike restoreProgress, this ignores any saved position; it is used when playback stops or a
     * state broadcast is for another track.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up on every call instead of using the cached field. When the service is
     * prepared and on this track, the live duration and position are used, and the once-a-second
     * ticker starts if it is playing; otherwise the position the cache saved for the viewed item
     * is shown.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        } else {
            boolean currentlyPlaying = playlist != null && playlist.isSamePlaylist(audioService
                    .getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (audioService.isPrepared() && currentlyPlaying) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekTicker, 1000);
                }
            } else {
                AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex)
                        : null;
                if (cacheService != null && currentItem != null) {
                    int pos = cacheService.getPosition(currentItem.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache or an item, only the bar resets; the time text keeps its
                    // previous value.
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on each refresh, and only user drags act. A drag seeks the
            // service when it is on this track, always updates the time text, and stores the
            // position in the cache, so restoreProgress brings it back later.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean
                        fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playingCurrent = playlist != null && playlist.isSamePlaylist
                                (audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        if (playingCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setLevel(getCurrentFileUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause is shown only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && currentlyPlaying);
        }
    }

    /**
     * The timer may stop on an invisible tick, so the text is made visible again afterwards.
     */
    private void stopBlink() {
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinking needs the time text to be found first; until setCurrentTime has looked it up,
     * nothing starts.
     */
    private void startBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1598721227_20baf49213_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press ids added in onCreateContextMenu: 11 download and play, 12 download,
     * 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Download and delete
     * fall back to an intent to AudioCacheService when it is not bound; cancel needs the bound
     * service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent = null;
        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code for each PendingIntent keeps Android from treating
                        // two download-and-play requests as the same pending intent and reusing
                        // the earlier one.
                        int code = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1598721227_20baf49213.buildPlayPendingIntent(this,
                                playlist, trackIndex, audioItem.title, code);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.callara.extra.FROM_URI",
                                    getCurrentFileUri());
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.callara.extra.AUTOPLAY_INTENT",
                                    playIntent);
                            startService(serviceIntent);
                        }
                        // break goes on to the analytics call and returns true; a missing playlist
                        // or item returns true directly.
                        break;
                    }
                }
                return true;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI",
                            getCurrentFileUri());
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14:
                startPlayback(PlayerType.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                if (this.isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isCurrentPlaylistPlaying()) {
                    serviceIntent = new Intent("com.callara.audio.action.STOP",
                            null, this.getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case 18:
                // Rewind seeks the service to zero and clears the stored position of the
                // playlist's current item; the bar resets only when the service is on the viewed
                // track.
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        AudioItem track = playlist != null ? playlist.getCurrentItem() : null;
                        if (track != null) {
                            cacheService.setLevel(track.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUri());
                } else {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(serviceIntent);
                }
                return true;
        }
        this.getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub, then wires the play and pause
     * buttons for clicks and registers them and the buttons container for long-press context
     * menus.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1598721227_20baf49213_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = this.findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            this.registerForContextMenu(buttonsView);
        }
        // Looked up only once, by the podcast's class-name string.
        if (themeId == -1) {
            themeId = ResourceLookup.getId(this, "com.callara.Podcast_1598721227_20baf49213");
        }
        // Restores the index saved by onSaveInstanceState; onStart shows that track once it has
        // loaded the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackNo = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1598721227_20baf49213_PlaylistManager.getCurrentPlaylist();
                showTrack(trackNo);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes setThemeColor use the toolbar theme's text color; onToolbarSwatchReady can
        // replace it with the accent color later.
        this.setThemeColor(-1);
    }

    /**
     * Entries are added only when both a cache service and a playlist exist; otherwise the menu
     * holds just the header. A remote item that is not downloaded gets the download, cancel,
     * stream, pause and stop entries; other items get play, pause and stop. Rewind and delete
     * depend only on the bar position and the download state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo
            menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService
                    .isDownloaded(getCurrentFileUri());
            if (canDownload) {
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string
                            .audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string
                            .audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string
                            .audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFileUri();
                // Stream is offered only while the cache shows this uri as not streaming,
                // downloading, downloaded, playing or paused.
                boolean streamWasNotSeen = false;
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getStatus(currentFile);
                    streamWasNotSeen = state != CacheItem.CacheState.STREAMING && state != CacheItem
                            .CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state
                            != CacheItem.CacheState.PLAYING && state != CacheItem.CacheState.PAUSED;
                }
                if (streamWasNotSeen) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService
                        .isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // isCurrentTrackPlaying is false when audioService is null, so the first operand
                // short-circuits and play is added without touching the missing service.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string
                                .audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string
                                .audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string
                                .audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string
                                .audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears once the bar has moved past zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Item references are kept for later visibility changes. When kept, the share item is always
     * shown as an action with the share icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * The activity is reused here: the playlist manager's current playlist replaces the held one
     * when it exists, and the intent's TRACK_INDEX is shown if present; -1 keeps the current
     * track.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newList = Podcast_1598721227_20baf49213_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }
            int trackNum = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNum != -1) {
                showTrack(trackNum);
            }
        }
    }

    /**
     * Stop and rewind act only when the service holds this playlist; download and delete fall back
     * to intents to AudioCacheService when it is not bound. Every handled id returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent serviceIntent = null;
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.preferences:
                serviceIntent = new Intent(this, PodcastPreferences.class);
                startActivity(serviceIntent);
                break;
            case R.id.stop:
                if (isCurrentPlaylistPlaying()) {
                    serviceIntent = new Intent("com.callara.audio.action.STOP",
                            null, this.getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                break;
            case R.id.rewind:
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        AudioItem track = playlist != null ? playlist.getCurrentItem() : null;
                        if (track != null) {
                            cacheService.setLevel(track.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI",
                            getCurrentFileUri());
                    serviceIntent.putExtra("com.callara.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteDownload(getCurrentFileUri());
                } else {
                    serviceIntent = new Intent("com.callara.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.callara.extra.FROM_URI",
                            getCurrentFileUri());
                    startService(serviceIntent);
                }
                break;
            // Jumps to the playlist's current track, or tells the user that there is none (index
            // -1) or that there is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrackNo = playlist.getCurrentIndex();
                    if (currentTrackNo != -1) {
                        showTrack(currentTrackNo);
                        break;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
            // The shared text is the title, then an optional part in parentheses, then the uri.
            // Title Ep 5 with artist X, no album and a readable date gives Ep 5 (X, short date)
            // uri; with an unreadable date it gives Ep 5 (X) uri. With a playlist but no item at
            // trackIndex, the title is empty; with no playlist, the activity title is used.
            case R.id.share:
                String listenString = "";
                String title = this.getTitle().toString();
                if (playlist != null) {
                    AudioItem cItem = playlist.getItem(trackIndex);
                    if (cItem != null) {
                        String itemTitle = cItem.title;
                        String artist = cItem.artist;
                        String album = cItem.album;
                        String time = cItem.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasTime = time != null && time.length() > 0;

                        if (hasArtist || hasAlbum || hasTime) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasTime) {
                                    Date parsed = DateParser.parse(time);
                                    if (parsed != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, parsed
                                                        .getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils
                                                        .FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasTime) {
                                    Date parsed = DateParser.parse(time);
                                    if (parsed != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, parsed
                                                        .getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils
                                                        .FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasTime) {
                                Date parsed = DateParser.parse(time);
                                if (parsed != null) {
                                    itemTitle += DateUtils.formatDateTime(this, parsed.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils
                                                    .FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }
                        itemTitle += " ";
                        itemTitle += cItem.uri;
                        listenString = itemTitle;
                    }
                    title = listenString;
                }
                serviceIntent = new Intent(Intent.ACTION_SEND);
                serviceIntent.setType("text/plain");
                // The chosen title is placed into the listening_to string before sending.
                serviceIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(serviceIntent);
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets visibility from scratch each time the menu is shown. Goto shows when the service holds
     * this playlist and the playlist's current index is set and differs from the viewed track;
     * download, cancel and delete need downloadsEnabled, a bound cache and a playlist. Here cancel
     * also covers queued downloads, unlike updateDownloadMenuItems.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackNo = playlist.getCurrentIndex();
                boolean showGoto = playlistMatches && currentTrackNo != -1 &&
                        currentTrackNo != trackIndex;
                gotoTrackItem.setVisible(showGoto);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        if (downloadsEnabled && (cacheService != null) && playlist != null) {
            String currentFile = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && !cacheService
                    .isDownloaded(currentFile);
            if (downloadItem != null) {
                downloadItem.setVisible(canDownload && canDownload(currentFile));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentFile));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentFileUri()));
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
     * Saves the viewed index; onCreate reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Runs each time the screen becomes visible: it loads the playlist, shows the viewed or
     * requested track, reads the default play mode, binds the services if they are not bound or
     * requested, registers the receivers, and refreshes the seek bar. Bind results arrive later
     * through the connections, which then fill in the status and position.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast_1598721227_20baf49213_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackToLoad = -1;
            // A track that is already viewed wins over the intent's TRACK_INDEX, so coming back to
            // the screen keeps the same episode.
            if (trackIndex != -1) {
                trackToLoad = trackIndex;
                showTrack(trackToLoad);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackToLoad != -1) {
                        showTrack(trackToLoad);
                    }
                }
            }
        }

        Intent serviceIntent;
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;

            // The audio service is only bound here; startAudioIntent starts it when playback
            // begins.
            serviceIntent = new Intent("com.callara.audio.action.START",
                    null, this.getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.callara.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT marks this binding as important to the service's process
            // priority.
            serviceIntent = new Intent("com.callara.AudioCache.action.START",
                    null, this.getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast_1598721227_20baf49213_cache.dat");
            }
        }
        // Each receiver is registered at most once per start and is unregistered and nulled in
        // onStop; the null checks prevent a double registration.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.callara.broadcast" +
                    ".STATE_CHANGED");
            audioFilter.addAction("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.callara.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.callara.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.callara.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter fileDownloadFilter = new IntentFilter("com.callara.FileDownloader" +
                    ".broadcast" + ".DOWNLOADED");
            fileDownloadFilter.addAction("com.callara.FileDownloader.broadcast.PROGRESS");
            fileDownloadFilter.addAction("com.callara.FileDownloader.broadcast.CANCELLED");
            fileDownloadFilter.addAction("com.callara.FileDownloader.broadcast.ERROR");
            fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloadFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.callara.AudioCache" +
                    ".broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.DOWNLOADING");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.callara.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter);
            }
        }
        // Can run before the audio connection arrives; audioService is then null and it returns
        // early, and onServiceConnected refreshes again.
        refreshSeekBar();
    }

    /**
     * Saves the cache, then releases what onStart acquired. The audio side is unbound even when
     * only a bind request is pending; the cache side is unbound only once connected. Clearing
     * statusText and seekBar forces fresh view lookups after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.saveCache(this, cacheService);
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }

    /**
     * A swatchColor of -1 leaves the control and header backgrounds unchanged; an accentColor of
     * -1 makes setThemeColor fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setThemeColor(accentColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Used by the pause button, and by the buttons container while the track is playing.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            Podcast_1598721227_20baf49213_Episode.this.pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            startPlayback(playMode);
            Podcast_1598721227_20baf49213_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Applies cache broadcasts to the screen. Apart from LOADED, each action is ignored unless its
     * uri extra equals the viewed item's uri, so events for other episodes change nothing here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.AudioCache.broadcast.LOADED".equals(action)) {
                // LOADED carries a file name instead of a uri; only the two files loaded by the
                // cache connection refresh the menus.
                String fileName = intent.getStringExtra("com.callara.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals
                        ("Podcast_1598721227_20baf49213_cache.dat"))) {
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                // A download starting for the viewed uri only refreshes the menus; the progress
                // text comes from FileDownloaderReceiver.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.callara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.callara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    // When the service is on this track, its live position is stored together with
                    // the DOWNLOADED status; otherwise only the status changes.
                    if (cacheService != null && playlist != null) {
                        // -1 means the service is not on this track, so only the status is set
                        // and the saved position is kept.
                        int pos = -1;
                        if (isCurrentTrackPlaying()) {
                            pos = audioService.getCurrentPosition();
                        }
                        if (pos != -1) {
                            cacheService.setLevelWithStatus(fromUri, pos, CacheItem.CacheState
                                    .DOWNLOADED);
                        } else {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
                return;
            } else if ("com.callara.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals
                        (getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms. After that the status comes back from
                    // the service (PLAYING or PAUSED) or else from the cache, and the download
                    // items are refreshed.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus
                                                (getCurrentFileUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusState(cacheService.getStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1598721227_20baf49213_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG)
                            .show();
                }
                return;
            } else if ("com.callara.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.callara.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    String errorMessage = intent.getStringExtra("com.callara" +
                            ".extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.callara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action names the file in the FILE extra, not FROM_URI. The status name
                // becomes a CacheState through valueOf, which throws for a name that matches no
                // constant.
                String fromUri = intent.getStringExtra("com.callara.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    String statusName = intent.getStringExtra("com.callara.extra" +
                            ".STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusState(status);
                        updateDownloadMenuItems();
                    }
                }
                return;
            }
        }
    }

    /**
     * Applies service broadcasts to the screen: state changes, position updates, track changes and
     * errors. Now-playing text changes are received and ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.broadcast.STATE_CHANGED".equals(action)) {
                String statusName = intent.getStringExtra("com.callara.extra.STATE");
                int playerType = intent.getIntExtra("com.callara.extra" +
                        ".PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.callara.extra" +
                            ".CURRENT_ITEM");
                // A state is for this screen only with player type 2, an item extra, the
                // playlist's current index equal to the viewed track, and the same item; a missing
                // player type reads as 0 and never matches. Any other state change resets the bar,
                // shows play and blinks.
                boolean fileMatch = playerType == 2 && playlist != null && item != null && playlist
                        .getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem());
                if (fileMatch) {
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf
                            (statusName);
                    updatePlayPauseButtons(newState == AudioService.PlaybackState.Playing);
                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();
                        CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(),
                                CacheItem.CacheState.PLAYING);
                        setStatusState(status);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        CacheItem.CacheState status = resolveCacheState(getCurrentFileUri(),
                                CacheItem.CacheState.STOPPED);
                        setStatusState(status);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    boolean isDownloaded = cacheService != null && cacheService
                                            .isDownloaded(item.uri);
                                    if (!isDownloaded) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    }
                    // Only Playing, Paused and Stopped get here, since Preparing has already
                    // returned; of these, only Playing refreshes the goto-track item.
                    if (AudioService.PlaybackState.valueOf(statusName) == AudioService
                            .PlaybackState.Playing) {
                        updateGotoTrackItem();
                        return;
                    }
                    return;
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                    return;
                }
            } else if ("com.callara.broadcast.POSITION_CHANGED".equals(action)) {
                // A position update for the viewed file moves the bar and the time text and is
                // stored in the cache so it can be restored later; a missing position reads as 0.
                String fileName = intent.getStringExtra("com.callara.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int pos = intent.getIntExtra("com.callara.extra.SEEK_POSITION", 0
                            );
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatTime(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setLevel(fileName, pos);
                    }
                }
                return;
            } else if ("com.callara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
                    (action)) {

                return;
            } else if ("com.callara.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only while the service holds this playlist.
                int newTrackIndex = intent.getIntExtra("com.callara.extra" +
                        ".TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isCurrentPlaylistPlaying()) {
                    showTrack(newTrackIndex);
                }
                return;
            } else if ("com.callara.broadcast.ERROR".equals(action) &&
                    audioService != null) {
                // Errors are shown only while the audio service is bound, and they are not
                // filtered by track.
                setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the viewed item's uri; other uris are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    long progress = intent.getLongExtra("com.callara.extra.PROGRESS_BYTES",
                            0);
                    long total = intent.getLongExtra("com.callara.extra.TOTAL_BYTES", 0);
                    // With a known total, a progress-of-total message is shown and the bar gets
                    // both values through the same conversion, so they share a scale; the bar
                    // hides once progress reaches the total. An unknown total, missing or 0, shows
                    // only the byte count.
                    if (total > 0) {
                        String message = TimeFormatter.formatProgress(context, progress, total, context.getString
                                (R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(message);
                        int progressMB = TimeFormatter.toProgressValue(progress);
                        int totalMB = TimeFormatter.toProgressValue(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) Podcast_1598721227_20baf49213_Episode.this.findViewById
                                    (R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalMB);
                            downloadProgress.setProgress(progressMB);
                            downloadProgress.setVisibility((progressMB < totalMB) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String message = TimeFormatter.formatBytes(context, progress, context.getString
                                (R.string.downloading_x_bytesize));
                        setStatusMessage(message);
                    }
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.callara.FileDownloader.broadcast.CANCELLED".equals
                    (action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            } else if ("com.callara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.callara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()
                )) {
                    String errorMessage = intent.getStringExtra("com.callara" +
                            ".extra.ERROR_MESSAGE");
                    // A supplied error text is shown inside the error_message string; without one,
                    // the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
                return;
            }
        }
    }
}
